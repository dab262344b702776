/*
 * Blocks or unblocks one account, marking that account's id as busy during the call and storing
 * the returned error.
 */
package de.lanveria.untamednaturechallengeapp

import androidx.compose.runtime.MutableState

internal suspend fun safetyBlockToggle(
    person: LocalAccount,
    blockedIds: Set<String>,
    onUnblock: suspend (String) -> String?,
    onBlock: suspend (String) -> String?,
    busyUserId: MutableState<String?>,
    actionError: MutableState<String?>,
) {
    busyUserId.value = person.id
    // An id already in the given blocked set is unblocked; any other id is blocked.
    actionError.value = if (person.id in blockedIds) onUnblock(person.id) else onBlock(person.id)
    busyUserId.value = null
}
