/*
 * Fetches the leaderboards and converts them to a snapshot, returning null if either step throws.
 */
package de.lanveria.untamednaturechallengeapp

internal suspend fun loadLeaderboardSnapshot(challengeBackend: ChallengeBackend): LeaderboardSnapshot? =
    runCatching { challengeBackend.leaderboards().toLeaderboardSnapshot() }.getOrNull()
