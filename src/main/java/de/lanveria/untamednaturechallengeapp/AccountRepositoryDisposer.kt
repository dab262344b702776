/*
 * Closes the account repository when the owning effect leaves composition or restarts.
 */
package de.lanveria.untamednaturechallengeapp

import androidx.compose.runtime.DisposableEffectResult

internal class AccountRepositoryDisposer(private val accountRepository: AccountRepository) : DisposableEffectResult {
    override fun dispose() = accountRepository.close()
}
