/*
 * Closes the block repository when the owning effect leaves composition or restarts.
 */
package de.lanveria.untamednaturechallengeapp

import androidx.compose.runtime.DisposableEffectResult

internal class BlockRepositoryDisposer(private val blockRepository: BlockRepository) : DisposableEffectResult {
    override fun dispose() = blockRepository.close()
}
