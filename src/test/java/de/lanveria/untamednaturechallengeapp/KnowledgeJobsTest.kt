/*
 * Covers the animal-knowledge section in two parts. KnowledgeJobsTest drives the catalogue through
 * AppDriver: search and filters, favourites across a restart, links between portraits and
 * challenges, and learning tasks. AnimalKnowledgeDatabaseTest checks AnimalKnowledgeDatabase
 * directly on the Robolectric application: its twelve stored animals, and a favourite that must
 * outlive syncCatalog. The UI count of 12 portraits and the database's 12 rows describe the same
 * catalogue.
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
class KnowledgeJobsTest : BackendTest() {
    /**
     * The Eisvogel card is found by this summary. The same text is also the right answer clicked
     * in the learning-task test.
     */
    private val eisvogelSummary = "Ein farbenprächtiger Vogel, der seine Beute vom Ansitz aus im Wasser erspäht."

    /**
     * Leaves the caller on the open Eisvogel portrait, having waited for its header.
     */
    private fun AppDriver.openEisvogel() {
        click("Tierwissen")
        click(eisvogelSummary)
        awaitText("VÖGEL · TIERPORTRÄT")
    }

    @Test
    fun searchAndFiltersNarrowTheCatalogue() {
        val app = AppDriver.launch()
        app.click("Tierwissen")
        app.awaitText("12 TIERPORTRÄTS")
        app.type("Nach Tierart oder Wissen suchen", "vulpes")
        app.awaitText("1 TIERPORTRÄTS")
        assertTrue(app.has("Rotfuchs"))
        // The search is cleared so that the following counts come from the filters alone.
        app.type("Nach Tierart oder Wissen suchen", "")
        app.click("Insekten")
        app.awaitText("2 TIERPORTRÄTS")
        app.click("Vögel")
        app.click("Wiese")
        app.awaitText("1 TIERPORTRÄTS")
        assertTrue(app.has("Graureiher"))
        app.click("★ Nur Favoriten")
        app.awaitText("0 TIERPORTRÄTS")
        assertTrue(app.has("Für diese Filter gibt es noch keine passenden Tierporträts."))
    }

    @Test
    fun favouriteIsKeptAcrossRestartAndCatalogueSync() {
        val app = AppDriver.launch()
        app.click("Tierwissen")
        // The backend's catalogue replaces the stored one; its icons show once it has arrived.
        app.awaitText("🐦")
        app.type("Nach Tierart oder Wissen suchen", "Eisvogel")
        // The button's label turns to "Favorit entfernen" once the favourite is set, which is what
        // the next line waits for.
        app.click("Favorit merken")
        app.awaitText("Favorit entfernen")
        // The restarted driver is used from here on. The favourite must still show with the "Nur
        // Favoriten" filter.
        val restarted = app.restart()
        restarted.click("Tierwissen")
        restarted.click("★ Nur Favoriten")
        restarted.awaitText("1 TIERPORTRÄTS")
        assertTrue(restarted.has("Eisvogel"))
    }

    @Test
    fun portraitOpensItsChallengeAndComesBack() {
        val app = AppDriver.launch()
        app.openEisvogel()
        // The two spaces before the arrow are part of the link labels and must match exactly.
        assertTrue(app.has("Leben am Wasser  →"))
        assertFalse(app.has("Spuren im Wald  →"))
        app.click("Gefiederte Nachbarn  →")
        app.awaitText("Fotografiere einen Vogel auf einer Sitzwarte.")
        app.click("ZURÜCK")
        app.awaitText("VÖGEL · TIERPORTRÄT")
        assertTrue(app.has("Alcedo atthis"))
        // A challenge's related portrait opens the portrait as well.
        app.click("Challenges")
        app.click("Spuren im Wald")
        app.click("Rotfuchs  →")
        app.awaitText("Vulpes vulpes")
    }

    @Test
    fun learningTasksCountARightAnswerOnce() {
        val app = AppDriver.launch()
        app.openEisvogel()
        app.awaitText("Melde dich an, um diese Lernaufgabe abzuschließen.")
        app.register("ida@example.org", "Ida")
        // The portrait stays open in its section while the account changes.
        app.click("Tierwissen")
        // Answers are clicked by animal summaries, and this one is not the Eisvogel's, so it is a
        // wrong answer.
        app.click("Eine große Libelle, die an Gewässern und in Gärten patrouilliert.")
        app.awaitText("Noch nicht richtig.")
        app.click(eisvogelSummary)
        app.awaitText("Erfolgreich abgeschlossen ✓ · 1 Punkt")
        assertFalse(app.has("Noch nicht richtig."))
        app.click("Profil")
        app.awaitText("1 Punkte")
        app.click("ABZEICHEN")
        app.awaitText("Nächstes Abzeichen")
        val restarted = app.restart()
        restarted.openEisvogel()
        // The same task shown done again after the restart must not add a second point, as the
        // next Profil check confirms.
        restarted.awaitText("Erfolgreich abgeschlossen ✓ · 1 Punkt")
        restarted.click("Profil")
        restarted.awaitText("1 Punkte")
    }
}

@RunWith(RobolectricTestRunner::class)
class AnimalKnowledgeDatabaseTest {
    private val database = AnimalKnowledgeDatabase(RuntimeEnvironment.getApplication())

    @Test
    fun storedAnimalsHaveIdsNamesAndSplitLists() {
        val animals = database.getAllAnimals().associateBy { it.id }
        assertEquals(12, animals.size)
        assertEquals("Reh", animals.getValue("reh").name)
        assertEquals("Aeshna cyanea", animals.getValue("mosaikjungfer").scientificName)
        assertEquals(listOf("Wald", "Wiese", "Siedlung"), animals.getValue("rotfuchs").habitatTags)
        assertEquals(listOf("Eisvogel", "Vögel", "Lebensräume"), animals.getValue("eisvogel").challengeIds)
    }

    @Test
    fun favouriteMarksOneAnimalAndSurvivesSync() {
        assertTrue(database.setFavorite("eisvogel", true))
        assertEquals(listOf("eisvogel"), database.getAllAnimals().filter { it.isFavorite }.map { it.id })
        val eisvogel = database.getAllAnimals().first { it.id == "eisvogel" }
        database.syncCatalog(listOf(eisvogel.copy(summary = "Neu erzählt.", isFavorite = false)))
        val synced = database.getAllAnimals().first { it.id == "eisvogel" }
        assertEquals("Neu erzählt.", synced.summary)
        assertTrue(synced.isFavorite)
    }
}
