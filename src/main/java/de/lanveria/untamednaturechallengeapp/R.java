package de.lanveria.untamednaturechallengeapp;

public final class R {

    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int black = 2131034145;

        public static int purple_200 = 2131034872;

        public static int purple_500 = 2131034873;

        public static int purple_700 = 2131034874;

        public static int teal_200 = 2131034887;

        public static int teal_700 = 2131034888;

        public static int white = 2131034893;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int challenge_birds = 2131165313;

        public static int challenge_habitats = 2131165314;

        public static int challenge_kingfisher = 2131165315;

        public static int challenge_macro = 2131165316;

        public static int challenge_mammals = 2131165317;

        public static int challenge_waterbirds = 2131165318;

        public static int ic_launcher_background = 2131165334;

        public static int ic_launcher_foreground = 2131165335;

        public static int ic_launcher_monochrome = 2131165336;

        public static int untamed_nature_logo = 2131165421;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131558400;

        public static int ic_launcher_foreground = 2131558401;

        public static int ic_launcher_round = 2131558402;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131689500;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_LanveRiaChallengeApp = 2131755640;
    }

    public static final class xml {
        private xml() {
        }

        public static int backup_rules = 2131886080;

        public static int data_extraction_rules = 2131886081;
    }

}
