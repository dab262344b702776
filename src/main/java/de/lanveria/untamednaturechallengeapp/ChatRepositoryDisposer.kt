/*
 * Closes the chat repository when the owning effect leaves composition or restarts.
 */
package de.lanveria.untamednaturechallengeapp

import androidx.compose.runtime.DisposableEffectResult

internal class ChatRepositoryDisposer(private val chatRepository: ChatRepository) : DisposableEffectResult {
    override fun dispose() = chatRepository.close()
}
