/*
 * SQLite helper that, at schema version 1, creates a reports table in local_reports.db holding
 * each report's target, reporter, text, status and review data.
 */
package de.lanveria.untamednaturechallengeapp

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

internal class ReportDatabase(context: Context) : SQLiteOpenHelper(
    context,
    "local_reports.db",
    null,
    1,
) {
    override fun onCreate(database: SQLiteDatabase) {
        // The reviewed_by and reviewed_at columns are the only nullable ones.
        database.execSQL(
            """CREATE TABLE reports (
                id TEXT PRIMARY KEY,
                target_type TEXT NOT NULL,
                target_id TEXT NOT NULL,
                reporter_id TEXT NOT NULL,
                reporter_name TEXT NOT NULL,
                subject TEXT NOT NULL,
                reason TEXT NOT NULL,
                created_at INTEGER NOT NULL,
                status TEXT NOT NULL,
                reviewed_by TEXT,
                reviewed_at INTEGER
            )""",
        )
        // The composite index suits queries that filter on status and sort by created_at.
        database.execSQL("CREATE INDEX reports_status_created ON reports(status, created_at)")
    }

    /**
     * Upgrades do nothing, so raising the version number leaves the existing table unchanged.
     */
    override fun onUpgrade(database: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
}
