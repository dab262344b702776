/*
 * Imports a picked image as the given account's profile photo and reports the outcome to the user.
 */
package de.lanveria.untamednaturechallengeapp

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState

internal suspend fun importProfilePhoto(
    accountId: String,
    context: Context,
    accountRepository: AccountRepository,
    uri: Uri,
    activeAccount: MutableState<LocalAccount?>,
) {
    // The active account is replaced only if it is still the account imported for, and a failure
    // shows its message as a long toast.
    when (val result = executeAccountAction { accountRepository.importProfileImage(accountId, uri) }) {
        is AccountResult.Success -> if (activeAccount.value?.id == accountId) activeAccount.value = result.value
        is AccountResult.Failure -> Toast.makeText(context, result.message, Toast.LENGTH_LONG).show()
    }
}
