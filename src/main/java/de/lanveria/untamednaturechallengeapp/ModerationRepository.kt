/*
 * Suspending contract to file a report, fetch pending reports and decide on one by id; every
 * outcome arrives as a SafetyResult success or failure.
 */
package de.lanveria.untamednaturechallengeapp

interface ModerationRepository {
    suspend fun report(
        target: ReportTarget,
        reason: String,
    ): SafetyResult<Unit>

    suspend fun pendingReports(): SafetyResult<List<ModerationReport>>

    suspend fun decide(
        reportId: String,
        removeContent: Boolean,
    ): SafetyResult<Unit>

    fun close()
}
