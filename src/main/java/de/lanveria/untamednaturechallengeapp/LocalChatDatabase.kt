/*
 * Creates the local SQLite schema for chat messages, kept in one table for both group and direct
 * rooms. A CHECK ties room type to recipient: group messages must have no recipient, and direct
 * messages must have one.
 */
package de.lanveria.untamednaturechallengeapp

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

internal class LocalChatDatabase(context: Context) : SQLiteOpenHelper(context, "local_chats.db", null, 1) {
    override fun onCreate(database: SQLiteDatabase) {
        database.execSQL(
            """CREATE TABLE messages (
                id TEXT PRIMARY KEY,
                room_type TEXT NOT NULL CHECK(room_type IN ('group', 'direct')),
                sender_id TEXT NOT NULL,
                recipient_id TEXT,
                text TEXT NOT NULL,
                sent_at INTEGER NOT NULL,
                CHECK((room_type = 'group' AND recipient_id IS NULL) OR
                      (room_type = 'direct' AND recipient_id IS NOT NULL))
            )""",
        )
        // Serves reading one room type's messages in time order.
        database.execSQL("CREATE INDEX messages_room_time ON messages(room_type, sent_at)")
        // Covers a direct conversation looked up by sender, recipient and time.
        database.execSQL("CREATE INDEX messages_direct ON messages(sender_id, recipient_id, sent_at)")
    }

    /**
     * Upgrades do nothing, so a version bump keeps the existing schema.
     */
    override fun onUpgrade(database: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
}
