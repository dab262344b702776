/*
 * Wraps every backend call in one HTTP client and parses challenge and animal catalog replies into
 * app objects. Each public ChallengeBackend method builds a path and, where needed, a JSON or raw
 * byte body, then goes through request or download into exchange. exchange adds the stored bearer
 * token, sends the body, and either returns the reply bytes or throws BackendException on a status
 * of 400 or more. register and login store the returned token; signOut and deleteAccount remove
 * it, so isSignedIn and the Authorization header both follow that one stored value.
 */
package de.lanveria.untamednaturechallengeapp

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Base64
import org.json.JSONObject

/**
 * Maps each entry of the challenges array, in reply order, to a ChallengeDefinition; a missing key
 * throws JSONException, so one malformed entry fails the whole list instead of being skipped, and
 * an empty array gives an empty list.
 */
fun parseActiveChallenges(response: JSONObject): List<ChallengeDefinition> {
    val challenges = response.getJSONArray("challenges")
    return (0 until challenges.length()).map { index ->
        val item = challenges.getJSONObject(index)
        val tasksJson = item.getJSONArray("tasks")
        ChallengeDefinition(
            id = item.getString("id"),
            cadence = item.getString("cadence"),
            icon = item.getString("icon"),
            title = item.getString("title"),
            description = item.getString("description"),
            duration = item.getString("duration"),
            category = item.getString("category"),
            templateId = item.getString("templateId"),
            tasks = (0 until tasksJson.length()).map { taskIndex ->
                val task = tasksJson.getJSONObject(taskIndex)
                ChallengeTask(task.getString("id"), task.getString("description"))
            },
        )
    }
}

fun parseKnowledgeCatalog(response: JSONObject): List<AnimalProfile> {
    // Local helper that reads a named string array into a list; a missing array throws, and an
    // empty one gives an empty list.
    fun JSONObject.stringList(name: String): List<String> =
        getJSONArray(name).let { array -> (0 until array.length()).map(array::getString) }

    // habitatTags and challengeIds must both be present as arrays, even if empty, or the whole
    // catalog parse throws.
    val animals = response.getJSONArray("animals")
    return (0 until animals.length()).map { index ->
        val item = animals.getJSONObject(index)
        AnimalProfile(
            id = item.getString("id"),
            name = item.getString("name"),
            scientificName = item.getString("scientificName"),
            group = item.getString("group"),
            icon = item.getString("icon"),
            summary = item.getString("summary"),
            habitat = item.getString("habitat"),
            behavior = item.getString("behavior"),
            photography = item.getString("photography"),
            habitatTags = item.stringList("habitatTags"),
            challengeIds = item.stringList("challengeIds"),
        )
    }
}

/**
 * The app's HTTP JSON client for its backend. The session token is kept in SharedPreferences, so a
 * restart stays signed in. An error reply becomes a BackendException with the server's message.
 */
class ChallengeBackend(context: Context) {
    /**
     * Private preferences file; the only key this class reads or writes is TOKEN_KEY.
     */
    private val prefs = context.getSharedPreferences("challenge_backend", Context.MODE_PRIVATE)

    /**
     * True whenever any token is stored; it does not ask the server whether that token is still
     * valid.
     */
    val isSignedIn: Boolean get() = prefs.getString(TOKEN_KEY, null) != null

    /**
     * storeSession runs only if request returns, so a rejected registration throws
     * BackendException and leaves any earlier token in place; input.about is sent under the key
     * bio.
     */
    fun register(input: RegistrationInput) = storeSession(
        request(
            "POST", "auth/register", JSONObject()
                .put("email", input.email).put("password", input.password).put("username", input.username)
                .put("location", input.location).put("bio", input.about),
        ),
    )

    /**
     * Same flow as register: the reply must carry a token string, or getString throws and nothing
     * is stored.
     */
    fun login(email: String, password: String) =
        storeSession(request("POST", "auth/login", JSONObject().put("email", email).put("password", password)))

