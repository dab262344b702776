package de.lanveria.untamednaturechallengeapp

/**
 * Private to this file, so no other file can construct or read it.
 */
private data class ChallengeTourStep(
    val title: String,
    val description: String,
    val screen: String,
    val target: String,
)
