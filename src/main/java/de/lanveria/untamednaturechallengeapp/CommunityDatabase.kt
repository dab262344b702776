/*
 * Creates the local SQLite store for community posts and their comments at schema version 1. It
 * enables foreign keys on every open, so deleting a post or comment cascades to the comments that
 * reference it.
 */
package de.lanveria.untamednaturechallengeapp

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** Local store for community posts and comments; comments are removed with their post or parent comment. */
internal class CommunityDatabase(context: Context) : SQLiteOpenHelper(context, "local_community.db", null, 1) {
    /**
     * SQLite leaves foreign keys off by default; without this both ON DELETE CASCADE clauses below
     * are ignored.
     */
    override fun onConfigure(database: SQLiteDatabase) = database.setForeignKeyConstraintsEnabled(true)
    override fun onCreate(database: SQLiteDatabase) {
        database.execSQL(
            "CREATE TABLE posts (\n                id TEXT PRIMARY KEY,\n                author_id TEXT NOT NULL,\n                author_name TEXT NOT NULL,\n                author_image_path TEXT,\n                text TEXT NOT NULL,\n                image_path TEXT,\n                created_at INTEGER NOT NULL,\n                edited_at INTEGER\n            )"
        )
        // A null parent_id marks a top-level comment; deleting a comment also deletes every reply
        // beneath it.
        database.execSQL(
            "CREATE TABLE comments (\n                id TEXT PRIMARY KEY,\n                post_id TEXT NOT NULL REFERENCES posts(id) ON DELETE CASCADE,\n                parent_id TEXT REFERENCES comments(id) ON DELETE CASCADE,\n                author_id TEXT NOT NULL,\n                author_name TEXT NOT NULL,\n                author_image_path TEXT,\n                text TEXT NOT NULL,\n                created_at INTEGER NOT NULL\n            )"
        )
        // This index speeds up finding a post's comments and the cascade deletes from posts.
        database.execSQL("CREATE INDEX comments_post_id ON comments(post_id)")
    }
    override fun onUpgrade(database: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
}
