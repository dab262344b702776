/*
 * Keeps block relations between users in a local SQLite table, each row pairing a blocker id with
 * a blocked id. The current account from the account repository decides whose blocks are read and
 * written. With nobody signed in, reads return empty sets and writes fail. Write failures come
 * back as SafetyResult values with German user messages instead of thrown exceptions.
 */
package de.lanveria.untamednaturechallengeapp

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase

class LocalBlockRepository(
    context: Context,
    private val accounts: AccountRepository,
) : BlockRepository {
    private val database = BlockDatabase(context)

    override fun blockedUserIds(): Set<String> {
        // Only blocks made by the current account are returned, not blocks placed on it.
        val userId = accounts.currentAccount()?.id ?: return emptySet()
        return database.readableDatabase.query(
            "blocks",
            arrayOf("blocked_id"),
            "blocker_id = ?",
            arrayOf(userId),
            null,
            null,
            null,
        ).use { cursor -> buildSet { while (cursor.moveToNext()) add(cursor.getString(0)) } }
    }

    override fun restrictedUserIds(): Set<String> {
        val userId = accounts.currentAccount()?.id ?: return emptySet()
        // Also includes users who blocked the current account. UNION drops duplicates, so a mutual
        // block yields one id.
        return database.readableDatabase.rawQuery(
            "SELECT blocked_id FROM blocks WHERE blocker_id = ?\n               UNION SELECT blocker_id FROM blocks WHERE blocked_id = ?",
            arrayOf(userId, userId),
        ).use { cursor -> buildSet { while (cursor.moveToNext()) add(cursor.getString(0)) } }
    }

    /**
     * Checks both directions, and any matching row means blocked. A query error counts as blocked,
     * so interaction is refused rather than allowed.
     */
    override fun isInteractionBlocked(firstId: String, secondId: String): Boolean = try {
        database.readableDatabase.query(
            "blocks",
            arrayOf("blocker_id"),
            "(blocker_id = ? AND blocked_id = ?) OR (blocker_id = ? AND blocked_id = ?)",
            arrayOf(firstId, secondId, secondId, firstId),
            null,
            null,
            null,
        ).use { cursor -> cursor.moveToFirst() }
    } catch (_: Exception) {
        true
    }

    override fun block(userId: String): SafetyResult<Unit> {
        val blocker = accounts.currentAccount()
            ?: return SafetyResult.Failure("Bitte melde dich erneut an.")
        // Rejects blocking oneself and ids with no known account before touching the database.
        if (blocker.id == userId || accounts.accountById(userId) == null) {
            return SafetyResult.Failure("Dieser Nutzer kann nicht blockiert werden.")
        }
        return try {
            database.writableDatabase.insertWithOnConflict(
                "blocks",
                null,
                ContentValues().apply {
                    put("blocker_id", blocker.id)
                    put("blocked_id", userId)
                    put("created_at", System.currentTimeMillis())
                },
                SQLiteDatabase.CONFLICT_IGNORE,
            )
            // The returned row id is not checked, so a row skipped on conflict still yields
            // Success.
            SafetyResult.Success(Unit)
        } catch (_: Exception) {
            SafetyResult.Failure("Der Nutzer konnte nicht blockiert werden.")
        }
    }

    override fun unblock(userId: String): SafetyResult<Unit> {
        val blocker = accounts.currentAccount()
            ?: return SafetyResult.Failure("Bitte melde dich erneut an.")
        return try {
            // Removes only the row the current user created, so a block the other user placed
            // stays. Deleting a missing row still returns Success.
            database.writableDatabase.delete(
                "blocks",
                "blocker_id = ? AND blocked_id = ?",
                arrayOf(blocker.id, userId),
            )
            SafetyResult.Success(Unit)
        } catch (_: Exception) {
            SafetyResult.Failure("Die Blockierung konnte nicht aufgehoben werden.")
        }
    }

    override fun close() = database.close()
}
