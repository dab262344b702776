/*
 * Files a report against a target with a reason through ModerationRepository.
 */
package de.lanveria.untamednaturechallengeapp

/** Meldet Inhalte über [ModerationRepository.report]. */
suspend fun reportContent(
    repository: ModerationRepository,
    target: ReportTarget,
    reason: String
): SafetyResult<Unit> {
    return repository.report(target, reason)
}
