package de.lanveria.untamednaturechallengeapp

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest : BackendTest() {
    @Test
    fun startShowsHomeScreen() {
        val app = AppDriver.launch()
        app.awaitText("Natur entdecken. Aufgaben meistern.")
        assertTrue(app.has("UN Challenge"))
        assertTrue(app.has("Copyright & Nutzung"))
    }
}