    /** Ends the session here even when the server can't be reached, because callers use it in catch blocks. */
    fun signOut() {
        // The logout call must go out before the token is removed, because exchange reads the
        // token from prefs for the Authorization header; it is skipped when no token is stored.
        if (isSignedIn) runCatching { request("POST", "auth/logout") }
        prefs.edit().remove(TOKEN_KEY).apply()
    }

    fun profile(): JSONObject = request("GET", "me")

    fun updateProfile(username: String, location: String, about: String): JSONObject =
        request("PUT", "me", JSONObject().put("username", username).put("location", location).put("bio", about))

    fun uploadAvatar(bytes: ByteArray, mediaType: String): JSONObject = request("PUT", "me/avatar", bytes, mediaType)

    fun deleteAccount(currentPassword: String) {
        // The token is dropped only after the server accepts the deletion; if request throws, the
        // stored session is kept.
        request("POST", "me/delete", JSONObject().put("password", currentPassword))
        prefs.edit().remove(TOKEN_KEY).apply()
    }

    fun people(): JSONObject = request("GET", "people")

    fun achievements(): JSONObject = request("GET", "achievements")

    fun completeKnowledgeTask(animalId: String, taskIndex: Int): JSONObject =
        request("POST", "knowledge-tasks", JSONObject().put("animal_id", animalId).put("task_index", taskIndex))

    fun activeChallenges(): JSONObject = request("GET", "challenges")

    fun knowledgeCatalog(): JSONObject = request("GET", "knowledge")

    /** The account's started challenges, ticked tasks and uploaded task photos. */
    fun challengeProgress(): JSONObject = request("GET", "progress")

    /**
     * path() URL-encodes each id, so a slash or question mark inside an id can't change the route.
     */
    fun startChallenge(challengeId: String): JSONObject = request("POST", "challenges/${path(challengeId)}/start")

    fun setTaskCompleted(challengeId: String, taskId: String, completed: Boolean): JSONObject =
        request("PUT", "challenges/${path(challengeId)}/tasks/${path(taskId)}", JSONObject().put("completed", completed))

    fun uploadTaskPhoto(challengeId: String, taskId: String, fileBytes: ByteArray, mediaType: String): JSONObject =
        request("PUT", "challenges/${path(challengeId)}/tasks/${path(taskId)}/photo", fileBytes, mediaType)

    fun downloadTaskPhoto(challengeId: String, taskId: String): ByteArray =
        download("challenges/${path(challengeId)}/tasks/${path(taskId)}/photo")

    fun leaderboards(): JSONObject = request("GET", "leaderboards")

    fun communityBlocks(): JSONObject = request("GET", "community/blocks")

    fun blockCommunityMember(userId: String): JSONObject = request("POST", "community/blocks/${path(userId)}")

    fun unblockCommunityMember(userId: String): JSONObject = request("DELETE", "community/blocks/${path(userId)}")

    /**
     * afterId goes into the query string as after=, asking the server only for messages after that
     * id.
     */
    fun communityChatMessages(room: ChatRoom, afterId: Long): JSONObject = request("GET", "${roomPath(room)}?after=$afterId")

    fun sendCommunityChatMessage(room: ChatRoom, text: String): JSONObject =
        request("POST", roomPath(room), JSONObject().put("body", text))

    fun deleteCommunityChatMessage(room: ChatRoom, messageId: String): JSONObject =
        request("DELETE", "${roomPath(room)}/${path(messageId)}")

    fun communityPosts(): JSONObject = request("GET", "community/posts")

    fun myCommunityPosts(): JSONObject = request("GET", "community/posts/mine")

