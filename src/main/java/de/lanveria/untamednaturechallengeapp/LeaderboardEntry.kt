/*
 * Holds one user's id, username and point total as a value object.
 */
package de.lanveria.untamednaturechallengeapp

data class LeaderboardEntry(
    val userId: String,
    val username: String,
    val points: Int
)
