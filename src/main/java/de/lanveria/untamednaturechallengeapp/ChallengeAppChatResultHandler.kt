/*
 * Writes a chat load result into Compose state holders. A success replaces the messages, records
 * the loaded room and clears any error, while a failure only sets the error message.
 */
package de.lanveria.untamednaturechallengeapp

import androidx.compose.runtime.MutableState

internal suspend fun applyChatResult(
    result: ChatResult<List<ChatMessage>>,
    chatRoom: ChatRoom,
    chatMessages: MutableState<List<ChatMessage>>,
    chatLoadedRoom: MutableState<ChatRoom?>,
    chatError: MutableState<String?>,
    chatLoading: MutableState<Boolean>
) {
    when (result) {
        is ChatResult.Success -> {
            chatMessages.value = result.value
            chatLoadedRoom.value = chatRoom
            chatError.value = null
        }
        is ChatResult.Failure -> {
            // The previous messages and loaded room are left as they were, so the last successful
            // load stays visible.
            chatError.value = result.message
        }
    }
    // This runs after both branches, so the loading flag is cleared whether the load succeeded or
    // failed.
    chatLoading.value = false
}
