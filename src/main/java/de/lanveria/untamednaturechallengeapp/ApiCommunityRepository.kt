/*
 * Implements CommunityRepository on top of ChallengeBackend. Reads come back as JSON and are
 * parsed into CommunityPost objects, and each post's first image is downloaded once into the app
 * cache. Writes send a map of string fields plus optional optimized image bytes. Every write first
 * checks the signed-in account (the author, or an admin for moderation) and turns exceptions into
 * CommunityResult.Failure, using the exception message or a German fallback. updatePost loads the
 * existing post through post() so that its location, status and sensitivity fields are sent back
 * unchanged.
 */
package de.lanveria.untamednaturechallengeapp

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

class ApiCommunityRepository(
    private val context: Context,
    private val accounts: AccountRepository,
    private val backend: ChallengeBackend
) : CommunityRepository {
    /**
     * The public feed: ownOnly = false drops any item whose status is not "published" and requests
     * images with owned = false.
     */
    override fun posts(): List<CommunityPost> = parsePosts(backend.communityPosts().optJSONArray("posts"), ownOnly = false)

    // Unpublished posts only appear in the signed-in user's own list.
    override fun post(postId: String): CommunityPost? =
        posts().firstOrNull { it.id == postId }
            ?: if (accounts.currentAccount() == null) null
            else parsePosts(backend.myCommunityPosts().optJSONArray("posts"), ownOnly = true).firstOrNull { it.id == postId }

    /**
     * Comments have no backend here, so lookups are always empty, which matches addComment always
     * failing.
     */
    override fun comment(commentId: String): CommunityComment? = null
    override fun comments(postId: String): List<CommunityComment> = emptyList()

    override fun createPost(author: LocalAccount, text: String, imageUri: Uri?): CommunityResult<Unit> {
        // Fails both when no one is signed in and when a different account is signed in.
        if (accounts.currentAccount()?.id != author.id) return CommunityResult.Failure("Bitte melde dich erneut an.")
        val normalized = text.trim()
        // Text is trimmed first, so text made only of whitespace counts as empty, and a photo
        // alone is enough.
        if (normalized.isEmpty() && imageUri == null) return CommunityResult.Failure("Bitte schreibe einen Text oder wähle ein Foto.")
        // The limit applies after trimming, e.g. 3000 characters plus surrounding spaces still
        // pass.
        if (normalized.length > 3000) return CommunityResult.Failure("Beiträge dürfen höchstens 3000 Zeichen enthalten.")
        return try {
            // A null post ID with existing = null sends a new post with default fields. readImage
            // runs inside the try, so a photo over the size limit comes back as a Failure carrying
            // the require message.
            backend.saveCommunityPost(null, baseFields(normalized, deriveTitle(normalized), null), imageUri?.let { readImage(it) })
            CommunityResult.Success(Unit)
        } catch (e: Exception) {
            CommunityResult.Failure(e.message ?: "Der Beitrag konnte nicht gespeichert werden.")
        }
    }

    override fun updatePost(postId: String, authorId: String, text: String, imageUri: Uri?, removeImage: Boolean): CommunityResult<Unit> {
        if (accounts.currentAccount()?.id != authorId) return CommunityResult.Failure("Bitte melde dich erneut an.")
        // post() also searches the user's own list, so unpublished posts can be edited too.
        val existing = post(postId) ?: return CommunityResult.Failure("Der Beitrag ist nicht mehr vorhanden.")
        if (existing.authorId != authorId) return CommunityResult.Failure("Du kannst nur eigene Beiträge bearbeiten.")
        val normalized = text.trim()
        // Empty text is only allowed if an image will remain: either a new one is given, or the
        // existing remote image is present and not being removed.
        if (normalized.isEmpty() && imageUri == null && (removeImage || existing.remoteImageId == null)) return CommunityResult.Failure("Bitte schreibe einen Text oder wähle ein Foto.")
        if (normalized.length > 3000) return CommunityResult.Failure("Beiträge dürfen höchstens 3000 Zeichen enthalten.")
        return try {
            // Keeps the stored title and derives one from the new text only if the stored title is
            // blank.
            val fields = baseFields(normalized, existing.title.ifBlank { deriveTitle(normalized) }, existing)
            // keep_image_ids is sent only when no replacement image is uploaded and removal was
            // not asked for; in every other case the field is left out.
            if (imageUri == null && !removeImage) existing.remoteImageId?.let { fields["keep_image_ids"] = it }
            backend.saveCommunityPost(postId, fields, imageUri?.let { readImage(it) })
            CommunityResult.Success(Unit)
        } catch (e: Exception) {
            CommunityResult.Failure(e.message ?: "Der Beitrag konnte nicht aktualisiert werden.")
        }
    }

    /**
     * Compares only the signed-in account with authorId; the post itself is not loaded before the
     * delete call.
     */
    override fun deletePost(postId: String, authorId: String): CommunityResult<Unit> {
        if (accounts.currentAccount()?.id != authorId) return CommunityResult.Failure("Bitte melde dich erneut an.")
        return try {
            backend.deleteCommunityPost(postId)
            CommunityResult.Success(Unit)
        } catch (e: Exception) {
            CommunityResult.Failure(e.message ?: "Der Beitrag konnte nicht gelöscht werden.")
        }
    }

    override fun addComment(postId: String, parentId: String?, author: LocalAccount, text: String): CommunityResult<Unit> =
        CommunityResult.Failure("Kommentare für Community-Beiträge sind über die Website noch nicht verfügbar.")

    override fun removePostForModeration(postId: String): CommunityResult<Unit> {
        // isAdmin != true rejects both a missing account and a non-admin.
        if (accounts.currentAccount()?.isAdmin != true) return CommunityResult.Failure("Nur Administratoren dürfen Inhalte entfernen.")
        return try {
            backend.deleteCommunityPost(postId)
            CommunityResult.Success(Unit)
        } catch (e: Exception) {
            CommunityResult.Failure(e.message ?: "Der Beitrag konnte nicht entfernt werden.")
        }
    }

    override fun removeCommentForModeration(commentId: String): CommunityResult<Unit> =
        CommunityResult.Failure("Der Kommentar ist nicht mehr vorhanden.")

    /**
     * Shared by create and update. With existing = null every field takes its default: private
     * location, empty coordinates, published, not sensitive. Titles are cut to 120 characters and
     * blank ones become "Naturmoment". location_consent is "true" only when the visibility is
     * "map".
     */
    private fun baseFields(text: String, title: String, existing: CommunityPost?): MutableMap<String, String> =
        mutableMapOf(
            "title" to title.take(120).ifBlank { "Naturmoment" },
            "story" to text,
            "region" to (existing?.region ?: ""),
            "place" to (existing?.place ?: ""),
            "location_visibility" to (existing?.locationVisibility ?: "private"),
            "latitude" to (existing?.latitude?.toString() ?: ""),
            "longitude" to (existing?.longitude?.toString() ?: ""),
            "status" to (existing?.status ?: "published"),
            "sensitive_species" to (existing?.sensitiveSpecies?.toString() ?: "false"),
            "location_consent" to if (existing?.locationVisibility == "map") "true" else "false"
        )

    /**
     * Takes the first line of the text, e.g. "Fuchs gesehen\nAm Waldrand" gives "Fuchs gesehen";
     * empty text gives "Naturmoment".
     */
    private fun deriveTitle(text: String): String = text.lineSequence().firstOrNull().orEmpty().trim().take(120).ifBlank { "Naturmoment" }
    private fun readImage(uri: Uri): ByteArray = ChallengePhotoOptimizer.optimize(context, uri).also {
        // The check applies to the optimized bytes, not the original file; more than 12 MiB
        // (12,582,912 bytes) throws IllegalArgumentException.
        require(it.size <= 12 * 1024 * 1024) { "Das Foto darf höchstens 12 MB groß sein." }
    }

    /**
     * Skips entries that are not objects and entries without a user_id. ownOnly keeps posts of any
     * status and marks image downloads as owned.
     */
    private fun parsePosts(items: JSONArray?, ownOnly: Boolean): List<CommunityPost> {
        if (items == null) return emptyList()
        return buildList {
            for (index in 0 until items.length()) {
                val item = items.optJSONObject(index) ?: continue
                // continue works inside ifBlank because the lambda is inlined; a missing or blank
                // user_id skips the item.
                val authorId = item.optString("user_id").ifBlank { continue }
                val status = item.optString("status", "published")
                if (!ownOnly && status != "published") continue
                val images = item.optJSONArray("images")
                // Only the first image is used. Its ID becomes remoteImageId, which updatePost
                // sends back to keep that image.
                val imageId = images?.optJSONObject(0)?.optString("id")?.takeIf(String::isNotBlank)
                // cacheImage can return null, leaving imagePath null while remoteImageId is still
                // set.
                val imagePath = imageId?.let { cacheImage(item.optString("id"), it, ownOnly) }
                // A missing or unparseable created_at falls back to the current time instead of
                // dropping the post. isNull is true for an absent key and for JSON null, so
                // coordinates become null rather than NaN from optDouble.
                add(CommunityPost(
                    id = item.optString("id"),
                    authorId = authorId,
                    authorName = item.optString("username", "Unbekannt"),
                    authorImagePath = null,
                    text = item.optString("story"),
                    imagePath = imagePath,
                    createdAtMillis = runCatching { Instant.parse(item.optString("created_at")).toEpochMilli() }.getOrDefault(System.currentTimeMillis()),
                    editedAtMillis = null,
                    commentCount = item.optInt("comment_count"),
                    remoteImageId = imageId,
                    title = item.optString("title"),
                    status = status,
                    region = item.optString("region"),
                    place = item.optString("place"),
                    locationVisibility = item.optString("location_visibility", "private"),
                    latitude = if (item.isNull("latitude")) null else item.optDouble("latitude"),
                    longitude = if (item.isNull("longitude")) null else item.optDouble("longitude"),
                    sensitiveSpecies = item.optBoolean("sensitive_species")
                ))
            }
        }
    }

    /**
     * The file name combines post and image ID, so an image already on disk is reused without
     * downloading it again. Any I/O or backend error returns null.
     */
    private fun cacheImage(postId: String, imageId: String, owned: Boolean): String? = try {
        val directory = File(context.cacheDir, "community-posts")
        if (!directory.exists() && !directory.mkdirs()) return null
        val file = File(directory, "${postId}_$imageId.webp")
        if (!file.isFile) {
            val bytes = backend.downloadCommunityImage(imageId, owned)
            FileOutputStream(file).use { it.write(bytes) }
        }
        file.absolutePath
    } catch (e: Exception) {
        null
    }

    override fun close() = Unit
}
