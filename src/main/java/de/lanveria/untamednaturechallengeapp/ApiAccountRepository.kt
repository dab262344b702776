/*
 * Keeps a local copy of the signed-in user's profile and progress, fetched from the backend, so
 * the UI's synchronous reads can be answered from memory. `refresh` loads the profile first and
 * then `refreshProgress` loads points, badges and knowledge tasks. Each per-account read compares
 * the requested id with the cached account and returns 0, empty or null for any other id. Write
 * operations call the backend first and then reload the affected state. `signOut` and
 * `deleteAccount` reset every cached field.
 */
package de.lanveria.untamednaturechallengeapp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

import java.io.ByteArrayOutputStream
import java.time.YearMonth
import java.time.ZoneId

import kotlin.math.max

import org.json.JSONObject

/**
 * AccountRepository-Adapter für das Backend. Dieser Adapter spiegelt den letzten bekannten
 * Benutzer plus dessen Punkte/Badges für die synchronen Leseabfragen der UI.
 */
class ApiAccountRepository(
    private val context: Context,
    private val backend: ChallengeBackend
) : AccountRepository {

    /**
     * Null while signed out. Every per-account method checks its id, so this field decides which
     * ids get real data.
     */
    private var account: LocalAccount? = null
    private var totalPoints = 0
    private var monthlyPoints = 0
    private var knowledgePoints = 0
    private var badgeIds: Set<String> = emptySet()
    private var knowledgeTasks: Set<Pair<String, Int>> = emptySet()
    private var people: List<LocalAccount> = emptyList()

    /**
     * The profile is loaded before progress, so the account is set even if the progress request
     * then throws. Exceptions propagate, and `signIn` and `register` turn them into failures.
     */
    fun refresh(): LocalAccount {
        account = backend.profile().toAccount()
        refreshProgress()
        return requireNotNull(account)
    }

    /**
     * Replaces all progress fields with the server's values. Number fields that are missing become
     * 0 through `optInt`, and missing arrays become empty sets. Fields are assigned in order, so
     * an exception while parsing badges leaves the counters already updated.
     */
    fun refreshProgress() {
        val achievements = backend.achievements()
        totalPoints = achievements.optInt("totalPoints")
        monthlyPoints = achievements.optInt("monthlyPoints")
        knowledgePoints = achievements.optInt("knowledgePoints")
        val badges = achievements.optJSONArray("badges")
        badgeIds = if (badges == null) emptySet() else (0 until badges.length()).map { badges.getJSONObject(it).getString("badge_id") }.toSet()
        val tasks = achievements.optJSONArray("knowledgeTasks")
        // Each entry becomes an (animal_id, task_index) pair. Duplicate pairs collapse in the set.
        knowledgeTasks = if (tasks == null) emptySet() else (0 until tasks.length()).map {
            val item = tasks.getJSONObject(it)
            item.getString("animal_id") to item.getInt("task_index")
        }.toSet()
    }

    override fun currentAccount(): LocalAccount? = account

    override fun pointsForAccount(accountId: String) = if (account?.id == accountId) totalPoints else 0

    /**
     * Only the current month in Europe/Berlin time has a known value. Asking for any other month,
     * or for another account, returns null rather than 0.
     */
    override fun monthlyPointsForAccount(accountId: String, month: YearMonth): Int? =
        if (account?.id == accountId && month == YearMonth.now(ZoneId.of("Europe/Berlin"))) monthlyPoints else null

    override fun unlockedBadgeIds(accountId: String) = if (account?.id == accountId) badgeIds else emptySet()

    /**
     * Reloads progress and returns the server's new total. `require` throws
     * IllegalArgumentException if the id is not the cached account's.
     */
    override fun awardTaskPoints(accountId: String, challengeId: String, taskIndices: Set<Int>): Int {
        require(account?.id == accountId)
        refreshProgress()
        return totalPoints
    }

    /**
     * Reports the backend's `knowledgePoints` value as the task count.
     */
    override fun knowledgeTaskCount(accountId: String) =
        if (account?.id == accountId) knowledgePoints else 0

    /**
     * Keeps the pairs for this animal and returns only their task indices. For example, with pairs
     * (fox,0), (fox,2) and (owl,1), asking for "fox" gives {0, 2}.
     */
    override fun completedKnowledgeTasks(accountId: String, animalId: String) =
        if (account?.id == accountId) knowledgeTasks.filter { it.first == animalId }.map { it.second }.toSet() else emptySet()

    /**
     * The completion is sent before the refresh, so the returned total already includes this task.
     */
    override fun awardKnowledgeTask(accountId: String, animalId: String, taskIndex: Int): Int {
        require(account?.id == accountId)
        backend.completeKnowledgeTask(animalId, taskIndex)
        refreshProgress()
        return totalPoints
    }

    /**
     * Caches the list for `accountById`. If the array is missing, it returns empty and leaves the
     * previous cache unchanged.
     */
    override fun accountsForChat(): List<LocalAccount> {
        val users = backend.people().optJSONArray("people") ?: return emptyList()
        return (0 until users.length()).map { users.getJSONObject(it).toAccount() }.also { people = it }
    }

    /**
     * Searches the last chat list and then the own account. The first match wins.
     */
    override fun accountById(accountId: String): LocalAccount? =
        (people + listOfNotNull(account)).find { it.id == accountId }

    override fun register(input: RegistrationInput): AccountResult<RegistrationReceipt> = try {
        backend.register(input)
        AccountResult.Success(RegistrationReceipt(refresh()))
    } catch (error: Exception) {
        // Any failure, including one in refresh, ends the backend session and clears the account.
        signOut()
        AccountResult.Failure(error.message ?: "Registrierung fehlgeschlagen.")
    }

    /**
     * Any failure, including one during refresh, signs out so no half-loaded session remains.
     */
    override fun signIn(email: String, password: String): AccountResult<LocalAccount> = try {
        backend.login(email, password)
        AccountResult.Success(refresh())
    } catch (error: Exception) {
        signOut()
        AccountResult.Failure(error.message ?: "Anmeldung fehlgeschlagen.")
    }

    /**
     * A failed `require` lands in the catch with the message "Failed requirement.", so the German
     * fallback is not shown in that case. On failure the cached account is unchanged.
     */
    override fun updateProfile(accountId: String, username: String, location: String, about: String): AccountResult<LocalAccount> = try {
        require(account?.id == accountId)
        account = backend.updateProfile(username, location, about).toAccount()
        AccountResult.Success(requireNotNull(account))
    } catch (error: Exception) {
        AccountResult.Failure(error.message ?: "Profil konnte nicht gespeichert werden.")
    }

    override fun importProfileImage(accountId: String, uri: Uri): AccountResult<LocalAccount> = try {
        require(account?.id == accountId)
        // The first pass reads only the dimensions and does not allocate pixels.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        val boundsInput = context.contentResolver.openInputStream(uri)
            ?: throw BackendException("Das Bild konnte nicht gelesen werden.")
        boundsInput.use { BitmapFactory.decodeStream(it, null, bounds) }
        // Zero or negative dimensions mean the stream could not be decoded as an image.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw BackendException("Das Bild konnte nicht gelesen werden.")
        // Downsample by powers of two until the longer side is at most 2048 px
        var sample = 1
        // Integer division is used. For 5000×3000: 5000/1 and 5000/2=2500 both exceed 2048, and
        // 5000/4=1250 does not, so the sample is 4.
        while (max(bounds.outWidth, bounds.outHeight) / sample > 2048) sample *= 2
        val bitmap = context.contentResolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
        } ?: throw BackendException("Das Bild konnte nicht gelesen werden.")
        // The image is recompressed as JPEG at quality 85. The bitmap is recycled before the
        // result is checked, so it is freed in both outcomes.
        val bytes = ByteArrayOutputStream().also { out ->
            val stable = bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out)
            bitmap.recycle()
            if (!stable) throw BackendException("Das Bild konnte nicht verarbeitet werden.")
        }.toByteArray()
        // The 20 MiB limit applies to the compressed bytes, not to the source file.
        if (bytes.size > 20 * 1024 * 1024) throw BackendException("Das Bild darf höchstens 20 MB groß sein.")
        backend.uploadAvatar(bytes, "image/jpeg")
        // Reloads the profile to pick up the new avatar_url.
        account = backend.profile().toAccount()
        AccountResult.Success(requireNotNull(account))
    } catch (error: Exception) {
        AccountResult.Failure(error.message ?: "Profilbild konnte nicht gespeichert werden.")
    }

    override fun deleteAccount(currentPassword: String): AccountResult<Unit> = try {
        backend.deleteAccount(currentPassword)
        // Clears the same fields as `signOut` but does not call `backend.signOut`.
        account = null; people = emptyList(); totalPoints = 0; monthlyPoints = 0; knowledgePoints = 0
        badgeIds = emptySet(); knowledgeTasks = emptySet()
        AccountResult.Success(Unit)
    } catch (error: Exception) {
        AccountResult.Failure(error.message ?: "Konto konnte nicht gelöscht werden.")
    }

    override fun signOut() {
        // The backend is signed out before local state is cleared. If that call throws, the cache
        // stays as it was.
        backend.signOut()
        account = null; people = emptyList(); totalPoints = 0; monthlyPoints = 0; knowledgePoints = 0
        badgeIds = emptySet(); knowledgeTasks = emptySet()
    }

    override fun close() = Unit

    /**
     * `id` and `username` are required, and `getString` throws if either is missing. Otherwise bio
     * maps to `about`, a null or blank avatar_url becomes null, and only the exact role "admin"
     * sets `isAdmin`.
     */
    private fun JSONObject.toAccount() = LocalAccount(
        id = getString("id"),
        email = optString("email"),
        username = getString("username"),
        location = optString("location"),
        about = optString("bio"),
        profileImagePath = if (isNull("avatar_url")) null else optString("avatar_url").takeIf { it.isNotBlank() },
        isAdmin = optString("role") == "admin"
    )
}
