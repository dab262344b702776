/*
 * Fetches the people list from the chat repository and returns its ChatResult unchanged.
 */
package de.lanveria.untamednaturechallengeapp

internal suspend fun loadPeople(chatRepository: ChatRepository): ChatResult<List<LocalAccount>> =
    chatRepository.people()
