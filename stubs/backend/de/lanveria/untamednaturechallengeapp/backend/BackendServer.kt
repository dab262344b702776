// Backend stand-in: the app's real server can't be had here, so this small HTTP server serves every
// request ChallengeBackend sends, from state it keeps in memory. Every reply is computed from what was
// sent to it before; the challenges and the knowledge catalogue are data it starts with.
package de.lanveria.untamednaturechallengeapp.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import de.lanveria.untamednaturechallengeapp.BadgeCatalog
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.TemporalAdjusters
import java.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class BackendServer(port: Int = 0, private val adminEmail: String? = null) {
    private class User(val id: String, val email: String, var password: String, var username: String, var location: String, var bio: String) {
        var avatar: ByteArray? = null
        var avatarVersion = 0
    }

    private class Post(val id: String, val userId: String, var fields: JSONObject, var imageId: String?, val createdAt: Instant)

    private class Message(val id: Long, val room: String, val senderId: String, val body: String, val createdAt: Instant)

    private class Failure(val status: Int, message: String) : Exception(message)

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val berlin = ZoneId.of("Europe/Berlin")
    private val users = linkedMapOf<String, User>()
    private val sessions = mutableMapOf<String, String>()
    private val started = mutableMapOf<String, MutableSet<String>>()
    private val taskPhotos = mutableMapOf<Triple<String, String, String>, ByteArray>()
    /** One point per ticked task ("task:challenge:task") and learning task ("knowledge:animal:index"), with when it was earned. */
    private val points = mutableMapOf<Pair<String, String>, Instant>()
    private val posts = linkedMapOf<String, Post>()
    private val images = mutableMapOf<String, ByteArray>()
    private val messages = mutableListOf<Message>()
    private val blocks = mutableSetOf<Pair<String, String>>()
    private var nextId = 1L
    private val challenges = resource("/challenges.json")
    private val catalog = resource("/knowledge-catalog.json")

    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { exchange -> synchronized(this) { handle(exchange) } }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun resource(name: String) = JSONObject(String(javaClass.getResourceAsStream(name)!!.readBytes()))

    private fun handle(exchange: HttpExchange) {
        val (status, reply) = try {
            200 to route(exchange)
        } catch (failure: Failure) {
            failure.status to JSONObject().put("error", failure.message)
        } catch (error: Exception) {
            400 to JSONObject().put("error", error.message ?: "Ungültige Anfrage.")
        }
        val body = if (reply is ByteArray) reply else reply.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", if (reply is ByteArray) "image/jpeg" else "application/json")
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    private fun route(exchange: HttpExchange): Any {
        val method = exchange.requestMethod
        val path = exchange.requestURI.rawPath.trim('/').split('/').map { URLDecoder.decode(it, "UTF-8") }
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val raw = exchange.requestBody.readBytes()
        val json by lazy { JSONObject(String(raw).ifBlank { "{}" }) }
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val me by lazy { sessions[token]?.let(users::get) ?: throw Failure(401, "Bitte melde dich erneut an.") }
        return when ("$method ${path.joinToString("/")}".replace(Regex("/[^/]+(?=/|$)")) { "/" + if (it.value.drop(1) in fixedSegments) it.value.drop(1) else "*" }) {
            "POST auth/register" -> register(json)
            "POST auth/login" -> login(json)
            "POST auth/logout" -> JSONObject().also { sessions.remove(token) }
            "GET me" -> me.json(full = true)
            "PUT me" -> me.apply {
                username = json.getString("username").trim().ifEmpty { throw Failure(400, "Bitte gib einen Benutzernamen ein.") }
                location = json.optString("location"); bio = json.optString("bio")
            }.json(full = true)
            "PUT me/avatar" -> me.apply { avatar = raw; avatarVersion++ }.json(full = true)
            "GET avatars/*" -> users[path[1]]?.avatar ?: throw Failure(404, "Kein Profilbild vorhanden.")
            "POST me/delete" -> deleteAccount(me, json.getString("password"))
            "GET people" -> JSONObject().put("people", JSONArray(users.values.map { it.json(full = false) }))
            "GET achievements" -> achievements(me)
            "POST knowledge-tasks" -> JSONObject().also {
                points.putIfAbsent(me.id to "knowledge:${json.getString("animal_id")}:${json.getInt("task_index")}", Instant.now())
            }
            "GET challenges" -> challenges
            "GET knowledge" -> catalog
            "GET progress" -> progress(me)
            "POST challenges/*/start" -> JSONObject().also { markStarted(me, challenge(path[1]).getString("id")) }
            "PUT challenges/*/tasks/*" -> tick(me, path[1], path[3], json.getBoolean("completed"))
            // A task photo starts its challenge, as the app shows it once the upload returns.
            "PUT challenges/*/tasks/*/photo" -> JSONObject().also {
                task(path[1], path[3])
                taskPhotos[Triple(me.id, path[1], path[3])] = raw
                markStarted(me, path[1])
            }
            "GET challenges/*/tasks/*/photo" -> taskPhotos[Triple(me.id, path[1], path[3])] ?: throw Failure(404, "Kein Foto vorhanden.")
            "GET leaderboards" -> leaderboards(me)
            "GET community/blocks" -> JSONObject()
                .put("blocked", JSONArray(blocks.filter { it.first == me.id }.map { JSONObject().put("id", it.second) }))
                .put("blockedBy", JSONArray(blocks.filter { it.second == me.id }.map { JSONObject().put("id", it.first) }))
            "POST community/blocks/*" -> JSONObject().also { user(path[2]); blocks += me.id to path[2] }
            "DELETE community/blocks/*" -> JSONObject().also { blocks -= me.id to path[2] }
            "GET community/chat/group", "GET community/chat/direct/*" -> chatMessages(me, path, query["after"]?.toLong() ?: 0)
            "POST community/chat/group", "POST community/chat/direct/*" -> sendMessage(me, path, json.getString("body"))
            "DELETE community/chat/group/*", "DELETE community/chat/direct/*/*" -> deleteMessage(me, path.last().toLong())
            "GET community/posts" -> postList(posts.values.filter { it.fields.optString("status", "published") == "published" })
            "GET community/posts/mine" -> postList(posts.values.filter { it.userId == me.id })
            "POST community/posts" -> savePost(me, null, json)
            "POST community/posts/*" -> savePost(me, posts[path[2]] ?: throw Failure(404, "Der Beitrag ist nicht mehr vorhanden."), json)
            "DELETE community/posts/*" -> deletePost(me, path[2])
            "GET community/images/*" -> images[path[2]] ?: throw Failure(404, "Das Bild ist nicht mehr vorhanden.")
            else -> throw Failure(404, "Unbekannte Anfrage.")
        }
    }

    private fun User.json(full: Boolean) = JSONObject().put("id", id).put("username", username)
        .put("avatar_url", if (avatar == null) JSONObject.NULL else "${url}avatars/$id?v=$avatarVersion")
        .put("role", if (email.equals(adminEmail, ignoreCase = true)) "admin" else "user")
        .also { if (full) it.put("email", email).put("location", location).put("bio", bio) }

    private fun session(user: User) = JSONObject().put("token", UUID.randomUUID().toString().also { sessions[it] = user.id })

    private fun register(json: JSONObject): JSONObject {
        val email = json.getString("email").trim()
        if ('@' !in email) throw Failure(400, "Bitte gib eine gültige E-Mail-Adresse ein.")
        if (users.values.any { it.email.equals(email, ignoreCase = true) }) throw Failure(409, "Diese E-Mail-Adresse ist bereits registriert.")
        val username = json.getString("username").trim()
        if (username.isEmpty()) throw Failure(400, "Bitte gib einen Benutzernamen ein.")
        if (json.getString("password").length < 12) throw Failure(400, "Das Passwort muss mindestens 12 Zeichen lang sein.")
        val user = User((nextId++).toString(), email, json.getString("password"), username, json.optString("location"), json.optString("bio"))
        users[user.id] = user
        return session(user)
    }

    private fun login(json: JSONObject): JSONObject {
        val user = users.values.firstOrNull { it.email.equals(json.getString("email").trim(), ignoreCase = true) }
        if (user == null || user.password != json.getString("password")) throw Failure(401, "E-Mail-Adresse oder Passwort ist falsch.")
        return session(user)
    }

    private fun deleteAccount(me: User, password: String): JSONObject {
        if (password != me.password) throw Failure(403, "Das Passwort ist falsch.")
        users.remove(me.id)
        sessions.values.removeAll { it == me.id }
        points.keys.removeAll { it.first == me.id }
        posts.values.removeAll { it.userId == me.id }
        return JSONObject()
    }

    private fun challenge(id: String): JSONObject {
        val list = challenges.getJSONArray("challenges")
        return (0 until list.length()).map(list::getJSONObject).firstOrNull { it.getString("id") == id }
            ?: throw Failure(404, "Diese Challenge gibt es nicht.")
    }

    private fun task(challengeId: String, taskId: String) = challenge(challengeId).getJSONArray("tasks").let { tasks ->
        (0 until tasks.length()).map(tasks::getJSONObject).firstOrNull { it.getString("id") == taskId }
            ?: throw Failure(404, "Diese Aufgabe gibt es nicht.")
    }

    /** A start, a ticked task and a task photo each start the challenge. */
    private fun markStarted(me: User, challengeId: String) {
        started.getOrPut(me.id) { mutableSetOf() } += challengeId
    }

    private fun user(id: String) = users[id] ?: throw Failure(404, "Dieser Nutzer ist nicht mehr vorhanden.")

    private fun tick(me: User, challengeId: String, taskId: String, completed: Boolean): JSONObject {
        task(challengeId, taskId)
        val key = me.id to "task:$challengeId:$taskId"
        if (completed) {
            points.putIfAbsent(key, Instant.now())
            markStarted(me, challengeId)
        } else {
            points.remove(key)
        }
        return JSONObject()
    }

    private fun earned(userId: String, kind: String) = points.keys.count { it.first == userId && it.second.startsWith(kind) }

    private fun achievements(me: User): JSONObject {
        val monthStart = LocalDate.now(berlin).withDayOfMonth(1).atStartOfDay(berlin).toInstant()
        val tasks = earned(me.id, "task:")
        val knowledge = earned(me.id, "knowledge:")
        val badges = BadgeCatalog.earnedActivityIds(tasks) + BadgeCatalog.earnedKnowledgeIds(knowledge)
        return JSONObject()
            .put("totalPoints", tasks + knowledge)
            .put("monthlyPoints", points.count { it.key.first == me.id && !it.value.isBefore(monthStart) })
            .put("knowledgePoints", knowledge)
            .put("badges", JSONArray(badges.map { JSONObject().put("badge_id", it) }))
            .put("knowledgeTasks", JSONArray(points.keys.filter { it.first == me.id && it.second.startsWith("knowledge:") }.map {
                val (_, animal, index) = it.second.split(':')
                JSONObject().put("animal_id", animal).put("task_index", index.toInt())
            }))
    }

    private fun progress(me: User): JSONObject {
        fun pair(challengeId: String, taskId: String) = JSONObject().put("challenge_id", challengeId).put("task_id", taskId)
        return JSONObject()
            .put("started", JSONArray(started[me.id].orEmpty().toList()))
            .put("tasks", JSONArray(points.keys.filter { it.first == me.id && it.second.startsWith("task:") }.map {
                val (_, challengeId, taskId) = it.second.split(':')
                pair(challengeId, taskId)
            }))
            .put("photos", JSONArray(taskPhotos.keys.filter { it.first == me.id }.map { pair(it.second, it.third) }))
    }

    private fun leaderboards(me: User): JSONObject {
        val today = LocalDate.now(berlin)
        val week = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
        val month = today.withDayOfMonth(1)
        fun instant(date: LocalDate) = date.atStartOfDay(berlin).toInstant()
        fun entries(from: Instant?, until: Instant?, top: Int = Int.MAX_VALUE): JSONArray {
            val counts = points.filter { (from == null || !it.value.isBefore(from)) && (until == null || it.value.isBefore(until)) }
                .keys.groupingBy { it.first }.eachCount()
            return JSONArray(counts.entries.filter { it.key in users }.sortedByDescending { it.value }.take(top).map {
                JSONObject().put("userId", it.key).put("username", users.getValue(it.key).username).put("points", it.value)
            })
        }
        return JSONObject()
            .put("weekly", JSONObject().put("start", week.toString()).put("entries", entries(instant(week), null)))
            .put("monthly", JSONObject().put("start", month.toString()).put("entries", entries(instant(month), null)))
            .put("overall", JSONObject().put("entries", entries(null, null)))
            .put("weeklyWinners", JSONObject().put("entries", entries(instant(week.minusWeeks(1)), instant(week), 3)))
            .put("monthlyWinners", JSONObject().put("entries", entries(instant(month.minusMonths(1)), instant(month), 3)))
            .put("viewerId", me.id)
    }

    private fun blocked(first: String, second: String) = (first to second) in blocks || (second to first) in blocks

    /** Group messages share one room; a direct room is named by both ids, so either side reads it. */
    private fun room(me: User, path: List<String>): String {
        if (path[2] == "group") return "group"
        val other = user(path[3])
        if (other.id == me.id || blocked(me.id, other.id)) throw Failure(403, "Dieser Chat ist nicht verfügbar.")
        return "direct:" + listOf(me.id, other.id).sorted().joinToString("|")
    }

    private fun chatMessages(me: User, path: List<String>, after: Long): JSONObject {
        val room = room(me, path)
        return JSONObject().put("messages", JSONArray(messages.filter { it.room == room && it.id > after && !blocked(me.id, it.senderId) }.map {
            JSONObject().put("id", it.id).put("sender_id", it.senderId).put("body", it.body).put("created_at", it.createdAt.toString())
        }))
    }

    private fun sendMessage(me: User, path: List<String>, body: String): JSONObject {
        if (body.isBlank()) throw Failure(400, "Bitte schreibe eine Nachricht.")
        val message = Message(nextId++, room(me, path), me.id, body.trim(), Instant.now())
        messages += message
        return JSONObject().put("id", message.id)
    }

    private fun deleteMessage(me: User, id: Long): JSONObject {
        val message = messages.firstOrNull { it.id == id } ?: throw Failure(404, "Die Nachricht ist nicht mehr verfügbar.")
        if (message.senderId != me.id && !me.isAdmin()) throw Failure(403, "Du kannst nur eigene Nachrichten löschen.")
        messages -= message
        return JSONObject()
    }

    private fun User.isAdmin() = email.equals(adminEmail, ignoreCase = true)

    private fun postList(list: Collection<Post>) = JSONObject().put("posts", JSONArray(list.reversed().map { post ->
        JSONObject(post.fields.toString()).put("id", post.id).put("user_id", post.userId)
            .put("username", users[post.userId]?.username ?: "Unbekannt").put("created_at", post.createdAt.toString())
            .put("comment_count", 0)
            .put("images", JSONArray(listOfNotNull(post.imageId).map { JSONObject().put("id", it) }))
    }))

    /** A new image replaces the old one; without one the old image stays only when keep_image_ids names it. */
    private fun savePost(me: User, existing: Post?, json: JSONObject): JSONObject {
        if (existing != null && existing.userId != me.id) throw Failure(403, "Du kannst nur eigene Beiträge bearbeiten.")
        val fields = json.getJSONObject("fields")
        val newImage = json.optString("image").takeIf { it.isNotEmpty() }?.let { bytes ->
            (nextId++).toString().also { images[it] = Base64.getDecoder().decode(bytes) }
        }
        val imageId = newImage ?: existing?.imageId?.takeIf { fields.optString("keep_image_ids") == it }
        fields.remove("keep_image_ids")
        if (fields.optString("story").isBlank() && imageId == null) throw Failure(400, "Bitte schreibe einen Text oder wähle ein Foto.")
        val post = existing?.apply { this.fields = fields; this.imageId = imageId }
            ?: Post((nextId++).toString(), me.id, fields, imageId, Instant.now()).also { posts[it.id] = it }
        return JSONObject().put("id", post.id)
    }

    private fun deletePost(me: User, id: String): JSONObject {
        val post = posts[id] ?: throw Failure(404, "Der Beitrag ist nicht mehr vorhanden.")
        if (post.userId != me.id && !me.isAdmin()) throw Failure(403, "Du kannst nur eigene Beiträge löschen.")
        posts.remove(id)
        return JSONObject()
    }

    companion object {
        private val fixedSegments = setOf(
            "auth", "register", "login", "logout", "me", "avatar", "delete", "avatars", "people", "achievements",
            "knowledge-tasks", "challenges", "knowledge", "progress", "start", "tasks", "photo", "leaderboards",
            "community", "blocks", "chat", "group", "direct", "posts", "mine", "images",
        )

        /** Starts the stand-in alone: `[port] [admin e-mail]`; it prints the address to point the app at. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = BackendServer(args.getOrNull(0)?.toInt() ?: 8080, args.getOrNull(1)).start()
            println("Backend stand-in listening on ${server.url}")
        }
    }
}
