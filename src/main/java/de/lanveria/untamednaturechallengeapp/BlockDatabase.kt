/*
 * Creates the on-device SQLite table that records which user blocked which, one row per pair, with
 * a creation time.
 */
package de.lanveria.untamednaturechallengeapp

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

internal class BlockDatabase(context: Context) : SQLiteOpenHelper(context, "local_blocks.db", null, 1) {
    override fun onCreate(database: SQLiteDatabase) {
        // The composite primary key rejects a duplicate pair, and the CHECK rejects a user
        // blocking themselves.
        database.execSQL(
            """CREATE TABLE blocks (
                blocker_id TEXT NOT NULL,
                blocked_id TEXT NOT NULL,
                created_at INTEGER NOT NULL,
                PRIMARY KEY(blocker_id, blocked_id),
                CHECK(blocker_id <> blocked_id)
            )""",
        )
        // The primary key already serves lookups by blocker_id; this index serves lookups by
        // blocked_id alone.
        database.execSQL("CREATE INDEX blocks_blocked_id ON blocks(blocked_id)")
    }

    override fun onUpgrade(database: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
}
