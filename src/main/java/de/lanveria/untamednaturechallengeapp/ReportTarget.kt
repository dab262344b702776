/*
 * Identifies reported content by its kind and its id.
 */
package de.lanveria.untamednaturechallengeapp

data class ReportTarget(
    val type: ReportType,
    val id: String,
)
