/*
 * Immutable value for one challenge; parseActiveChallenges fills every field, with tasks in reply
 * order.
 */
package de.lanveria.untamednaturechallengeapp

data class ChallengeDefinition(
    val id: String,
    val cadence: String,
    val icon: String,
    val title: String,
    val description: String,
    val duration: String,
    val category: String,
    val templateId: String,
    val tasks: List<ChallengeTask>,
)
