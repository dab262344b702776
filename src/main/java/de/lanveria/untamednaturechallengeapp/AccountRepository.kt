/*
 * Declares the account operations the app relies on: reading the current and other accounts,
 * registration, sign-in and sign-out, profile edits, avatar import, deletion, and points, badge
 * and knowledge-task bookkeeping keyed by account id. Operations that can be refused return
 * AccountResult, so callers get a message to show instead of an exception.
 */
package de.lanveria.untamednaturechallengeapp

import android.net.Uri
import java.time.YearMonth

interface AccountRepository {
    fun currentAccount(): LocalAccount?

    fun accountsForChat(): List<LocalAccount>

    fun accountById(accountId: String) : LocalAccount?

    fun register(input: RegistrationInput): AccountResult<RegistrationReceipt>

    fun signIn(
        email: String,
        password: String,
    ): AccountResult<LocalAccount>

    fun signOut()

    fun updateProfile(
        accountId: String,
        username: String,
        location: String,
        about: String,
    ): AccountResult<LocalAccount>

    fun importProfileImage(
        accountId: String,
        uri: Uri,
    ): AccountResult<LocalAccount>

    /**
     * Needs only the password because it acts on the signed-in account rather than an id.
     */
    fun deleteAccount(currentPassword: String): AccountResult<Unit>

    fun close()

    fun pointsForAccount(accountId: String): Int

    /**
     * Nullable, so callers must handle a month with no total.
     */
    fun monthlyPointsForAccount(accountId: String, month: YearMonth): Int?

    fun knowledgeTaskCount(accountId: String): Int

    fun awardTaskPoints(
        accountId: String,
        challengeId: String,
        taskIndices: Set<Int>,
    ): Int

    fun unlockedBadgeIds(accountId: String): Set<String>

    fun awardKnowledgeTask(accountId: String, animalId: String, taskIndex: Int): Int

    fun completedKnowledgeTasks(accountId: String, animalId: String): Set<Int>
}
