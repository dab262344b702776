/*
 * Gathers chat data in one call: the accounts offered for chat, the blocked user ids and the
 * restricted user ids, returned as a Triple in that order.
 */
package de.lanveria.untamednaturechallengeapp

internal suspend fun loadChatData(
    accountRepository: AccountRepository,
    blockRepository: BlockRepository,
): Triple<List<LocalAccount>, Set<String>, Set<String>> =
    Triple(
        accountRepository.accountsForChat(),
        blockRepository.blockedUserIds(),
        blockRepository.restrictedUserIds(),
    )
