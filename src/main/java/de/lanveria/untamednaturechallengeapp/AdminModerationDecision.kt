/*
 * Decides a report with the flag false, keeping busy true during the suspend call; its result
 * replaces the shown error, and null clears it.
 */
package de.lanveria.untamednaturechallengeapp

import androidx.compose.runtime.MutableState

internal suspend fun adminModerationDecision(
    onDecide: suspend (String, Boolean) -> String?,
    report: ModerationReport,
    busy: MutableState<Boolean>,
    actionError: MutableState<String?>,
) {
    busy.value = true
    actionError.value = onDecide(report.id, false)
    busy.value = false
}
