/*
 * Runs the deletion callback while deleting is set, storing its return as the error; only a null
 * return closes the dialog and clears the password, so a failure keeps both for retry.
 */
package de.lanveria.untamednaturechallengeapp

import androidx.compose.runtime.MutableState

internal suspend fun confirmAccountDeletion(
    onDeleteAccount: suspend (String) -> String?,
    deleting: MutableState<Boolean>,
    deletePassword: MutableState<String>,
    deleteError: MutableState<String?>,
    showDeleteDialog: MutableState<Boolean>,
) {
    deleting.value = true
    deleteError.value = onDeleteAccount(deletePassword.value)
    deleting.value = false
    if (deleteError.value == null) {
        showDeleteDialog.value = false
        deletePassword.value = ""
    }
}
