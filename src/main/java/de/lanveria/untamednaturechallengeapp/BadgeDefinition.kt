/*
 * Immutable badge description; threshold stays null unless a caller supplies one.
 */
package de.lanveria.untamednaturechallengeapp

data class BadgeDefinition(
    val id: String,
    val category: BadgeCategory,
    val icon: String,
    val title: String,
    val requirement: String,
    val threshold: Int? = null,
)
