/*
 * Kinds of reportable things, each carrying a German label text.
 */
package de.lanveria.untamednaturechallengeapp

enum class ReportType(val label: String) {
    USER("Nutzer"),
    POST("Beitrag"),
    COMMENT("Kommentar"),
    MESSAGE("Chatnachricht"),
}
