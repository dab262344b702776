package de.lanveria.untamednaturechallengeapp

/** Blockiert den Nutzer mit der ID [userId]. */
fun blockUser(blockRepository: BlockRepository, userId: String): SafetyResult<Unit> {
    // Not suspending, so the repository call runs on the caller's thread.
    return blockRepository.block(userId)
}
