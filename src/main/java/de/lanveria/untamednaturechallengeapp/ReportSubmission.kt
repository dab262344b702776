/*
 * Submits the current reason, keeping busy true during the suspend call; its result replaces the
 * error, and null clears it.
 */
package de.lanveria.untamednaturechallengeapp

import androidx.compose.runtime.MutableState

internal suspend fun reportSubmission(
    onSubmit: suspend (String) -> String?,
    busy: MutableState<Boolean>,
    reason: MutableState<String>,
    error: MutableState<String?>,
) {
    busy.value = true
    error.value = onSubmit(reason.value)
    busy.value = false
}
