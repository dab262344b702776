package de.lanveria.untamednaturechallengeapp

import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TourTest : BackendTest() {
    @Test
    fun tourOpensEachSectionInTurnAndEnds() {
        val app = AppDriver.launch()
        app.click("RUNDGANG STARTEN")
        app.awaitText("Hier beginnt dein Weg")
        listOf(
            "WOCHEN- & MONATSAUFGABEN", "HEIMISCHE WILDTIERE", "NATURMOMENTE TEILEN",
            "COMMUNITY & DIREKTNACHRICHTEN", "MELDEN & BLOCKIEREN", "DEIN KONTO",
        ).forEach { screen ->
            app.click("WEITER")
            app.awaitText(screen)
        }
        app.click("WEITER")
        app.await { !app.has("WEITER") }

        app.click("Start")
        app.click("RUNDGANG STARTEN")
        app.click("WEITER")
        app.click("BEENDEN")
        app.await { !app.has("BEENDEN") }
        assertFalse(app.has("Hier beginnt dein Weg"))
    }
}
