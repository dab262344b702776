/*
 * Drives the challenge screens end to end through AppDriver against the per-test backend server.
 * openBirds opens the bird challenge and waits for its first task, so later steps start on its
 * detail screen. The tests tick tasks, upload and replace task photos, store a location, and
 * compare two accounts on the leaderboards. Many checks repeat after restart, which shows that the
 * state was kept by the backend or by local storage rather than only in the screen.
 */
package de.lanveria.untamednaturechallengeapp

import android.graphics.Color
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalAdjusters
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class ChallengeJobsTest : BackendTest() {
    /**
     * These strings are the challenge title and its first task exactly as the UI shows them.
     */
    private val birds = "Gefiederte Nachbarn"
    private val firstTask = "Fotografiere einen Vogel auf einer Sitzwarte."

    private fun AppDriver.openBirds() {
        click("Challenges")
        click(birds)
        awaitText(firstTask)
    }

    @Test
    fun challengesAreListedAndOpenSignedOutWithSignInHint() {
        val app = AppDriver.launch()
        app.click("Challenges")
        app.awaitText("Spuren im Wald")
        // Each challenge card shows its cadence and duration together.
        assertTrue(app.has("Wöchentlich · 7 Tage"))
        app.openBirds()
        // Signed out, the challenge can be opened but not started.
        assertTrue(app.has("Melde dich an, um diese Challenge zu starten"))
        assertFalse(app.has("CHALLENGE STARTEN"))
        // Animals whose challengeIds name the category "Vögel" are related portraits.
        assertTrue(app.has("Eisvogel  →"))
        // The fox is not linked to the bird category, so it is not listed.
        assertFalse(app.has("Rotfuchs  →"))
    }

    @Test
    fun startedChallengeIsKeptByTheBackend() {
        val app = AppDriver.launch()
        app.register("ida@example.org", "Ida")
        app.openBirds()
        app.click("CHALLENGE STARTEN")
        app.awaitText("Challenge gestartet")
        // After a restart the started state is loaded again.
        app.restart().apply { openBirds() }.awaitText("Challenge gestartet")
    }

    @Test
    fun tickingTasksEarnsPointsBadgesAndCompletion() {
        val app = AppDriver.launch()
        app.register("ida@example.org", "Ida")
        app.openBirds()
        // Task rows begin with ☐ when open and ☑ when done. click falls back to matching a
        // substring, so the prefix plus part of the task is enough.
        app.click("☐  $firstTask")
        app.awaitText("☑  $firstTask")
        app.click("☐  Beobachte einen Vogel")
        app.click("☐  Halte zwei verschiedene")
        // Ticking all three tasks completes the challenge.
        app.awaitText("Challenge abgeschlossen ✓")
        app.click("☑  $firstTask")
        app.awaitText("☐  $firstTask")
        // Unticking one task withdraws the completion.
        assertFalse(app.has("Challenge abgeschlossen ✓"))

        app.click("Profil")
        // Two tasks are still ticked, which gives 2 points, one per task.
        app.awaitText("2 Punkte")
        app.click("ABZEICHEN")
        app.awaitText("Nächstes Abzeichen: 🍃 Auf Entdeckungstour")
        // contains checks for an exact node text, not a substring.
        assertTrue(app.texts().contains("Freigeschaltet"))
        app.restart().apply { openBirds() }.awaitText("☑  Beobachte einen Vogel")
    }

    /** Whether the task's photo shows mostly red rather than green. */
    private fun AppDriver.photoIsRed() = Color.valueOf(colourAt("Foto zur Aufgabe t1")).let { it.red() > it.green() }

    /**
     * The h1200dp qualifier makes the screen taller, so more of the detail screen lies inside the
     * frame that colourAt samples.
     */
    @Test
    @Config(qualifiers = "h1200dp")
    fun taskPhotoIsUploadedReplacedAndShownAgainAfterRestart() {
        val app = AppDriver.launch()
        app.register("ida@example.org", "Ida")
        app.click("Challenges")
        app.click("MEINE FOTOS")
        app.awaitText("Noch keine Fotos gespeichert")
        // The photo starts the challenge that was not started yet.
        app.openBirds()
        app.click("FOTO AUSWÄHLEN")
        // The photo is solid red, so its centre pixel shows whether it is the one displayed.
        app.pickPhoto(640, 480, Color.RED)
        app.awaitText("Foto zur Aufgabe t1")
        // Upload and display happen in the background, so the colour is polled rather than read
        // once.
        app.await { app.photoIsRed() }
        assertTrue(app.has("Challenge gestartet"))
        app.click("FOTO AUSWÄHLEN")
        app.pickPhoto(640, 480, Color.GREEN)
        // Turning green shows that the replacement photo is now displayed.
        app.await { !app.photoIsRed() }
        app.click("Profil")
        app.click("MEINE FOTOS")
        app.awaitText(firstTask)
        // Replacing the photo leaves one entry for the task, not two.
        assertEquals(1, app.texts().count { it == firstTask })

        val restarted = app.restart()
        restarted.openBirds()
        restarted.awaitText("Foto zur Aufgabe t1")
        restarted.await { !restarted.photoIsRed() }
        assertTrue(restarted.has("Challenge gestartet"))
        restarted.click("Profil")
        restarted.click("MEINE FOTOS")
        restarted.awaitText(firstTask)
    }

    @Test
    fun locationIsKeptAcrossRestart() {
        val app = AppDriver.launch()
        app.openBirds()
        // The location is typed while signed out, so it must be kept on the device.
        app.type("Ort oder Koordinaten eingeben", "51.2045, 6.6877")
        app.restart().apply { openBirds() }.awaitText("51.2045, 6.6877")
    }

    @Test
    fun leaderboardsRankTwoAccounts() {
        val app = AppDriver.launch()
        app.register("ida@example.org", "Ida")
        app.openBirds()
        app.click("☐  $firstTask")
        app.click("☐  Beobachte einen Vogel")
        app.awaitText("☑  Beobachte einen Vogel")
        app.click("ZURÜCK")
        app.signOut()
        app.register("ben@example.org", "Ben")
        app.openBirds()
        app.click("☐  $firstTask")
        app.awaitText("☑  $firstTask")
        app.click("ZURÜCK")
        app.click("RANGLISTEN")
        // The second account ticked one task and the first ticked two, so the second is in second
        // place with 1 point.
        app.awaitText("Deine Platzierung: 2. Platz · 1 Punkte")
        // Rank, name and points are separate nodes, so each is matched as its own exact text.
        assertTrue(app.texts().containsAll(listOf("1.", "Ida", "2", "2.", "Ben", "1")))
        // The week runs from this Monday.
        val monday = LocalDate.now(ZoneId.of("Europe/Berlin")).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
        // The week header uses the day.month form of that Monday.
        assertTrue(app.has("Wochenrangliste · ${monday.format(DateTimeFormatter.ofPattern("dd.MM."))}"))
        assertTrue(app.has("Ben: 1 Punkte im gemeinsamen Konto."))
    }
}
