/*
 * Runs the save callback with the current text and image-removal flag, keeping busy set meanwhile;
 * a null result clears the error.
 */
package de.lanveria.untamednaturechallengeapp

import androidx.compose.runtime.MutableState

internal suspend fun communityEditorSave(
    busy: MutableState<Boolean>,
    text: MutableState<String>,
    removeExistingImage: MutableState<Boolean>,
    error: MutableState<String?>,
    onSave: suspend (String, Boolean) -> String?
) {
    busy.value = true
    error.value = onSave(text.value, removeExistingImage.value)
    busy.value = false
}
