/*
 * Drives chat, blocking, reporting and moderation through AppDriver with two or three accounts on
 * the per-test backend server. idaWithMessagesFromBen sets up the common starting state. A second
 * account posts to the group and writes a direct message, then the first account signs in again.
 * send waits until the input field is empty and the text appears, so the next step sees the
 * message on screen. The moderation test then registers ADMIN_EMAIL, which BackendTest gave the
 * server as its admin address, to reach the admin-only screen.
 */
package de.lanveria.untamednaturechallengeapp

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatSafetyJobsTest : BackendTest() {
    private fun AppDriver.openGroup() {
        click("Chats")
        click("GRUPPENCHAT ÖFFNEN")
        awaitText("Community-Gruppenchat")
    }

    /**
     * awaitSent waits until the field is cleared and the text is shown, which confirms the send
     * finished.
     */
    private fun AppDriver.send(text: String) {
        type("Nachricht", text)
        click("NACHRICHT SENDEN")
        awaitSent("Nachricht", text)
    }

    /** Ida and Ben exist; Ben has written to the group and to Ida; Ida is signed in again. */
    private fun idaWithMessagesFromBen(): AppDriver {
        val app = AppDriver.launch()
        app.register("ida@example.org", "Ida")
        app.signOut()
        app.register("ben@example.org", "Ben")
        app.openGroup()
        app.send("Hallo Gruppe")
        app.click("ZUR CHATÜBERSICHT")
        // CHAT ÖFFNEN opens the direct chat with the only other account.
        app.click("CHAT ÖFFNEN")
        app.awaitText("PRIVATER 1:1-CHAT")
        app.send("Hallo Ida")
        app.click("ZUR CHATÜBERSICHT")
        app.signOut()
        app.signIn("ida@example.org")
        app.awaitText("PROFIL BEARBEITEN")
        return app
    }

    @Test
    fun chatHomeAsksToSignInThenOffersRooms() {
        val app = AppDriver.launch()
        app.click("Chats")
        app.awaitText("Mit deinem Untamed-Nature-Konto anmelden")
        app.click("ANMELDEN")
        // ANMELDEN leads to the sign-in screen, which explains what signing in does.
        app.awaitText("Mit deiner Anmeldung werden Challenge-Aufgaben")
        app.register("ida@example.org", "Ida")
        app.click("Chats")
        app.awaitText("GRUPPENCHAT ÖFFNEN")
        // With only one account, the chat home asks for a second user instead of offering a direct
        // chat.
        app.awaitText("Sobald sich ein zweiter Nutzer")
    }

    @Test
    fun groupAndDirectMessagesArriveFromTheOtherAccount() {
        val app = idaWithMessagesFromBen()
        app.openGroup()
        app.awaitText("Hallo Gruppe")
        app.click("ZUR CHATÜBERSICHT")
        app.click("CHAT ÖFFNEN")
        app.awaitText("Hallo Ida")
        assertTrue(app.has("Ben"))
    }

    @Test
    fun emptyMessageIsRefusedAndOwnMessageDeleted() {
        val app = AppDriver.launch()
        app.register("ida@example.org", "Ida")
        app.openGroup()
        app.type("Nachricht", "   ")
        app.click("NACHRICHT SENDEN")
        // Text made only of spaces is refused as empty.
        app.awaitText("Bitte schreibe eine Nachricht.")
        app.send("Gleich wieder weg")
        app.click("LÖSCHEN")
        app.awaitText("Nachricht löschen?")
        // The confirmation button's text differs in case from the message's LÖSCHEN button. click
        // matches exact text first, so this hits the dialog button.
        app.click("Löschen")
        app.await { !app.has("Gleich wieder weg") }
        // With its only message gone, the room shows its empty text.
        app.awaitText("Dieser Chat ist bereit.")
    }

    @Test
    fun blockHidesMessagesAndDirectChatUntilUnblocked() {
        val app = idaWithMessagesFromBen()
        app.click("Sicherheit")
        app.click("BLOCKIEREN")
        app.awaitText("ENTBLOCKIEREN")
        app.openGroup()
        app.awaitText("Dieser Chat ist bereit.")
        // The blocked user's group message is hidden.
        assertFalse(app.has("Hallo Gruppe"))
        app.click("ZUR CHATÜBERSICHT")
        app.awaitText("Sobald sich ein zweiter Nutzer")
        // The exact button text is absent, so no direct chat is offered.
        assertFalse(app.texts().contains("CHAT ÖFFNEN"))

        app.click("Sicherheit")
        app.click("ENTBLOCKIEREN")
        // has would also match inside "ENTBLOCKIEREN", so the exact text is checked instead.
        app.await { "BLOCKIEREN" in app.texts() }
        app.click("Chats")
        app.await { "CHAT ÖFFNEN" in app.texts() }
        app.click("CHAT ÖFFNEN")
        app.awaitText("Hallo Ida")
    }

    @Test
    fun reportsOfEveryKindAreTakenOnceWithAReason() {
        val app = idaWithMessagesFromBen()
        app.click("Sicherheit")
        app.click("NUTZER MELDEN")
        app.awaitText("Nutzer melden")
        // " x " is three characters but is refused, so the reason is trimmed before its length is
        // checked.
        app.type("Begründung", " x ")
        app.click("MELDUNG SENDEN")
        app.awaitText("Bitte gib einen Grund mit 3 bis 1000 Zeichen ein.")
        app.type("Begründung", "Beleidigende Nachrichten")
        app.click("MELDUNG SENDEN")
        // After a report, the safety entry shows the combined report-and-block action.
        app.awaitText("MELDEN & BLOCKIEREN")
        app.click("NUTZER MELDEN")
        app.type("Begründung", "Noch einmal")
        app.click("MELDUNG SENDEN")
        // The same user cannot be reported twice.
        app.awaitText("Du hast diesen Inhalt bereits gemeldet.")

        app.openGroup()
        app.awaitText("Hallo Gruppe")
        app.click("MELDEN")
        app.awaitText("Chatnachricht melden")
        app.type("Begründung", "Werbung im Chat")
        app.click("MELDUNG SENDEN")
        // A report returns to where it came from.
        app.awaitText("Community-Gruppenchat")

        app.signOut()
        app.signIn("ben@example.org")
        app.awaitText("PROFIL BEARBEITEN")
        app.post("Seltsamer Beitrag")
        app.click("Seltsamer Beitrag")
        app.type("Kommentar", "Seltsamer Kommentar")
        app.click("KOMMENTAR SENDEN")
        app.awaitSent("Kommentar", "Seltsamer Kommentar")
        app.click("ZURÜCK")
        app.signOut()
        app.signIn("ida@example.org")
        app.awaitText("PROFIL BEARBEITEN")
        app.click("Community")
        app.click("Seltsamer Beitrag")
        // The post's report button is the first MELDEN on this screen.
        app.click("MELDEN")
        app.awaitText("Beitrag melden")
        app.type("Begründung", "Falsche Angaben")
        app.click("MELDUNG SENDEN")
        app.awaitText("Seltsamer Kommentar")
        // The second MELDEN belongs to the comment.
        app.click("MELDEN", index = 1)
        app.awaitText("Kommentar melden")
        app.type("Begründung", "Unhöflich")
        app.click("MELDUNG SENDEN")
        // After the report the post view is shown again with its comment.
        app.awaitText("Seltsamer Kommentar")
    }

    @Test
    fun moderationClosesReportsAndRemovesContentForAdminsOnly() {
        val app = idaWithMessagesFromBen()
        app.click("MODERATION")
        // An ordinary account is turned away from moderation.
        app.awaitText("Dieser Bereich ist nur für Administratoren.")
        app.click("ZURÜCK")
        app.click("Sicherheit")
        app.click("NUTZER MELDEN")
        app.type("Begründung", "Spam-Konto")
        app.click("MELDUNG SENDEN")
        app.awaitText("MELDEN & BLOCKIEREN")
        app.openGroup()
        app.awaitText("Hallo Gruppe")
        app.click("MELDEN")
        app.type("Begründung", "Werbung im Chat")
        app.click("MELDUNG SENDEN")
        app.awaitText("Community-Gruppenchat")
        app.click("ZUR CHATÜBERSICHT")
        app.signOut()

        app.register(ADMIN_EMAIL, "Admin")
        app.awaitText("Administrator")
        app.click("MODERATION")
        app.awaitText("Grund: Spam-Konto")
        // Index 1 closes the second open report. The check below shows that this one is the report
        // against the user.
        app.click("MELDUNG ABSCHLIESSEN", index = 1)
        app.await { !app.has("Grund: Spam-Konto") }
        // The chat-message report is left, and removing its content deletes the message.
        app.click("INHALT ENTFERNEN")
        app.awaitText("Inhalt entfernen?")
        app.click("ENTFERNEN")
        app.awaitText("Keine offenen Meldungen vorhanden.")
        app.click("ZURÜCK")
        app.openGroup()
        app.awaitText("Dieser Chat ist bereit.")
        // The removed message no longer shows in the group chat.
        assertFalse(app.has("Hallo Gruppe"))
    }
}
