/*
 * Bundles one animal's names, descriptive texts, habitat tags and linked challenge ids into a
 * single record of read-only fields.
 */
package de.lanveria.untamednaturechallengeapp

/**
 * Data class equality covers every field, so profiles differing only in isFavorite are unequal;
 * isFavorite defaults to false.
 */
data class AnimalProfile(
    val id: String,
    val name: String,
    val scientificName: String,
    val group: String,
    val icon: String,
    val summary: String,
    val habitat: String,
    val behavior: String,
    val photography: String,
    val habitatTags: List<String>,
    val challengeIds: List<String>,
    val isFavorite: Boolean = false
)
