/*
 * Runs the sign-in callback with the current field values while busy is set; its return replaces
 * the error, so null clears it.
 */
package de.lanveria.untamednaturechallengeapp

import androidx.compose.runtime.MutableState

internal suspend fun submitLogin(
    onSubmit: suspend (String, String) -> String?,
    busy: MutableState<Boolean>,
    email: MutableState<String>,
    password: MutableState<String>,
    error: MutableState<String?>,
) {
    busy.value = true
    error.value = onSubmit(email.value, password.value)
    busy.value = false
}
