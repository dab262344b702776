package de.lanveria.untamednaturechallengeapp

/** Hebt die Blockierung für [userId] wieder auf. */
fun unblockUser(blockRepository: BlockRepository, userId: String): SafetyResult<Unit> {
    // Non-suspending like blockUser; the SafetyResult goes back to the caller unchanged.
    return blockRepository.unblock(userId)
}
