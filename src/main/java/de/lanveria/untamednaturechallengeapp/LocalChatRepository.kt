/*
 * Keeps chat messages in a local database and decides, on every call, who may list, read, send or
 * remove them. Each operation first asks the account repository for the current account, and a
 * signed-out caller gets a German failure message instead of data. Successful inserts and deletes
 * push a signal into a shared flow. observeMessages turns each signal into a fresh query of the
 * room through messages. Room access and block checks run again on every query, so a block added
 * later hides messages on the next refresh.
 */
package de.lanveria.untamednaturechallengeapp

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart

/** Stores chat messages in a local database and notifies observers after each insert or delete. */
class LocalChatRepository(
    context: Context,
    private val accountRepository: AccountRepository,
    private val blocks: BlockRepository,
) : ChatRepository {
    private val database = LocalChatDatabase(context)
    /**
     * With a buffer of one and DROP_OLDEST, tryEmit succeeds without suspending. Several quick
     * changes may collapse into one refresh, which is enough because each refresh rereads the
     * whole room.
     */
    private val changes = MutableSharedFlow<Unit>(
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    /** Lists accounts with which the current account may exchange messages. */
    override suspend fun people(): ChatResult<List<LocalAccount>> {
        if (accountRepository.currentAccount() == null) {
            return ChatResult.Failure("Bitte melde dich mit einem lokalen Testkonto an.")
        }
        // The filter drops a candidate only when it is another account and the block check reports
        // a block. The current account itself passes the filter whenever the directory lists it.
        val currentId = accountRepository.currentAccount()?.id
            ?: return ChatResult.Failure("Bitte melde dich erneut an.")
        return ChatResult.Success(
            accountRepository.accountsForChat()
                .filterNot { candidate ->
                    candidate.id != currentId &&
                        blocks.isInteractionBlocked(currentId, candidate.id)
                },
        )
    }

    /** Emits the room's currently visible messages after every local change. */
    override fun observeMessages(room: ChatRoom): Flow<ChatResult<List<ChatMessage>>> = changes
        .onStart { emit(Unit) }
        .map { messages(room) }
        .flowOn(Dispatchers.IO)

    /** Stores a trimmed text message after re-validating room access. */
    override suspend fun send(room: ChatRoom, text: String): ChatResult<Unit> {
        val account = accountRepository.currentAccount()
            ?: return ChatResult.Failure("Bitte melde dich erneut an.")
        // Access is checked before the text, so a closed direct room reports that it is
        // unavailable even when the text is empty.
        if (!canAccess(account, room)) return ChatResult.Failure("Dieser Chat ist nicht verfügbar.")
        // Both checks below use the trimmed text. For example, "  hi  " is stored as "hi", and
        // text made only of whitespace becomes empty and fails. The limit also counts the trimmed
        // length, so 2,000 characters plus surrounding spaces still pass.
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return ChatResult.Failure("Bitte schreibe eine Nachricht.")
        if (trimmed.length > MESSAGE_MAX_LENGTH) {
            return ChatResult.Failure("Nachrichten dürfen höchstens $MESSAGE_MAX_LENGTH Zeichen enthalten.")
        }
        return try {
            val values = ContentValues().apply {
                put("id", UUID.randomUUID().toString())
                put("room_type", if (room is ChatRoom.Group) "group" else "direct")
                put("sender_id", account.id)
                // The safe cast yields null for a Group room, so group rows are stored with no
                // recipient_id.
                put("recipient_id", (room as? ChatRoom.Direct)?.otherAccountId)
                put("text", trimmed)
                // messages orders rows by this wall-clock millisecond value.
                put("sent_at", System.currentTimeMillis())
            }
            database.writableDatabase.insertOrThrow("messages", null, values)
            // The signal is emitted only after the insert returns, so observers never reread
            // before the row exists.
            changes.tryEmit(Unit)
            ChatResult.Success(Unit)
        } catch (_: Exception) {
            // Any exception, including one thrown by insertOrThrow, becomes this generic failure.
            ChatResult.Failure("Die Nachricht konnte nicht gespeichert werden.")
        }
    }

    /** Removes only a message owned by the current account. */
    override suspend fun delete(messageId: String): ChatResult<Unit> {
        val accountId = accountRepository.currentAccount()?.id
            ?: return ChatResult.Failure("Bitte melde dich erneut an.")
        return try {
            // The query also matches sender_id, so a foreign id and a missing id both delete zero
            // rows and get the same ownership message.
            val deleted = database.writableDatabase.delete(
                "messages",
                "id = ? AND sender_id = ?",
                arrayOf(messageId, accountId),
            )
            if (deleted == 1) {
                changes.tryEmit(Unit)
                ChatResult.Success(Unit)
            } else ChatResult.Failure("Du kannst nur eigene Nachrichten löschen.")
        } catch (_: Exception) {
            ChatResult.Failure("Die Nachricht konnte nicht gelöscht werden.")
        }
    }

    /** Returns the message only if it is visible to the current account. */
    override suspend fun visibleMessage(messageId: String): ChatMessage? {
        // This method does not call canAccess. Visibility is derived from the stored row alone.
        val account = accountRepository.currentAccount() ?: return null
        return database.readableDatabase.query(
            "messages",
            null,
            "id = ?",
            arrayOf(messageId),
            null,
            null,
            null,
        ).use { cursor ->
            if (!cursor.moveToFirst()) return@use null
            val senderId = cursor.getString(cursor.getColumnIndexOrThrow("sender_id"))
            val recipientId = cursor.getString(cursor.getColumnIndexOrThrow("recipient_id"))
            val roomType = cursor.getString(cursor.getColumnIndexOrThrow("room_type"))
            // Group visibility repeats the filter used in messages. Direct visibility requires the
            // current account to be one of the two participants and no block between sender and
            // recipient.
            val visible = if (roomType == "group") {
                senderId == account.id || !blocks.isInteractionBlocked(account.id, senderId)
            } else {
                (senderId == account.id || recipientId == account.id) &&
                    !blocks.isInteractionBlocked(senderId, recipientId)
            }
            if (visible) cursor.toChatMessage() else null
        }
    }

    /** Lets an administrator remove any message, regardless of its room. */
    override suspend fun removeForModeration(messageId: String): ChatResult<Unit> {
        val account = accountRepository.currentAccount()
        if (account == null || !account.isAdmin) {
            return ChatResult.Failure("Nur Administratoren dürfen Inhalte entfernen.")
        }
        return try {
            // Unlike delete, this has no sender condition, so any existing id matches one row.
            val deleted = database.writableDatabase.delete("messages", "id = ?", arrayOf(messageId))
            if (deleted == 1) {
                changes.tryEmit(Unit)
                ChatResult.Success(Unit)
            } else ChatResult.Failure("Die Nachricht ist nicht mehr vorhanden.")
        } catch (_: Exception) {
            ChatResult.Failure("Die Nachricht konnte nicht entfernt werden.")
        }
    }

    override fun close() = database.close()

    /** Reads, validates, filters, and maps the selected room synchronously. */
    internal fun messages(room: ChatRoom): ChatResult<List<ChatMessage>> {
        val account = accountRepository.currentAccount()
            ?: return ChatResult.Failure("Bitte melde dich erneut an.")
        // canAccess runs again on every refresh from observeMessages, so a room that becomes
        // blocked turns into a failure result.
        if (!canAccess(account, room)) return ChatResult.Failure("Dieser Chat ist nicht verfügbar.")
        val selection: String
        val arguments: Array<String?>
        when (room) {
            ChatRoom.Group -> {
                selection = "room_type = 'group'"
                arguments = emptyArray()
            }
            is ChatRoom.Direct -> {
                // The condition matches both directions of the pair. The four arguments fill the
                // placeholders in the order (me, other, other, me).
                selection = "room_type = 'direct' AND\n" +
                    "                    ((sender_id = ? AND recipient_id = ?) OR (sender_id = ? AND recipient_id = ?))"
                arguments = arrayOf(account.id, room.otherAccountId, room.otherAccountId, account.id)
            }
        }
        // rowid breaks ties between messages with the same sent_at millisecond, which keeps
        // insertion order. The filter below applies only to the group room, where it hides blocked
        // senders other than the current account.
        val messages = database.readableDatabase.query(
            "messages",
            null,
            selection,
            arguments,
            null,
            null,
            "sent_at ASC, rowid ASC",
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) add(cursor.toChatMessage())
            }
        }.filter { message ->
            room !is ChatRoom.Group ||
                message.senderId == account.id ||
                !blocks.isInteractionBlocked(account.id, message.senderId)
        }
        return ChatResult.Success(messages)
    }

    /** Rechecks direct-room participation against the account directory and block list. */
    private fun canAccess(account: LocalAccount, room: ChatRoom): Boolean = when (room) {
        // The group room is open to any signed-in account. A direct room needs a different account
        // that is not blocked and is still listed by accountsForChat.
        ChatRoom.Group -> true
        is ChatRoom.Direct -> room.otherAccountId != account.id &&
            !blocks.isInteractionBlocked(account.id, room.otherAccountId) &&
            accountRepository.accountsForChat().any { it.id == room.otherAccountId }
    }

    /** Maps a message result row to its domain model. */
    private fun Cursor.toChatMessage() = ChatMessage(
        id = getString(getColumnIndexOrThrow("id")),
        senderId = getString(getColumnIndexOrThrow("sender_id")),
        text = getString(getColumnIndexOrThrow("text")),
        sentAt = getLong(getColumnIndexOrThrow("sent_at")),
    )

    companion object {
        // send compares the trimmed text's length against this limit.
        private const val MESSAGE_MAX_LENGTH = 2_000
    }
}
