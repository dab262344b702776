/*
 * Closes the moderation repository when the owning effect leaves composition or restarts.
 */
package de.lanveria.untamednaturechallengeapp

import androidx.compose.runtime.DisposableEffectResult

internal class ModerationRepositoryDisposer(private val moderationRepository: ModerationRepository) : DisposableEffectResult {
    override fun dispose() = moderationRepository.close()
}