    /** A null postId creates a post; the image travels base64-encoded beside the form fields. */
    fun saveCommunityPost(postId: String?, fields: Map<String, String>, image: ByteArray?): JSONObject {
        // The map becomes a nested fields object; with no image, the image key is left out
        // entirely.
        val body = JSONObject().put("fields", JSONObject(fields))
        if (image != null) body.put("image", Base64.getEncoder().encodeToString(image))
        // Creating and editing both use POST, and only the path differs.
        return request("POST", if (postId == null) "community/posts" else "community/posts/${path(postId)}", body)
    }

    fun deleteCommunityPost(postId: String): JSONObject = request("DELETE", "community/posts/${path(postId)}")

    fun downloadCommunityImage(imageId: String, owned: Boolean): ByteArray =
        download("community/images/${path(imageId)}?own=$owned")

    private fun storeSession(reply: JSONObject) {
        // apply() makes the new token visible at once to isSignedIn and exchange, while the write
        // to disk happens in the background.
        prefs.edit().putString(TOKEN_KEY, reply.getString("token")).apply()
    }

    /**
     * The when has no else branch, so the compiler requires these two branches to cover every
     * ChatRoom; Direct rooms put the other account's encoded id in the path.
     */
    private fun roomPath(room: ChatRoom) = when (room) {
        ChatRoom.Group -> "community/chat/group"
        is ChatRoom.Direct -> "community/chat/direct/${path(room.otherAccountId)}"
    }

    /**
     * Form-encodes with UTF-8, so "a/b" becomes "a%2Fb".
     */
    private fun path(segment: String) = URLEncoder.encode(segment, "UTF-8")

    /**
     * With a null body, no request body is sent at all; otherwise the object's text goes out as
     * UTF-8 bytes with application/json.
     */
    private fun request(method: String, path: String, body: JSONObject? = null): JSONObject =
        request(method, path, body?.toString()?.toByteArray(), "application/json")

    /**
     * The reply must be a single JSON object; an empty or non-object reply throws JSONException.
     */
    private fun request(method: String, path: String, body: ByteArray?, mediaType: String): JSONObject =
        exchange(method, path, body, mediaType).let { JSONObject(String(it)) }

    /**
     * Used for photo and image downloads: it sends no body and no Content-Type and returns the
     * bytes unparsed.
     */
    private fun download(path: String): ByteArray = exchange("GET", path, null, null)

    private fun exchange(method: String, path: String, body: ByteArray?, mediaType: String?): ByteArray {
        // Each call opens a fresh connection, and the finally block disconnects it whether the
        // call returns or throws.
        val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            // A timeout surfaces as a SocketTimeoutException (an IOException), not as
            // BackendException, so callers see both kinds of error.
            connection.connectTimeout = 10_000
            connection.readTimeout = 20_000
            // The token is read on every call, so a login or sign-out applies to the very next
            // request; with no token, the header is left out.
            prefs.getString(TOKEN_KEY, null)?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            if (body != null) {
                // doOutput must be set before the stream is opened, and closing the stream after
                // writing finishes the body before responseCode is read.
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", mediaType)
                connection.outputStream.use { it.write(body) }
            }
            val status = connection.responseCode
            if (status >= 400) {
                // errorStream can be null, so a reply with no error body becomes empty text.
                val text = connection.errorStream?.use { String(it.readBytes()) }.orEmpty()
                // Uses the server's error string when the body is JSON with that field; otherwise
                // falls back to a generic message with the status, so 503 gives a message ending
                // "(503)."
                val message = runCatching { JSONObject(text).getString("error") }.getOrNull()
                throw BackendException(message ?: "Der Server ist gerade nicht erreichbar ($status).")
            }
            // Any status below 400 counts as success, and the whole body is buffered in memory.
            return connection.inputStream.use { it.readBytes() }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * baseUrl is a getter, so the system property is read again on every request, and changing it
     * takes effect without creating a new ChallengeBackend.
     */
    companion object {
        private const val TOKEN_KEY = "session_token"

        /** One setting, so tests and the start point the app at a local server. */
        val baseUrl: String get() = System.getProperty("untamednature.backendUrl", "https://api.wild-trail.example/")
    }
}
