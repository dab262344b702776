/*
 * Closes the community repository when the owning effect leaves composition or restarts.
 */
package de.lanveria.untamednaturechallengeapp

import androidx.compose.runtime.DisposableEffectResult

internal class CommunityRepositoryDisposer(private val communityRepository: CommunityRepository) : DisposableEffectResult {
    override fun dispose() = communityRepository.close()
}
