/*
 * Hands the pending moderation reports request to the repository and returns its SafetyResult
 * unchanged.
 */
package de.lanveria.untamednaturechallengeapp

internal suspend fun loadPendingReports(moderationRepository: ModerationRepository): SafetyResult<List<ModerationReport>> =
    moderationRepository.pendingReports()
