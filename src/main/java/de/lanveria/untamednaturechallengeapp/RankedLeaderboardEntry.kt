/*
 * Pairs one LeaderboardEntry with the rank assigned to it.
 */
package de.lanveria.untamednaturechallengeapp

data class RankedLeaderboardEntry(
    val rank: Int,
    val entry: LeaderboardEntry,
)
