/*
 * Tests the Api* repositories directly against the server from BackendTest, without any UI. The
 * block, chat and community repositories are built over the same accounts repository and
 * ChallengeBackend, so they act for whichever account accounts has signed in. Results come back as
 * Success or Failure values whose German messages are compared exactly. One test points the
 * backend address property at a second local HTTP server that fails partway, then restores the
 * address.
 */
package de.lanveria.untamednaturechallengeapp

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The Api* repositories over ChallengeBackend, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class ApiRepositoriesTest : BackendTest() {
    private val context get() = RuntimeEnvironment.getApplication()
    private val backend by lazy { ChallengeBackend(context) }
    private val accounts by lazy { ApiAccountRepository(context, backend) }

    /**
     * The cast throws if registration fails, which fails the calling test.
     */
    private fun register(email: String, name: String): LocalAccount =
        (accounts.register(RegistrationInput(email, PASSWORD, name, "", "")) as AccountResult.Success).value.account

    @Test
    fun accountRepositoryRegistersSignsInAndReportsBackendErrors() {
        val ida = register("ida@example.org", "Ida")
        // A new repository over the kept session restores the same account, as after a restart.
        assertEquals(ida, ApiAccountRepository(context, ChallengeBackend(context)).refresh())
        // This email differs from the registered one only in letter case and is still refused as a
        // duplicate.
        assertEquals(
            AccountResult.Failure("Diese E-Mail-Adresse ist bereits registriert."),
            accounts.register(RegistrationInput("IDA@example.org", PASSWORD, "Ida 2", "", "")),
        )
        assertEquals(AccountResult.Failure("E-Mail-Adresse oder Passwort ist falsch."), accounts.signIn("ida@example.org", "falsch"))
        // A refused sign-in leaves the backend without a session.
        assertFalse(backend.isSignedIn)
        // A sign-in whose profile loads but whose achievements fail leaves no one signed in.
        val halfBackend = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // Only login and the profile path get 200 with JSON. Every other path, including
            // achievements, gets 500 with an empty object.
            createContext("/") { exchange ->
                val reply = mapOf("/auth/login" to """{"token":"t"}""", "/me" to """{"id":"9","username":"Ida"}""")[exchange.requestURI.path]
                exchange.sendResponseHeaders(if (reply == null) 500 else 200, 0)
                exchange.responseBody.use { it.write((reply ?: "{}").toByteArray()) }
            }
            start()
        }
        // The same accounts repository now talks to the half-working server, so the address is
        // read again on later requests.
        System.setProperty("untamednature.backendUrl", "http://127.0.0.1:${halfBackend.address.port}/")
        assertTrue(accounts.signIn("ida@example.org", PASSWORD) is AccountResult.Failure)
        // The profile loaded, but the failed achievements request still leaves no current account.
        assertNull(accounts.currentAccount())
        halfBackend.stop(0)
        // Restores the per-test server for the rest of this test.
        System.setProperty("untamednature.backendUrl", server.url)
        // With no session, refresh throws BackendException instead of returning a Failure.
        try {
            accounts.refresh()
            fail("refresh without a session must fail")
        } catch (error: BackendException) {
            assertEquals("Bitte melde dich erneut an.", error.message)
        }
        // After all the failures, a correct sign-in returns the same account that registration
        // produced.
        assertEquals(ida, (accounts.signIn("ida@example.org", PASSWORD) as AccountResult.Success).value)
    }

    @Test
    fun blockRepositoryBlocksInBothDirections() {
        val ben = register("ben@example.org", "Ben")
        accounts.signOut()
        val ida = register("ida@example.org", "Ida")
        val blocks = ApiBlockRepository(accounts, backend)
        // Blocking one's own id is refused.
        assertEquals(SafetyResult.Failure("Dieser Nutzer kann nicht blockiert werden."), blocks.block(ida.id))
        assertEquals(SafetyResult.Success(Unit), blocks.block(ben.id))
        // blockedUserIds lists only the accounts the signed-in user has blocked.
        assertEquals(setOf(ben.id), blocks.blockedUserIds())
        assertTrue(blocks.isInteractionBlocked(ida.id, ben.id))

        accounts.signOut()
        accounts.signIn("ben@example.org", PASSWORD)
        // Seen from the blocked account, its own block list is empty, but the blocker appears as
        // restricted, and interaction is blocked in both directions.
        assertEquals(emptySet<String>(), blocks.blockedUserIds())
        assertEquals(setOf(ida.id), blocks.restrictedUserIds())
        assertTrue(blocks.isInteractionBlocked(ben.id, ida.id))
    }

    @Test
    fun chatRepositorySendsObservesAndDeletes() = runBlocking {
        val chats = ApiChatRepository(accounts, backend, ApiBlockRepository(accounts, backend))
        // Before anyone signs in, even listing people fails.
        assertEquals(ChatResult.Failure("Bitte melde dich an."), chats.people())
        val ida = register("ida@example.org", "Ida")
        // Text made only of spaces counts as empty.
        assertEquals(ChatResult.Failure("Bitte schreibe eine Nachricht."), chats.send(ChatRoom.Group, "   "))
        // The surrounding spaces are trimmed, as the stored text on the check below shows.
        assertEquals(ChatResult.Success(Unit), chats.send(ChatRoom.Group, " Ein Eisvogel am Teich! "))
        // A message deleted while its room is observed leaves that observer's list at the next poll.
        val observed = mutableListOf<List<ChatMessage>>()
        // take(2) ends collection after two polls. The first holds the new message and is deleted
        // right away, so the second should be empty.
        chats.observeMessages(ChatRoom.Group).take(2).collect { result ->
            observed += (result as ChatResult.Success).value
            if (observed.size == 1) assertEquals(ChatResult.Success(Unit), chats.delete(observed[0].single().id))
        }
        assertEquals(listOf(ida.id to "Ein Eisvogel am Teich!"), observed.first().map { it.senderId to it.text })
        assertEquals(emptyList<ChatMessage>(), observed.last())
        // Deleting the same message again fails, because it is already gone.
        assertEquals(ChatResult.Failure("Die Nachricht ist nicht mehr verfügbar."), chats.delete(observed.first().single().id))
        // Collected on IO, the flow runs in the collector itself; stopping after one value must not break it.
        assertEquals(ChatResult.Success(emptyList<ChatMessage>()), withContext(Dispatchers.IO) { chats.observeMessages(ChatRoom.Group).first() })
    }

    @Test
    fun communityRepositoryKeepsReplacesAndRemovesPhotos() {
        val community = ApiCommunityRepository(context, accounts, backend)
        val ida = register("ida@example.org", "Ida")
        // The text has two lines, and the title below shows that only the first line becomes the
        // title.
        assertEquals(CommunityResult.Success(Unit), community.createPost(ida, "Fuchs gesehen\nim Wald", testPhoto(context, 300, 200)))
        val post = community.posts().single()
        assertEquals("Fuchs gesehen", post.title)
        // The post's image was stored as a non-empty local file.
        assertTrue(File(post.imagePath!!).length() > 0)

        // A null photo with removeImage false keeps the remote image.
        assertEquals(CommunityResult.Success(Unit), community.updatePost(post.id, ida.id, "Fuchs am Waldrand", null, removeImage = false))
        assertEquals(post.remoteImageId, community.post(post.id)!!.remoteImageId)
        // Removing the photo while the text is empty would leave the post with nothing, so it is
        // refused.
        assertEquals(
            CommunityResult.Failure("Bitte schreibe einen Text oder wähle ein Foto."),
            community.updatePost(post.id, ida.id, "", null, removeImage = true),
        )
        // With text left, removing the photo is allowed and clears the remote image id.
        assertEquals(CommunityResult.Success(Unit), community.updatePost(post.id, ida.id, "Ohne Foto", null, removeImage = true))
        assertNull(community.post(post.id)!!.remoteImageId)

        // Only the kind of result is checked here, not its message.
        assertTrue(community.addComment(post.id, null, ida, "Schön!") is CommunityResult.Failure)
        assertEquals(CommunityResult.Success(Unit), community.deletePost(post.id, ida.id))
        assertEquals(emptyList<CommunityPost>(), community.posts())
    }
}
