/*
 * Keeps animal profiles in a local SQLite table. The table is filled from a built-in list when the
 * database is first created, read back sorted by name, and refreshed from an outside catalog
 * without losing favorites marked on the device. Each write path flattens the habitat-tag and
 * challenge-id lists into one text column joined by '|', and getAllAnimals splits them on '|'.
 * Both formats must change together. The favorite flag is stored as 0 or 1, and setFavorite,
 * syncCatalog and getAllAnimals all read or write it.
 */
package de.lanveria.untamednaturechallengeapp

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * SQLiteOpenHelper opens the file lazily, so onCreate runs on the first readableDatabase or
 * writableDatabase access, when the database does not yet exist.
 */
class AnimalKnowledgeDatabase(context: Context) :
    SQLiteOpenHelper(context, "animal_knowledge.db", null, 1) {
    override fun onCreate(database: SQLiteDatabase) {
        // The id column is the primary key, so a second row with the same id is rejected by
        // insertOrThrow and replaces the old row under CONFLICT_REPLACE.
        database.execSQL(
            """
            CREATE TABLE animals (
                id TEXT PRIMARY KEY,
                name TEXT NOT NULL,
                scientific_name TEXT NOT NULL,
                animal_group TEXT NOT NULL,
                icon TEXT NOT NULL,
                summary TEXT NOT NULL,
                habitat TEXT NOT NULL,
                behavior TEXT NOT NULL,
                photography TEXT NOT NULL,
                habitat_tags TEXT NOT NULL,
                challenge_ids TEXT NOT NULL,
                favorite INTEGER NOT NULL DEFAULT 0
            )
            """.trim()
        )
        // Seeding runs in the helper's creation transaction. A duplicate id in initialAnimals
        // makes insertOrThrow throw, which aborts creation of the whole table.
        initialAnimals.forEach { animal ->
            val values = ContentValues().apply {
                put("id", animal.id)
                put("name", animal.name)
                put("scientific_name", animal.scientificName)
                put("animal_group", animal.group)
                put("icon", animal.icon)
                put("summary", animal.summary)
                put("habitat", animal.habitat)
                put("behavior", animal.behavior)
                put("photography", animal.photography)
                // For example, listOf("Wald", "Siedlung") is stored as "Wald|Siedlung" and split
                // back into the same two tags. A tag that itself contains '|' would come back as
                // two tags. An empty list is stored as "" and reads back as a list holding one
                // empty string.
                put("habitat_tags", animal.habitatTags.joinToString("|"))
                put("challenge_ids", animal.challengeIds.joinToString("|"))
                // Seeded animals start as non-favorites; only setFavorite or syncCatalog changes
                // this flag.
                put("favorite", 0)
            }
            database.insertOrThrow("animals", null, values)
        }
    }

    /**
     * Nothing runs here; the constructor fixes the version at 1, so no upgrade step applies to an
     * existing database.
     */
    override fun onUpgrade(database: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    /**
     * Rebuilds every row as an AnimalProfile, using the same column names and '|' format that
     * onCreate and syncCatalog write.
     */
    fun getAllAnimals(): List<AnimalProfile> {
        val animals = mutableListOf<AnimalProfile>()
        // The order "name COLLATE NOCASE" ignores ASCII case only. "eisvogel" and "Eisvogel"
        // compare equal, but an umlaut such as "ä" is compared by its raw value rather than as
        // "a".
        readableDatabase
            .query("animals", null, null, null, null, null, "name COLLATE NOCASE")
            .use { cursor ->
                while (cursor.moveToNext()) {
                    animals += AnimalProfile(
                        id = cursor.text("id"),
                        name = cursor.text("name"),
                        scientificName = cursor.text("scientific_name"),
                        group = cursor.text("animal_group"),
                        icon = cursor.text("icon"),
                        summary = cursor.text("summary"),
                        habitat = cursor.text("habitat"),
                        behavior = cursor.text("behavior"),
                        photography = cursor.text("photography"),
                        habitatTags = cursor.text("habitat_tags").split('|'),
                        challengeIds = cursor.text("challenge_ids").split('|'),
                        isFavorite = cursor.getInt(cursor.getColumnIndexOrThrow("favorite")) == 1
                    )
                }
            }
        // An empty table yields an empty list rather than an error.
        return animals
    }

    /**
     * Returns true only when exactly one row changed. An unknown id updates zero rows and gives
     * false; the primary key rules out more than one.
     */
    fun setFavorite(id: String, favorite: Boolean): Boolean {
        val values = ContentValues().apply { put("favorite", if (favorite) 1 else 0) }
        return writableDatabase.update("animals", values, "id = ?", arrayOf(id)) == 1
    }

    /**
     * Upserts each catalog entry in one transaction. Rows whose ids are missing from the catalog
     * stay in the table untouched.
     */
    fun syncCatalog(catalog: List<AnimalProfile>) {
        val database = writableDatabase
        // Favorites already stored locally survive a catalog refresh.
        val favorites = mutableMapOf<String, Int>()
        // The columns are read by position, 0 for id and 1 for favorite, matching the order in the
        // SELECT.
        database.rawQuery("SELECT id, favorite FROM animals", null).use { cursor ->
            while (cursor.moveToNext()) favorites[cursor.getString(0)] = cursor.getInt(1)
        }
        // One transaction for the whole catalog: if any insert throws, setTransactionSuccessful is
        // skipped and endTransaction rolls back every row written so far.
        database.beginTransaction()
        try {
            catalog.forEach { animal ->
                val values = ContentValues().apply {
                    put("id", animal.id)
                    put("name", animal.name)
                    put("scientific_name", animal.scientificName)
                    put("animal_group", animal.group)
                    put("icon", animal.icon)
                    put("summary", animal.summary)
                    put("habitat", animal.habitat)
                    put("behavior", animal.behavior)
                    put("photography", animal.photography)
                    put("habitat_tags", animal.habitatTags.joinToString("|"))
                    put("challenge_ids", animal.challengeIds.joinToString("|"))
                    // A stored flag wins over the catalog's flag, which applies only to ids not
                    // yet in the table. For example, a stored eisvogel with 1 stays 1 even if the
                    // catalog says false, while a new id with isFavorite true gets 1.
                    put("favorite", favorites[animal.id] ?: if (animal.isFavorite) 1 else 0)
                }
                // CONFLICT_REPLACE drops an existing row with the same id and inserts the new
                // values. Every column is set here, so the favorite would reset without the map
                // lookup above.
                database.insertWithOnConflict(
                    "animals",
                    null,
                    values,
                    SQLiteDatabase.CONFLICT_REPLACE
                )
            }
            // Marks the work for commit; without this call, endTransaction would roll it back.
            database.setTransactionSuccessful()
        } finally {
            // Runs on success and failure alike, so the transaction is never left open on this
            // connection.
            database.endTransaction()
        }
    }

    /**
     * getColumnIndexOrThrow throws for a column name not in the result, so a misspelled name fails
     * at once instead of reading the wrong column.
     */
    private fun Cursor.text(column: String): String =
        getString(getColumnIndexOrThrow(column))
}

/**
 * These are the seed rows used only by onCreate, so editing them affects only newly created
 * databases. Existing installs receive changes through syncCatalog. Each first argument is the row
 * id and must be unique.
 */
private val initialAnimals = listOf(
    AnimalProfile("eisvogel", "Eisvogel", "Alcedo atthis", "Vögel", "",
        "Ein farbenprächtiger Vogel, der seine Beute vom Ansitz aus im Wasser erspäht.",
        "An naturnahen Flüssen, Bächen und Stillgewässern mit Sitzwarten und geeigneten Ufern.",
        "Er beobachtet das Wasser von einer Warte aus und taucht nach kleinen Fischen.",
        "Beobachte einen Ansitz aus großer Distanz. Halte Abstand zu Uferhöhlen und Brutplätzen.",
        listOf("Gewässer"), listOf("Eisvogel", "Vögel", "Lebensräume")),
    AnimalProfile("graureiher", "Graureiher", "Ardea cinerea", "Vögel", "",
        "Ein großer Watvogel, der oft reglos am Wasser steht.",
        "Ufer, Feuchtgebiete, Teiche und Wiesen in Gewässernähe.",
        "Er wartet ruhig auf Beute und stößt dann mit dem Schnabel zu.",
        "Nutze eine freie Sicht vom Weg aus und warte auf den Moment der Jagd.",
        listOf("Gewässer", "Wiese"), listOf("Wasservögel", "Vögel", "Lebensräume")),
    AnimalProfile("stockente", "Stockente", "Anas platyrhynchos", "Vögel", "",
        "Eine häufige Wildente an Seen, Teichen und Flüssen.",
        "Gewässer mit flachen Ufern, Röhricht oder dichter Ufervegetation.",
        "Sie gründelt im flachen Wasser und sucht dort nach Nahrung.",
        "Fotografiere vom Ufer aus auf Augenhöhe und nutze Spiegelungen im Wasser.",
        listOf("Gewässer"), listOf("Wasservögel", "Vögel", "Lebensräume")),
    AnimalProfile("buntspecht", "Buntspecht", "Dendrocopos major", "Vögel", "",
        "Ein schwarz-weiß-roter Specht, der an Baumstämmen nach Nahrung sucht.",
        "Laub- und Mischwälder sowie Parks mit älteren Bäumen.",
        "Er sucht an Rinde und im Holz nach Insekten und trommelt an Bäumen.",
        "Achte auf wiederkehrende Sitzplätze am Stamm und störe keine Bruthöhlen.",
        listOf("Wald", "Siedlung"), listOf("Wald", "Vögel", "Lebensräume")),
    AnimalProfile("rotkehlchen", "Rotkehlchen", "Erithacus rubecula", "Vögel", "",
        "Ein kleiner Singvogel mit auffällig orangefarbener Brust.",
        "Wälder, Hecken und Gärten mit dichter Vegetation.",
        "Es sucht häufig am Boden nach Insekten und anderen kleinen Wirbellosen.",
        "Warte an einem ruhigen Platz auf natürliches Verhalten und vermeide Lockrufe.",
        listOf("Wald", "Siedlung"), listOf("Wald", "Vögel")),
    AnimalProfile("rotfuchs", "Rotfuchs", "Vulpes vulpes", "Säugetiere", "",
        "Ein anpassungsfähiger Jäger, der auch in menschlicher Nähe vorkommt.",
        "Wälder, Feldränder, Wiesen und zunehmend auch Siedlungen.",
        "Er sucht vor allem in der Dämmerung nach Nahrung und nutzt feste Wechsel.",
        "Beobachte aus Deckung mit längerer Brennweite; füttere oder bedränge ihn nicht.",
        listOf("Wald", "Wiese", "Siedlung"), listOf("Wald", "Säugetiere", "Lebensräume")),
    AnimalProfile("reh", "Reh", "Capreolus capreolus", "Säugetiere", "",
        "Ein heimisches Huftier, das oft an Waldrändern zu sehen ist.",
        "Wälder, Lichtungen, Wiesen und strukturreiche Feldlandschaften.",
        "Es äst besonders häufig in ruhigen Morgen- und Abendstunden.",
        "Bleibe auf Abstand und nutze die natürliche Deckung am Waldrand.",
        listOf("Wald", "Wiese"), listOf("Wald", "Säugetiere", "Lebensräume")),
    AnimalProfile("wildschwein", "Wildschwein", "Sus scrofa", "Säugetiere", "",
        "Ein kräftiges, geselliges Wildtier, das den Boden nach Nahrung durchsucht.",
        "Wälder mit Deckung sowie angrenzende Wiesen und Felder.",
        "Es wühlt nach Wurzeln und Wirbellosen; Weibchen und Jungtiere leben in Rotten.",
        "Fotografiere nur aus sicherer Distanz und nähere dich Jungtieren niemals an.",
        listOf("Wald", "Wiese"), listOf("Wald", "Säugetiere")),
    AnimalProfile("eichhoernchen", "Eichhörnchen", "Sciurus vulgaris", "Säugetiere", "",
        "Ein geschickter Kletterer, der sich flink durch Baumkronen bewegt.",
        "Wälder, Parks und baumreiche Gärten.",
        "Es sammelt unter anderem Samen und Nüsse und legt Nahrungsvorräte an.",
        "Wähle einen ruhigen Baum als Bildrahmen und warte auf natürliche Bewegungen.",
        listOf("Wald", "Siedlung"), listOf("Wald", "Säugetiere")),
    AnimalProfile("igel", "Europäischer Igel", "Erinaceus europaeus", "Säugetiere", "",
        "Ein überwiegend nachtaktives Stacheltier aus naturnahen Gärten und Hecken.",
        "Hecken, Gärten, Waldränder und andere strukturreiche Grünflächen.",
        "Er sucht nachts am Boden nach Käfern, Würmern und anderen Wirbellosen.",
        "Verzichte auf Blitzlicht und halte den Weg des Tieres frei.",
        listOf("Wald", "Siedlung"), listOf("Säugetiere", "Lebensräume")),
    AnimalProfile("mosaikjungfer", "Blaugrüne Mosaikjungfer", "Aeshna cyanea", "Insekten", "",
        "Eine große Libelle, die an Gewässern und in Gärten patrouilliert.",
        "Stehende Gewässer und ihre Umgebung, auch Gartenteiche.",
        "Die Larven leben im Wasser; erwachsene Tiere jagen Insekten im Flug.",
        "Suche morgens nach ruhenden Tieren und fotografiere sie ohne Berührung.",
        listOf("Gewässer", "Siedlung"), listOf("Naturwunder", "Natur", "Lebensräume")),
    AnimalProfile("tagpfauenauge", "Tagpfauenauge", "Aglais io", "Insekten", "",
        "Ein heimischer Schmetterling mit auffälligen Augenflecken auf den Flügeln.",
        "Wiesen, Gärten und Wegränder mit Blüten und Brennnesseln.",
        "Der Falter besucht Blüten; seine Raupen fressen Brennnesselblätter.",
        "Warte an Blüten auf einen ruhigen Moment und berühre die Flügel nicht.",
        listOf("Wiese", "Siedlung"), listOf("Naturwunder", "Natur", "Lebensräume"))
)
