/*
 * Awards a knowledge task for an animal to an account, passing only the animal's id and returning
 * the repository's Int result.
 */
package de.lanveria.untamednaturechallengeapp

internal suspend fun awardKnowledge(
    accountRepository: AccountRepository,
    accountId: String,
    animal: AnimalProfile,
    taskIndex: Int,
): Int = accountRepository.awardKnowledgeTask(accountId, animal.id, taskIndex)
