/*
 * Passes the registration form to the callback while busy is set and shows its returned message as
 * the error, null clearing it; unlike account deletion, no field is reset afterwards.
 */
package de.lanveria.untamednaturechallengeapp

import androidx.compose.runtime.MutableState

internal suspend fun submitRegistration(
    onSubmit: suspend (RegistrationInput) -> String?,
    busy: MutableState<Boolean>,
    email: MutableState<String>,
    password: MutableState<String>,
    username: MutableState<String>,
    location: MutableState<String>,
    about: MutableState<String>,
    error: MutableState<String?>,
) {
    busy.value = true
    // Bundles the five field values into one RegistrationInput exactly as typed, with no trimming
    // or checks here.
    error.value = onSubmit(
        RegistrationInput(
            email = email.value,
            password = password.value,
            username = username.value,
            location = location.value,
            about = about.value,
        ),
    )
    busy.value = false
}
