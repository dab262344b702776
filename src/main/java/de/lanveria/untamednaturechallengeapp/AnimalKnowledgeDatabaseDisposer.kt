package de.lanveria.untamednaturechallengeapp

import androidx.compose.runtime.DisposableEffectResult
import kotlinx.coroutines.asExecutor

/**
 * Closes the database when the owning effect leaves composition or restarts. The close takes its
 * turn on the database thread, so a catalogue sync still running there ends its transaction first.
 */
internal class AnimalKnowledgeDatabaseDisposer(private val animalDatabase: AnimalKnowledgeDatabase) : DisposableEffectResult {
    override fun dispose() = knowledgeDatabaseDispatcher.asExecutor().execute { animalDatabase.close() }
}
