package de.lanveria.untamednaturechallengeapp

import androidx.compose.runtime.MutableState

// Sends currently composed draft and clears it only on success.
internal suspend fun sendDraft(
    onSend: suspend (String) -> String?,
    busy: MutableState<Boolean>,
    draft: MutableState<String>,
    actionError: MutableState<String?>
) {
    // A non-null result from onSend is an error text; null means success.
    busy.value = true
    actionError.value = onSend(draft.value)
    // On error the draft is kept, so the user can retry without retyping.
    if (actionError.value == null) draft.value = ""
    busy.value = false
}
