/*
 * Records user reports about users, posts, comments and chat messages in a local SQLite report
 * table and lets administrators review them. report() needs a signed-in account and a valid
 * reason. It builds a short subject snapshot through the account, community or chat repository,
 * rejects a second pending report for the same target, then inserts a pending row.
 * pendingReports() and decide() require the current account to be an administrator. decide() loads
 * a pending row, optionally removes the reported content, then marks the row removed or resolved.
 * All three methods share one ReportDatabase helper, which close() releases.
 */
package de.lanveria.untamednaturechallengeapp

import android.content.ContentValues
import android.content.Context
import java.util.UUID

class LocalModerationRepository(
    context: Context,
    private val accounts: AccountRepository,
    private val community: CommunityRepository,
    private val chats: ChatRepository
) : ModerationRepository {
    /**
     * Every query and write in this class goes through this one helper.
     */
    private val database = ReportDatabase(context)

    override suspend fun report(
        target: ReportTarget,
        reason: String
    ): SafetyResult<Unit> {
        val reporter = accounts.currentAccount()
            ?: return SafetyResult.Failure("Bitte melde dich zum Melden an.")
        // Trimming comes before the length check, so padding does not count: "  ok  " trims to
        // "ok", length 2, and is rejected.
        val cleanReason = reason.trim()
        // The range is inclusive, so exactly 3 and exactly 1000 characters are accepted.
        if (cleanReason.length !in 3..1_000) {
            return SafetyResult.Failure("Bitte gib einen Grund mit 3 bis 1000 Zeichen ein.")
        }
        // Short snapshot of the reported content, shown to moderators.
        val subject = when (target.type) {
            ReportType.USER -> {
                val user = accounts.accountById(target.id)
                    ?: return SafetyResult.Failure("Dieser Nutzer ist nicht mehr vorhanden.")
                // Only the USER branch compares the target with the reporter, so reporting one's
                // own post, comment or message is not blocked here.
                if (user.id == reporter.id) {
                    return SafetyResult.Failure("Du kannst dich nicht selbst melden.")
                }
                user.username
            }
            ReportType.POST -> {
                val post = community.post(target.id)
                    ?: return SafetyResult.Failure("Dieser Beitrag ist nicht mehr vorhanden.")
                // A post without text would otherwise give a subject like "Name: ", so a
                // placeholder stands in.
                val text = post.text.ifBlank { "[Fotobeitrag]" }
                "${post.authorName}: $text".take(160)
            }
            ReportType.COMMENT -> {
                val comment = community.comment(target.id)
                    ?: return SafetyResult.Failure("Dieser Kommentar ist nicht mehr vorhanden.")
                "${comment.authorName}: ${comment.text}".take(160)
            }
            ReportType.MESSAGE -> {
                val message = chats.visibleMessage(target.id)
                    ?: return SafetyResult.Failure("Diese Nachricht ist nicht verfügbar.")
                // A missing sender account does not fail the report; the subject then starts with
                // the fallback name.
                val sender = accounts.accountById(message.senderId)?.username
                    ?: "Unbekannt"
                "$sender: ${message.text}".take(160)
            }
        }
        return try {
            // Only pending rows count as duplicates, so once a report has been decided the same
            // reporter may report the same target again.
            val alreadyReported = database.readableDatabase.query(
                TABLE_REPORTS,
                arrayOf(COLUMN_ID),
                "$COLUMN_REPORTER_ID = ? AND $COLUMN_TARGET_TYPE = ? AND " +
                    "$COLUMN_TARGET_ID = ? AND $COLUMN_STATUS = '$STATUS_PENDING'",
                arrayOf(reporter.id, target.type.name, target.id),
                null,
                null,
                null
            ).use { it.moveToFirst() }
            // A duplicate returns its own message from inside the try, which bypasses the generic
            // catch text.
            if (alreadyReported) {
                return SafetyResult.Failure("Du hast diesen Inhalt bereits gemeldet.")
            }
            database.writableDatabase.insertOrThrow(
                TABLE_REPORTS,
                null,
                ContentValues().apply {
                    // The random UUID string is the key that decide() later matches on.
                    put(COLUMN_ID, UUID.randomUUID().toString())
                    put(COLUMN_TARGET_TYPE, target.type.name)
                    put(COLUMN_TARGET_ID, target.id)
                    put(COLUMN_REPORTER_ID, reporter.id)
                    put(COLUMN_REPORTER_NAME, reporter.username)
                    put(COLUMN_SUBJECT, subject)
                    put(COLUMN_REASON, cleanReason)
                    // Creation time in epoch milliseconds drives the newest-first order in
                    // pendingReports().
                    put(COLUMN_CREATED_AT, System.currentTimeMillis())
                    put(COLUMN_STATUS, STATUS_PENDING)
                }
            )
            SafetyResult.Success(Unit)
        } catch (_: Exception) {
            SafetyResult.Failure("Die Meldung konnte nicht gespeichert werden.")
        }
    }

    override suspend fun pendingReports(): SafetyResult<List<ModerationReport>> {
        val account = accounts.currentAccount()
        // Comparing with `!= true` rejects both cases: no signed-in account (null) and a non-admin
        // account.
        if (account?.isAdmin != true) {
            return SafetyResult.Failure(
                "Dieser Bereich ist nur für Administratoren."
            )
        }
        return try {
            // A null projection reads all columns, and toReport() needs several of them by name.
            val reports = database.readableDatabase.query(
                TABLE_REPORTS,
                null,
                "$COLUMN_STATUS = ?",
                arrayOf(STATUS_PENDING),
                null,
                null,
                "$COLUMN_CREATED_AT DESC, rowid DESC"
            ).use { cursor -> buildList {
                while (cursor.moveToNext()) add(cursor.toReport())
            } }
            SafetyResult.Success(reports)
        } catch (_: Exception) {
            SafetyResult.Failure("Die Meldungen konnten nicht geladen werden.")
        }
    }

    override suspend fun decide(
        reportId: String,
        removeContent: Boolean
    ): SafetyResult<Unit> {
        val admin = accounts.currentAccount()
        if (admin?.isAdmin != true) {
            return SafetyResult.Failure(
                "Dieser Bereich ist nur für Administratoren."
            )
        }
        // This lookup is not inside a try, so a database exception here propagates to the caller
        // instead of becoming a Failure. A row that is unknown or already decided yields "no
        // longer open".
        val report = database.readableDatabase.query(
            TABLE_REPORTS,
            null,
            "$COLUMN_ID = ? AND $COLUMN_STATUS = ?",
            arrayOf(reportId, STATUS_PENDING),
            null,
            null,
            null
        ).use { cursor -> if (cursor.moveToFirst()) cursor.toReport() else null }
            ?: return SafetyResult.Failure("Diese Meldung ist nicht mehr offen.")
        // A null removal error means continue. With removeContent false, nothing is removed and
        // the report is only resolved.
        val removalError = if (!removeContent) {
            null
        } else when (report.target.type) {
            // User reports can never be closed with removal; the admin must decide them with
            // removeContent false.
            ReportType.USER -> "Nutzerkonten können hier nicht entfernt werden."
            // The safe cast turns any non-Failure removal result into null, which counts as
            // success.
            ReportType.POST -> (community.removePostForModeration(report.target.id)
                as? CommunityResult.Failure)?.message
            ReportType.COMMENT -> (community.removeCommentForModeration(
                report.target.id
            ) as? CommunityResult.Failure)?.message
            ReportType.MESSAGE -> (chats.removeForModeration(report.target.id)
                as? ChatResult.Failure)?.message
        }
        // Removal runs before the status update, so a failed removal leaves the report pending and
        // retryable.
        if (removalError != null) return SafetyResult.Failure(removalError)
        return try {
            val values = ContentValues().apply {
                put(
                    COLUMN_STATUS,
                    if (removeContent) STATUS_REMOVED else STATUS_RESOLVED
                )
                put(COLUMN_REVIEWED_BY, admin.id)
                put(COLUMN_REVIEWED_AT, System.currentTimeMillis())
            }
            // The pending guard in the WHERE clause makes the update match at most one still-open
            // row. If another decision landed first, 0 rows change and Failure is returned.
            val updated = database.writableDatabase.update(
                TABLE_REPORTS,
                values,
                "$COLUMN_ID = ? AND $COLUMN_STATUS = '$STATUS_PENDING'",
                arrayOf(reportId)
            )
            if (updated == 1) SafetyResult.Success(Unit)
            else SafetyResult.Failure("Die Meldung konnte nicht abgeschlossen werden.")
        } catch (_: Exception) {
            SafetyResult.Failure("Die Meldung konnte nicht abgeschlossen werden.")
        }
    }

    override fun close() = database.close()

    /**
     * valueOf throws on an unknown stored name. report() stores target.type.name, so rows it
     * writes round-trip. Reporter id and reviewer columns are not read.
     */
    private fun android.database.Cursor.toReport() = ModerationReport(
        id = getString(getColumnIndexOrThrow(COLUMN_ID)),
        target = ReportTarget(
            type = ReportType.valueOf(
                getString(getColumnIndexOrThrow(COLUMN_TARGET_TYPE))
            ),
            id = getString(getColumnIndexOrThrow(COLUMN_TARGET_ID))
        ),
        reporterName = getString(getColumnIndexOrThrow(COLUMN_REPORTER_NAME)),
        subject = getString(getColumnIndexOrThrow(COLUMN_SUBJECT)),
        reason = getString(getColumnIndexOrThrow(COLUMN_REASON)),
        createdAt = getLong(getColumnIndexOrThrow(COLUMN_CREATED_AT))
    )

    /**
     * Column and status names shared by every query; status moves only from pending to resolved or
     * removed.
     */
    private companion object {
        const val TABLE_REPORTS = "reports"
        const val COLUMN_ID = "id"
        const val COLUMN_TARGET_TYPE = "target_type"
        const val COLUMN_TARGET_ID = "target_id"
        const val COLUMN_REPORTER_ID = "reporter_id"
        const val COLUMN_REPORTER_NAME = "reporter_name"
        const val COLUMN_SUBJECT = "subject"
        const val COLUMN_REASON = "reason"
        const val COLUMN_CREATED_AT = "created_at"
        const val COLUMN_STATUS = "status"
        const val COLUMN_REVIEWED_BY = "reviewed_by"
        const val COLUMN_REVIEWED_AT = "reviewed_at"
        const val STATUS_PENDING = "pending"
        const val STATUS_RESOLVED = "resolved"
        const val STATUS_REMOVED = "removed"
    }
}
