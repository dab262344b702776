/*
 * Refreshes the local account by casting the repository to ApiAccountRepository and calling its
 * refresh.
 */
package de.lanveria.untamednaturechallengeapp

internal suspend fun refreshAccount(accountRepository: AccountRepository): LocalAccount =
    (accountRepository as ApiAccountRepository).refresh()
