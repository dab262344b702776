/*
 * Holds the current account's block lists in two directions, fetched from the backend. `blocked`
 * holds users this account blocked, and `blockedBy` holds users who blocked it. Every caller
 * forces a reload, so the fields hold only the latest snapshot. `block` and `unblock` change the
 * server state first and then reload. `isInteractionBlocked` treats a missing account or a failed
 * load as blocked.
 */
package de.lanveria.untamednaturechallengeapp

import org.json.JSONObject

/**
 * Liest die Blockliste serverseitig und behält sie für die aktuelle Sitzung lokal vor. Beide
 * Richtungen blockieren jede Interaktion.
 */
class ApiBlockRepository(
    private val accounts: AccountRepository,
    private val backend: ChallengeBackend
) : BlockRepository {

    @Volatile
    private var loaded = false
    @Volatile
    private var loadedForAccount: String? = null
    @Volatile
    private var blocked: Set<String> = emptySet()
    @Volatile
    private var blockedBy: Set<String> = emptySet()

    /**
     * Backend errors propagate from here, unlike in `isInteractionBlocked`.
     */
    override fun blockedUserIds(): Set<String> {
        refresh(force = true)
        return blocked
    }

    override fun restrictedUserIds(): Set<String> {
        refresh(force = true)
        return blocked + blockedBy
    }

    /**
     * With current "a" and blocked {"b"}: (a,b) and (b,a) are true, while (b,c) is false because
     * neither id is the current user.
     */
    override fun isInteractionBlocked(firstId: String, secondId: String): Boolean {
        val current = accounts.currentAccount()?.id ?: return true
        return try {
            refresh(force = true)
            val restricted = blocked + blockedBy
            (firstId == current && secondId in restricted) || (secondId == current && firstId in restricted)
        } catch (_: Exception) {
            true
        }
    }

    override fun block(userId: String): SafetyResult<Unit> {
        val current = accounts.currentAccount() ?: return SafetyResult.Failure("Bitte melde dich erneut an.")
        // Blocking oneself is refused before any backend call.
        if (current.id == userId) return SafetyResult.Failure("Dieser Nutzer kann nicht blockiert werden.")
        return try {
            backend.blockCommunityMember(userId)
            refresh(force = true)
            SafetyResult.Success(Unit)
        } catch (error: Exception) {
            SafetyResult.Failure(error.message ?: "Der Nutzer konnte nicht blockiert werden.")
        }
    }

    override fun unblock(userId: String): SafetyResult<Unit> {
        if (accounts.currentAccount() == null) return SafetyResult.Failure("Bitte melde dich erneut an.")
        return try {
            backend.unblockCommunityMember(userId)
            refresh(force = true)
            SafetyResult.Success(Unit)
        } catch (error: Exception) {
            SafetyResult.Failure(error.message ?: "Die Blockierung konnte nicht aufgehoben werden.")
        }
    }

    override fun close() = Unit

    /**
     * Signing out clears both sets without a request. The early return applies only to unforced
     * calls for the same account, and every call in this class passes `force = true`.
     */
    private fun refresh(force: Boolean = false) {
        val current = accounts.currentAccount()?.id
        if (current == null) {
            blocked = emptySet()
            blockedBy = emptySet()
            loaded = true
            loadedForAccount = null
            return
        }
        if (loaded && loadedForAccount == current && !force) return
        val payload = backend.communityBlocks()
        blocked = payload.parseIds("blocked")
        blockedBy = payload.parseIds("blockedBy")
        loaded = true
        loadedForAccount = current
    }

    /**
     * Entries that are not objects, or whose id is missing or blank, are skipped. A missing array
     * yields an empty set.
     */
    private fun JSONObject.parseIds(field: String): Set<String> =
        optJSONArray(field)
            ?.let { array ->
                (0 until array.length()).mapNotNull { index ->
                    array.optJSONObject(index)?.optString("id")?.takeIf(String::isNotBlank)
                }
            }.orEmpty()
            .toSet()
}
