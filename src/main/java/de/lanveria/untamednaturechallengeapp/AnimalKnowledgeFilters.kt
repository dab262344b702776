/*
 * Holds the current search text, group, habitat and favorites-only animal filter settings.
 */
package de.lanveria.untamednaturechallengeapp

data class AnimalKnowledgeFilters(
    val query: String = "",
    val group: String = "Alle",
    val habitat: String = "Alle",
    val favoritesOnly: Boolean = false
)
