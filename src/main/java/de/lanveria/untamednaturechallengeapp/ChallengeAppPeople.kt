package de.lanveria.untamednaturechallengeapp

/**
 * Returns the repository's ChatResult as is, so callers handle Failure themselves.
 */
private suspend fun loadPeople(chatRepository: ChatRepository): ChatResult<List<LocalAccount>> =
    chatRepository.people()
