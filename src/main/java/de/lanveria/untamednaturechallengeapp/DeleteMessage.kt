/*
 * Runs the supplied deletion for one message with busy set, storing its returned error text.
 */
package de.lanveria.untamednaturechallengeapp

import androidx.compose.runtime.MutableState

// Removes selected message and closes confirmation after success.
internal suspend fun deleteMessage(
    onDelete: suspend (String) -> String?,
    messageId: String,
    busy: MutableState<Boolean>,
    actionError: MutableState<String?>,
    pendingDelete: MutableState<String?>
) {
    busy.value = true
    actionError.value = onDelete(messageId)
    // A null result means success; on error the confirmation stays open.
    if (actionError.value == null) pendingDelete.value = null
    busy.value = false
}
