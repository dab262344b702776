package de.lanveria.untamednaturechallengeapp

/**
 * Internal, so ChallengeApp can list the tour's steps.
 */
internal data class ChallengeTourStep(
    val title: String,
    val description: String,
    val screen: String,
    val target: String,
)
