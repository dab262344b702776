/*
 * Bundles four strings into one data class with value equality and copy.
 */
package de.lanveria.untamednaturechallengeapp

internal data class KnowledgeRoute(
    val tab: String,
    val challenge: String,
    val challengeBackTab: String,
    val animalId: String
)
