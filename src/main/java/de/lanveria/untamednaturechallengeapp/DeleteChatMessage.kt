/*
 * Deletes one chat message by delegating to the given ChatRepository.
 */
package de.lanveria.untamednaturechallengeapp

/** Löscht die Nachricht [messageId]. */
suspend fun deleteChatMessage(repository: ChatRepository, messageId: String): ChatResult<Unit> {
    return repository.delete(messageId)
}
