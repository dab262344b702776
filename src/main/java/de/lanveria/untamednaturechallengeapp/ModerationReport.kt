/*
 * Holds one report's target, reporter name, subject, reason and creation time.
 */
package de.lanveria.untamednaturechallengeapp

data class ModerationReport(
    val id: String,
    val target: ReportTarget,
    val reporterName: String,
    val subject: String,
    val reason: String,
    val createdAt: Long,
)
