/*
 * Stores community posts and comments in a local SQLite database opened through CommunityDatabase,
 * and keeps attached photos as re-encoded JPEG files in a private no-backup directory. Reads turn
 * cursor rows into CommunityPost and CommunityComment values, and post queries add a comment count
 * through a subquery. Writes first validate the trimmed text and check authorship or admin status,
 * then import any new photo to a file, and only then write the row. If the write fails, the newly
 * imported file is deleted; the old image file is removed only after its row has changed. Every
 * outcome is a CommunityResult whose failure carries a German user-facing message.
 */
package de.lanveria.untamednaturechallengeapp

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID
import kotlin.math.max

/**
 * The admin check for moderation comes from AccountRepository.currentAccount(), not from a caller
 * argument.
 */
class LocalCommunityRepository(
    private val context: Context,
    private val accounts: AccountRepository,
) : CommunityRepository {
    private val database = CommunityDatabase(context)

    /**
     * Newest first; rowid DESC orders posts that share the same millisecond so that the later
     * insert comes first.
     */
    override fun posts(): List<CommunityPost> = database.readableDatabase.rawQuery(
        """
        SELECT posts.*, (SELECT COUNT(*) FROM comments WHERE post_id = posts.id) AS comment_count
        FROM posts ORDER BY created_at DESC, rowid DESC
        """.trimIndent(),
        null,
    ).use { cursor -> buildList { while (cursor.moveToNext()) add(cursor.toPost()) } }

    /**
     * Returns null when no row matches; the write methods use it to check that a post exists and
     * to read its current image path.
     */
    override fun post(postId: String): CommunityPost? = database.readableDatabase.rawQuery(
        """
        SELECT posts.*, (SELECT COUNT(*) FROM comments WHERE post_id = posts.id) AS comment_count
        FROM posts WHERE id = ?
        """.trimIndent(),
        arrayOf(postId),
    ).use { cursor -> if (cursor.moveToFirst()) cursor.toPost() else null }

    /**
     * Returns top-level comments and replies in one flat, oldest-first list; callers tell them
     * apart by parentId.
     */
    override fun comments(postId: String): List<CommunityComment> = database.readableDatabase.query(
        "comments", null, "post_id = ?", arrayOf(postId), null, null, "created_at ASC, rowid ASC",
    ).use { cursor -> buildList { while (cursor.moveToNext()) add(cursor.toComment()) } }

    override fun comment(commentId: String): CommunityComment? = database.readableDatabase.query(
        "comments", null, "id = ?", arrayOf(commentId), null, null, null,
    ).use { cursor -> if (cursor.moveToFirst()) cursor.toComment() else null }

    /**
     * The image is imported before the insert, so a failed import never leaves a row behind; a
     * null imageUri simply means a post with text only.
     */
    override fun createPost(author: LocalAccount, text: String, imageUri: Uri?): CommunityResult<Unit> {
        val cleanText = text.trim()
        validatePost(cleanText, imageUri != null)?.let { return CommunityResult.Failure(it) }
        val image = if (imageUri == null) null else importImage(imageUri)
            ?: return CommunityResult.Failure("Das Foto konnte nicht lokal gespeichert werden (maximal 10 MB).")
        // If the insert throws, the JPEG imported above is deleted so no unreferenced file stays
        // on disk.
        return runCatching {
            database.writableDatabase.insertOrThrow("posts", null, ContentValues().apply {
                put("id", UUID.randomUUID().toString())
                putAuthor(author)
                put("text", cleanText)
                put("image_path", image?.absolutePath)
                put("created_at", System.currentTimeMillis())
            })
        }.fold(
            onSuccess = { CommunityResult.Success(Unit) },
            onFailure = { image?.delete(); CommunityResult.Failure("Der Beitrag konnte nicht gespeichert werden.") },
        )
    }

    /**
     * Only the author may edit. A new imageUri replaces the photo, removeImage drops it, and with
     * neither the existing photo is kept.
     */
    override fun updatePost(
        postId: String, authorId: String, text: String, imageUri: Uri?, removeImage: Boolean,
    ): CommunityResult<Unit> {
        val existing = post(postId) ?: return CommunityResult.Failure("Der Beitrag ist nicht mehr vorhanden.")
        if (existing.authorId != authorId) return CommunityResult.Failure("Du kannst nur eigene Beiträge bearbeiten.")
        val cleanText = text.trim()
        // The post counts as having an image if a new one is supplied or the old one is kept, so
        // clearing the text of an image-only post while removing its photo fails.
        validatePost(cleanText, imageUri != null || (!removeImage && existing.imagePath != null))
            ?.let { return CommunityResult.Failure(it) }
        val newImage = if (imageUri == null) null else importImage(imageUri)
            ?: return CommunityResult.Failure("Das Foto konnte nicht lokal gespeichert werden (maximal 10 MB).")
        // A new image always wins, even when removeImage is true; otherwise the old path survives
        // unless removeImage is set, which gives null.
        val replacedPath = newImage?.absolutePath ?: existing.imagePath.takeUnless { removeImage }
        return runCatching {
            val changed = database.writableDatabase.update(
                "posts",
                ContentValues().apply { put("text", cleanText); put("image_path", replacedPath); put("edited_at", System.currentTimeMillis()) },
                "id = ? AND author_id = ?",
                arrayOf(postId, authorId),
            )
            // Zero changed rows means the post vanished or changed author after the read above;
            // the check throws, so the failure branch deletes the new image.
            check(changed == 1)
            // When the old image is kept the paths are equal and nothing is deleted; the old file
            // is deleted only after the row no longer points to it.
            if (replacedPath != existing.imagePath) deleteOwnImage(existing.imagePath)
        }.fold(
            onSuccess = { CommunityResult.Success(Unit) },
            onFailure = { newImage?.delete(); CommunityResult.Failure("Der Beitrag konnte nicht aktualisiert werden.") },
        )
    }

    override fun deletePost(postId: String, authorId: String): CommunityResult<Unit> {
        val existing = post(postId) ?: return CommunityResult.Failure("Der Beitrag ist nicht mehr vorhanden.")
        if (existing.authorId != authorId) return CommunityResult.Failure("Du kannst nur eigene Beiträge löschen.")
        return runCatching {
            // author_id is repeated in the WHERE clause, so a row whose author no longer matches
            // is left in place and the check fails.
            check(database.writableDatabase.delete("posts", "id = ? AND author_id = ?", arrayOf(postId, authorId)) == 1)
            // deleteOwnImage swallows its own errors, so a file that cannot be deleted does not
            // turn a completed delete into a failure.
            deleteOwnImage(existing.imagePath)
        }.fold(
            onSuccess = { CommunityResult.Success(Unit) },
            onFailure = { CommunityResult.Failure("Der Beitrag konnte nicht gelöscht werden.") },
        )
    }

    override fun addComment(
        postId: String, parentId: String?, author: LocalAccount, text: String,
    ): CommunityResult<Unit> {
        val cleanText = text.trim()
        if (cleanText.isEmpty()) return CommunityResult.Failure("Bitte schreibe einen Kommentar.")
        // The limit applies to the trimmed text and counts UTF-16 chars, so 1000 passes and 1001
        // is rejected.
        if (cleanText.length > 1_000) return CommunityResult.Failure("Kommentare dürfen höchstens 1000 Zeichen enthalten.")
        if (post(postId) == null) return CommunityResult.Failure("Der Beitrag ist nicht mehr vorhanden.")
        if (parentId != null) {
            // Replies are only allowed to top-level comments of the same post
            val validParent = database.readableDatabase.query(
                "comments", arrayOf("parent_id"), "id = ? AND post_id = ?",
                arrayOf(parentId, postId), null, null, null,
            ).use { cursor -> if (cursor.moveToFirst()) cursor.isNull(0) else false }
            // A parent id that is unknown or belongs to another post also yields false, so threads
            // stay one level deep.
            if (!validParent) return CommunityResult.Failure("Auf diesen Kommentar kann nicht geantwortet werden.")
        }
        return runCatching {
            database.writableDatabase.insertOrThrow("comments", null, ContentValues().apply {
                put("id", UUID.randomUUID().toString()); put("post_id", postId); put("parent_id", parentId)
                putAuthor(author); put("text", cleanText); put("created_at", System.currentTimeMillis())
            })
        }.fold(
            onSuccess = { CommunityResult.Success(Unit) },
            onFailure = { CommunityResult.Failure("Der Kommentar konnte nicht gespeichert werden.") },
        )
    }

    /**
     * Unlike deletePost, this has no author condition and removes any post once the current
     * account is an admin.
     */
    override fun removePostForModeration(postId: String): CommunityResult<Unit> {
        val account = accounts.currentAccount()
        if (account == null || !account.isAdmin) return CommunityResult.Failure("Nur Administratoren dürfen Inhalte entfernen.")
        val existing = post(postId) ?: return CommunityResult.Failure("Der Beitrag ist nicht mehr vorhanden.")
        return runCatching {
            check(database.writableDatabase.delete("posts", "id = ?", arrayOf(postId)) == 1)
            deleteOwnImage(existing.imagePath)
        }.fold(
            onSuccess = { CommunityResult.Success(Unit) },
            onFailure = { CommunityResult.Failure("Der Beitrag konnte nicht entfernt werden.") },
        )
    }

    override fun removeCommentForModeration(commentId: String): CommunityResult<Unit> {
        val account = accounts.currentAccount()
        if (account == null || !account.isAdmin) return CommunityResult.Failure("Nur Administratoren dürfen Inhalte entfernen.")
        return runCatching {
            // The delete result is the row count; 0 is reported as a comment that is already gone
            // rather than as an error.
            database.writableDatabase.delete("comments", "id = ?", arrayOf(commentId))
        }.fold(
            onSuccess = { deleted ->
                if (deleted == 1) CommunityResult.Success(Unit)
                else CommunityResult.Failure("Der Kommentar ist nicht mehr vorhanden.")
            },
            onFailure = { CommunityResult.Failure("Der Kommentar konnte nicht entfernt werden.") },
        )
    }

    override fun close() {
        database.close()
    }

    /**
     * Returns the error message or null. Empty text is only allowed with an image, and the length
     * is checked on the already trimmed text.
     */
    private fun validatePost(text: String, hasImage: Boolean): String? = when {
        text.isEmpty() && !hasImage -> "Bitte schreibe einen Text oder wähle ein Foto."
        text.length > 3_000 -> "Beiträge dürfen höchstens 3000 Zeichen enthalten."
        else -> null
    }

    /**
     * Returns the stored JPEG file, or null on any failure: an unreadable URI, more than
     * MAX_IMAGE_BYTES, data that does not decode, or a failed write.
     */
    private fun importImage(uri: Uri): File? {
        val originalBytes = runCatching {
            context.contentResolver.openInputStream(uri)?.use { input ->
                ByteArrayOutputStream().also { output ->
                    val buffer = ByteArray(8_192)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        // The limit is checked before each write, so a source of exactly
                        // 10,485,760 bytes is accepted and one byte more returns null. The
                        // non-local return closes the stream through use.
                        if (output.size() + read > MAX_IMAGE_BYTES) return null
                        output.write(buffer, 0, read)
                    }
                }.toByteArray()
            } ?: return null
        }.getOrElse { return null }

        return try {
            // With inJustDecodeBounds only the dimensions are read and no bitmap is allocated;
            // data that is not an image leaves them at 0 or -1.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(originalBytes, 0, originalBytes.size, bounds)
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
            // Downsample by powers of two until the longer side is at most 1600 px
            var sampleSize = 1
            // For 4000x3000 the loop tests 4000 and then 2000 and stops at sampleSize 4, giving
            // roughly 1000x750.
            while (max(bounds.outWidth, bounds.outHeight) / sampleSize > 1_600) sampleSize *= 2
            val bitmap = BitmapFactory.decodeByteArray(
                originalBytes,
                0,
                originalBytes.size,
                BitmapFactory.Options().apply { inSampleSize = sampleSize },
            ) ?: return null
            // Files in noBackupFilesDir are excluded from automatic backup; deleteOwnImage checks
            // paths against this same directory.
            val directory = File(context.noBackupFilesDir, "community_images")
            if (!directory.exists() && !directory.mkdirs()) return null
            // A random UUID file name keeps imports from overwriting each other.
            val target = File(directory, "${UUID.randomUUID()}.jpg")
            // If compress returns false or the write throws, the partly written file is deleted
            // and null is returned.
            runCatching {
                target.outputStream().use { output ->
                    check(bitmap.compress(Bitmap.CompressFormat.JPEG, 85, output))
                }
                target
            }.getOrElse {
                target.delete()
                null
            }
        } catch (e: Exception) {
            null
        }
    }

    private fun deleteOwnImage(path: String?) {
        if (path == null) return
        // Only delete files that live directly in the app's own image directory
        runCatching {
            // Canonical paths resolve ".." segments and symlinks before the comparison, so a
            // stored path that only appears to point into the directory is left alone. Files in
            // subfolders are also left alone.
            val directory = File(context.noBackupFilesDir, "community_images").canonicalFile
            val file = File(path).canonicalFile
            if (file.parentFile == directory) file.delete()
        }
    }

    /**
     * The author's name and picture path are copied into the row when it is written; updatePost
     * does not change them afterwards.
     */
    private fun ContentValues.putAuthor(author: LocalAccount) {
        put("author_id", author.id)
        put("author_name", author.username)
        put("author_image_path", author.profileImagePath)
    }

    /**
     * Needs the comment_count column, so it only works on rows from the two post queries with the
     * count subquery.
     */
    private fun Cursor.toPost() = CommunityPost(
        id = getString(getColumnIndexOrThrow("id")),
        authorId = getString(getColumnIndexOrThrow("author_id")),
        authorName = getString(getColumnIndexOrThrow("author_name")),
        authorImagePath = getString(getColumnIndexOrThrow("author_image_path")),
        text = getString(getColumnIndexOrThrow("text")),
        imagePath = getString(getColumnIndexOrThrow("image_path")),
        createdAtMillis = getLong(getColumnIndexOrThrow("created_at")),
        editedAtMillis = getColumnIndexOrThrow("edited_at").let { index -> if (isNull(index)) null else getLong(index) },
        commentCount = getInt(getColumnIndexOrThrow("comment_count")),
    )

    private fun Cursor.toComment() = CommunityComment(
        id = getString(getColumnIndexOrThrow("id")),
        postId = getString(getColumnIndexOrThrow("post_id")),
        parentId = getString(getColumnIndexOrThrow("parent_id")),
        authorId = getString(getColumnIndexOrThrow("author_id")),
        authorName = getString(getColumnIndexOrThrow("author_name")),
        authorImagePath = getString(getColumnIndexOrThrow("author_image_path")),
        text = getString(getColumnIndexOrThrow("text")),
        createdAtMillis = getLong(getColumnIndexOrThrow("created_at")),
    )

    private companion object {
        // 10 MiB, which is 10,485,760 bytes, measured on the original bytes before any
        // downsampling.
        const val MAX_IMAGE_BYTES = 10 * 1_024 * 1_024
    }
}
