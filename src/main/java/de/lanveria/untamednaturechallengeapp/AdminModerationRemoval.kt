/*
 * Decides a report by id with the flag true while busy is set, and stores the returned error.
 */
package de.lanveria.untamednaturechallengeapp

import androidx.compose.runtime.MutableState

internal suspend fun adminModerationRemoval(
    onDecide: suspend (String, Boolean) -> String?,
    reportId: String,
    busy: MutableState<Boolean>,
    actionError: MutableState<String?>,
    pendingRemoval: MutableState<String?>,
) {
    busy.value = true
    actionError.value = onDecide(reportId, true)
    // Keep the pending removal open when the decision failed
    if (actionError.value == null) pendingRemoval.value = null
    busy.value = false
}
