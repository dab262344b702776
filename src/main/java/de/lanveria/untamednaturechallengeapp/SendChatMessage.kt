package de.lanveria.untamednaturechallengeapp

/** Sendet eine Nachricht über das übergebene Repository. */
suspend fun sendChatMessage(repository: ChatRepository, room: ChatRoom, message: String): ChatResult<Unit> {
    // Returns the repository's ChatResult unchanged; there is no retry here.
    return repository.send(room, message)
}
