/*
 * Implements the chat repository on top of a backend that answers in JSON. It lists members not
 * blocked against the current account, polls a room for messages, sends trimmed text and deletes
 * messages. A concurrent map shared by every polling flow records each loaded message with its
 * room. Deletion finds the room there and drops the entry only after the backend succeeds, and
 * polling then leaves removed ids out of what it emits. A message can therefore be looked up or
 * deleted only after some observed flow has loaded it. Errors become failures carrying the
 * exception message or a German fallback.
 */
package de.lanveria.untamednaturechallengeapp

import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import org.json.JSONObject

class ApiChatRepository(
    private val accountRepository: AccountRepository,
    private val backend: ChallengeBackend,
    private val blocks: BlockRepository,
) : ChatRepository {

    /**
     * Entries are added by polling and removed only by a successful delete; nothing else clears
     * them.
     */
    private val knownMessages = ConcurrentHashMap<String, Pair<ChatMessage, ChatRoom>>()

    override suspend fun people(): ChatResult<List<LocalAccount>> {
        val currentAccount = accountRepository.currentAccount()
            ?: return ChatResult.Failure("Bitte melde dich an.")

        return try {
            // The current account's own profile is kept without any block check.
            val profiles = accountRepository.accountsForChat().filter { profile ->
                profile.id == currentAccount.id ||
                    !blocks.isInteractionBlocked(currentAccount.id, profile.id)
            }
            ChatResult.Success(profiles)
        } catch (exception: Exception) {
            ChatResult.Failure(
                exception.message ?: "Mitglieder konnten nicht geladen werden.",
            )
        }
    }

    // Polls every three seconds for messages newer than the highest id seen so far.
    override fun observeMessages(room: ChatRoom): Flow<ChatResult<List<ChatMessage>>> = flow {
        val messages = linkedMapOf<String, ChatMessage>()
        // This is the cursor passed to the backend; it stays 0 until a message with a numeric id
        // arrives.
        var lastId = 0L
        while (true) {
            // Emitting outside the try keeps a collector's own exception out of the catch below.
            val result: ChatResult<List<ChatMessage>> = try {
                val response = backend.communityChatMessages(room, lastId)
                val loaded = response.optJSONArray("messages")
                val newMessages = mutableListOf<ChatMessage>()
                if (loaded != null) {
                    for (index in 0 until loaded.length()) {
                        val message = loaded.getJSONObject(index).toChatMessage(room)
                        knownMessages[message.id] = message to room
                        messages[message.id] = message
                        newMessages += message
                    }
                }
                if (newMessages.isNotEmpty()) {
                    // Non-numeric ids fall back to the current cursor, so they never move it. With
                    // lastId 3 and new ids "5", "7" and "x", the values are 5, 7 and 3, and lastId
                    // becomes 7.
                    lastId = maxOf(lastId, newMessages.maxOf { it.id.toLongOrNull() ?: lastId })
                }
                // The whole accumulated list is emitted on every poll, even with nothing new, less
                // the messages deleted here since. Keying by id replaces a repeated message in
                // place and keeps first-seen order.
                ChatResult.Success(messages.values.filter { knownMessages.containsKey(it.id) })
            } catch (exception: Exception) {
                ChatResult.Failure(
                    exception.message ?: "Der Community-Chat ist nicht erreichbar.",
                )
            }
            emit(result)
            // The wait also follows a failure, so errors are retried at the same pace; the loop
            // ends only when the collector is cancelled.
            delay(3_000)
        }
    }.flowOn(Dispatchers.IO)

    override suspend fun send(room: ChatRoom, text: String): ChatResult<Unit> {
        accountRepository.currentAccount()
            ?: return ChatResult.Failure("Bitte melde dich erneut an.")
        val sanitized = text.trim()
        if (sanitized.isEmpty()) {
            return ChatResult.Failure("Bitte schreibe eine Nachricht.")
        }
        // The limit applies to the trimmed text and counts UTF-16 chars.
        if (sanitized.length > 2_000) {
            return ChatResult.Failure(
                "Nachrichten dürfen höchstens 2000 Zeichen enthalten.",
            )
        }

        return try {
            // The sent message is not cached locally; it shows up only when a later poll returns
            // it.
            backend.sendCommunityChatMessage(room, sanitized)
            ChatResult.Success(Unit)
        } catch (exception: Exception) {
            ChatResult.Failure(
                exception.message ?: "Nachricht konnte nicht gesendet werden.",
            )
        }
    }

    override suspend fun delete(messageId: String): ChatResult<Unit> =
        deleteMessage(messageId)

    override suspend fun removeForModeration(messageId: String): ChatResult<Unit> =
        deleteMessage(messageId)

    /**
     * Returns null for messages that no poll has loaded or that were deleted through this
     * repository.
     */
    override suspend fun visibleMessage(messageId: String): ChatMessage? =
        knownMessages[messageId]?.first

    private suspend fun deleteMessage(messageId: String): ChatResult<Unit> {
        // If the backend call throws, the entry stays, so the same id can be retried.
        val cached = knownMessages[messageId]
        val room = cached?.second
            ?: return ChatResult.Failure("Die Nachricht ist nicht mehr verfügbar.")
        return try {
            backend.deleteCommunityChatMessage(room, messageId)
            knownMessages.remove(messageId)
            ChatResult.Success(Unit)
        } catch (exception: Exception) {
            ChatResult.Failure(
                exception.message ?: "Nachricht konnte nicht gelöscht werden.",
            )
        }
    }

    private fun JSONObject.toChatMessage(room: ChatRoom): ChatMessage {
        // optString gives an empty string for a missing key, so a missing or blank sender_id falls
        // back to user_id.
        val sender = optString("sender_id").ifBlank { optString("user_id") }
        val createdAtText = optString("created_at")
        val createdAt = runCatching { Instant.parse(createdAtText).toEpochMilli() }
            .getOrElse { System.currentTimeMillis() }
        return ChatMessage(
            get("id").toString(),
            sender,
            optString("body"),
            createdAt,
        )
    }

    /**
     * Nothing is released here; polling stops only when its collectors are cancelled.
     */
    override fun close() {
    }
}
