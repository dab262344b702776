package de.lanveria.untamednaturechallengeapp

import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TourTest : BackendTest() {
    @Test
    fun tourShowsEachSectionsOwnScreenWithItsMarkInViewAndEnds() {
        val app = AppDriver.launch()
        app.register("ida@example.org", "Ida")
        // A portrait and a conversation left open must not hide their sections' steps.
        app.click("Tierwissen")
        app.click("Ein farbenprächtiger Vogel")
        app.awaitText("VÖGEL · TIERPORTRÄT")
        app.click("Chats")
        app.click("GRUPPENCHAT ÖFFNEN")
        app.awaitText("Community-Gruppenchat")
        app.click("Start")
        app.click("RUNDGANG STARTEN")
        app.awaitText("Hier beginnt dein Weg")
        app.click("WEITER")
        app.awaitText("WOCHEN- & MONATSAUFGABEN")
        app.click("RANGLISTEN")
        app.awaitText("Wochenrangliste")
        // Each step's screen, and its mark: a tab, the catalogue's search field or the chat home's title.
        listOf(
            Triple("HEIMISCHE WILDTIERE", "Nach Tierart oder Wissen suchen", false),
            Triple("NATURMOMENTE TEILEN", "Community", true),
            Triple("COMMUNITY & DIREKTNACHRICHTEN", "COMMUNITY & DIREKTNACHRICHTEN", false),
            Triple("MELDEN & BLOCKIEREN", "Sicherheit", true),
            Triple("DEIN KONTO", "Profil", true),
        ).forEach { (screen, mark, tab) ->
            app.click("WEITER")
            app.awaitText(screen)
            app.await { app.inView(mark, tab) }
        }
        app.click("WEITER")
        app.await { !app.has("WEITER") }

        // Started again from the row's far end, the first step scrolls its tab back.
        app.click("Start")
        app.click("RUNDGANG STARTEN")
        app.await { app.inView("Start", true) }
        app.click("WEITER")
        app.click("BEENDEN")
        app.await { !app.has("BEENDEN") }
        assertFalse(app.has("Hier beginnt dein Weg"))
    }
}
