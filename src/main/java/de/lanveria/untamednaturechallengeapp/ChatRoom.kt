/*
 * Names a chat target: the one group room, or a direct chat with another account.
 */
package de.lanveria.untamednaturechallengeapp

sealed interface ChatRoom {
    data object Group : ChatRoom
    data class Direct(val otherAccountId: String) : ChatRoom
}
