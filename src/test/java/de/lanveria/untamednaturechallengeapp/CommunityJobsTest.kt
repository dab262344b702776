/*
 * Drives the community screens through AppDriver, each test launching a fresh app on the
 * BackendTest base, and checks posts by the texts the screens show: listing, blocking, creating,
 * editing, deleting and commenting. The last test also reads the stored post and comments outside
 * the UI, through a LocalCommunityRepository built on the Robolectric application context, and
 * calls addComment on it directly.
 */
package de.lanveria.untamednaturechallengeapp

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CommunityJobsTest : BackendTest() {
    @Test
    fun listHidesBlockedAuthorsAndShowsEmptyText() {
        val app = AppDriver.launch()
        app.click("Community")
        app.awaitText("Noch keine Beiträge.")
        assertTrue(app.has("Melde dich an, um Beiträge zu schreiben"))
        app.register("ben@example.org", "Ben")
        app.post("Rehe am Waldrand")
        // Ben signs out first so that Ida registers as a second account, and the post is someone
        // else's from her view.
        app.signOut()
        app.register("ida@example.org", "Ida")
        app.click("Community")
        app.awaitText("Rehe am Waldrand")
        app.click("Sicherheit")
        app.click("BLOCKIEREN")
        app.awaitText("Blockiert")
        app.click("Community")
        app.awaitText("Noch keine Beiträge.")
        assertFalse(app.has("Rehe am Waldrand"))
    }

    @Test
    fun createWithTextOrPhotoAndRefuseAnEmptyPost() {
        val app = AppDriver.launch()
        app.register("ida@example.org", "Ida")
        app.click("Community")
        app.click("NEUER BEITRAG")
        app.click("SPEICHERN")
        app.awaitText("Bitte schreibe einen Text oder wähle ein Foto.")
        app.click("ZURÜCK")
        app.post("Ein Eisvogel am Bach")
        app.click("NEUER BEITRAG")
        app.click("FOTO AUSWÄHLEN")
        app.pickPhoto(640, 480)
        app.awaitText("Neues Foto ausgewählt")
        app.click("SPEICHERN")
        app.awaitText("Foto von Ida")
        assertTrue(app.has("Ein Eisvogel am Bach"))
    }

    @Test
    fun editReplacesAndRemovesThePhoto() {
        val app = AppDriver.launch()
        app.register("ida@example.org", "Ida")
        app.post("Morgennebel")
        app.click("Morgennebel")
        app.click("BEARBEITEN")
        app.click("FOTO AUSWÄHLEN")
        app.pickPhoto(300, 300)
        app.awaitText("Neues Foto ausgewählt")
        app.click("SPEICHERN")
        app.awaitText("Foto von Ida")
        app.click("BEARBEITEN")
        assertTrue(app.has("VORHANDENES FOTO ENTFERNEN"))
        app.click("FOTO AUSWÄHLEN")
        app.pickPhoto(500, 200)
        app.awaitText("Neues Foto ausgewählt")
        app.click("SPEICHERN")
        app.awaitText("Foto von Ida")
        app.click("BEARBEITEN")
        app.click("VORHANDENES FOTO ENTFERNEN")
        app.type("Dein Naturmoment", "Morgennebel ohne Foto")
        app.click("SPEICHERN")
        app.awaitText("Morgennebel ohne Foto")
        assertFalse(app.has("Foto von Ida"))
    }

    @Test
    fun deleteNeedsConfirmation() {
        val app = AppDriver.launch()
        app.register("ida@example.org", "Ida")
        app.post("Zum Löschen")
        app.click("Zum Löschen")
        app.click("LÖSCHEN")
        app.awaitText("Beitrag löschen?")
        app.click("ABBRECHEN")
        // A predicate is awaited here because the dialog's disappearance has no text to wait for.
        app.await { !app.has("Beitrag löschen?") }
        app.click("LÖSCHEN")
        app.awaitText("Der Beitrag wird aus der gemeinsamen Community entfernt.")
        // Two LÖSCHEN texts are on screen here, the post's and the dialog's. index = 1 picks the
        // dialog's.
        app.click("LÖSCHEN", index = 1)
        app.awaitText("Noch keine Beiträge.")
    }

    @Test
    fun commentsTakeRepliesOnlyOnTopLevel() {
        val app = AppDriver.launch()
        app.register("ida@example.org", "Ida")
        app.post("Igel im Garten")
        app.click("Igel im Garten")
        app.type("Kommentar", "Wie schön!")
        app.click("KOMMENTAR SENDEN")
        app.awaitSent("Kommentar", "Wie schön!")
        app.click("ANTWORTEN")
        app.awaitText("Antwort an Ida")
        app.type("Kommentar", "Danke!")
        app.click("KOMMENTAR SENDEN")
        app.awaitSent("Kommentar", "Danke!")
        assertFalse(app.has("Antwort an Ida"))

        // A repository built on the same application context reads back what the UI wrote, without
        // going through the driver.
        val context = RuntimeEnvironment.getApplication()
        val community = LocalCommunityRepository(context, ApiAccountRepository(context, ChallengeBackend(context)))
        val post = community.posts().single()
        // 2 counts the top-level comment and its reply.
        assertEquals(2, post.commentCount)
        // single fails unless exactly one of the comments has a parent, which is the reply.
        val reply = community.comments(post.id).single { it.parentId != null }
        // The account is built by hand with the post author's id and the name Ida. The other
        // arguments are left empty, null or false.
        val ida = LocalAccount(post.authorId, "", "Ida", "", "", null, false)
        // The test expects a Failure equal to this one, message included, so the refusal text must
        // match exactly.
        assertEquals(
            CommunityResult.Failure("Auf diesen Kommentar kann nicht geantwortet werden."),
            community.addComment(post.id, reply.id, ida, "Noch eine Antwort"),
        )
    }
}
