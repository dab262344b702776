/*
 * Contract for chat data: people list, live message stream per room, sending, deleting, moderation
 * removal and single-message lookup, with errors reported through ChatResult except
 * visibleMessage.
 */
package de.lanveria.untamednaturechallengeapp

import kotlinx.coroutines.flow.Flow

interface ChatRepository {
    suspend fun people(): ChatResult<List<LocalAccount>>
    fun observeMessages(room: ChatRoom): Flow<ChatResult<List<ChatMessage>>>
    suspend fun send(room: ChatRoom, text: String): ChatResult<Unit>
    suspend fun delete(messageId: String): ChatResult<Unit>
    suspend fun removeForModeration(messageId: String): ChatResult<Unit>
    suspend fun visibleMessage(messageId: String): ChatMessage?
    fun close()
}
