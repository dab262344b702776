/*
 * Contract for blocking users: id sets, block and unblock returning SafetyResult, a pairwise
 * interaction check, and close.
 */
package de.lanveria.untamednaturechallengeapp

interface BlockRepository {
    fun blockedUserIds(): Set<String>
    fun restrictedUserIds(): Set<String>
    fun block(userId: String): SafetyResult<Unit>
    fun unblock(userId: String): SafetyResult<Unit>
    fun isInteractionBlocked(firstId: String, secondId: String): Boolean
    fun close()
}
