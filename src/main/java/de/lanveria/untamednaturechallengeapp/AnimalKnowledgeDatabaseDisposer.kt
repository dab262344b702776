package de.lanveria.untamednaturechallengeapp

import androidx.compose.runtime.DisposableEffectResult

/**
 * Closes the database when the owning effect leaves composition or restarts.
 */
internal class AnimalKnowledgeDatabaseDisposer(private val animalDatabase: AnimalKnowledgeDatabase) : DisposableEffectResult {
    override fun dispose() = animalDatabase.close()
}
