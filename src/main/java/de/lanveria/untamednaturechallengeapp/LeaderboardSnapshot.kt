/*
 * Bundles weekly, monthly and overall leaderboard entries with weekly and monthly winners, their
 * period starts and an optional viewer id.
 */
package de.lanveria.untamednaturechallengeapp

data class LeaderboardSnapshot(
    val weekStart: String,
    val monthStart: String,
    val weeklyEntries: List<LeaderboardEntry>,
    val monthlyEntries: List<LeaderboardEntry>,
    val overallEntries: List<LeaderboardEntry>,
    val weeklyWinners: List<LeaderboardEntry>,
    val monthlyWinners: List<LeaderboardEntry>,
    val viewerId: String?,
)
