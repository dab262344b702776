/*
 * Sends the edited username, location and about text to the callback while busy is set; its return
 * replaces the previous error, and the fields keep their values either way.
 */
package de.lanveria.untamednaturechallengeapp

import androidx.compose.runtime.MutableState

internal suspend fun submitProfileEdit(
    onSubmit: suspend (String, String, String) -> String?,
    busy: MutableState<Boolean>,
    username: MutableState<String>,
    location: MutableState<String>,
    about: MutableState<String>,
    error: MutableState<String?>,
) {
    busy.value = true
    error.value = onSubmit(username.value, location.value, about.value)
    busy.value = false
}
