/*
 * Runs the delete callback while busy is set and stores any error text it returns.
 */
package de.lanveria.untamednaturechallengeapp

import androidx.compose.runtime.MutableState

internal suspend fun communityPostDetailDelete(
    busy: MutableState<Boolean>,
    deleteError: MutableState<String?>,
    showDeleteConfirmation: MutableState<Boolean>,
    onDelete: suspend () -> String?
) {
    busy.value = true
    deleteError.value = onDelete()
    // The confirmation flag is cleared only when onDelete returns null; an error leaves it set.
    if (deleteError.value == null) showDeleteConfirmation.value = false
    busy.value = false
}
