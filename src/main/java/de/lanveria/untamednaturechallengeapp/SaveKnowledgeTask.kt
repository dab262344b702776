/*
 * Records a completed knowledge task for one animal. It then refreshes the caller's points,
 * completed tasks, task count and badge state from the repository, and shows a short error toast
 * if any step throws.
 */
package de.lanveria.untamednaturechallengeapp

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun saveKnowledgeTask(
    accountRepository: AccountRepository,
    accountId: String,
    animal: AnimalProfile,
    context: Context,
    taskIndex: Int,
    pointCount: MutableIntState,
    completedKnowledgeTasks: MutableState<Set<Int>>,
    knowledgeTaskCount: MutableIntState,
    unlockedBadgeIds: MutableState<Set<String>>
) {
    try {
        // Only the award runs on the IO dispatcher; the reads below run in the caller's context.
        val points = withContext(Dispatchers.IO) {
            awardKnowledge(accountRepository, accountId, animal, taskIndex)
        }
        // If a later read throws, the values already assigned here stay updated.
        pointCount.intValue = points
        completedKnowledgeTasks.value = accountRepository.completedKnowledgeTasks(accountId, animal.id)
        knowledgeTaskCount.intValue = accountRepository.knowledgeTaskCount(accountId)
        unlockedBadgeIds.value = accountRepository.unlockedBadgeIds(accountId)
    } catch (e: Exception) {
        Toast.makeText(context, "Lernaufgabe konnte nicht gespeichert werden.", Toast.LENGTH_SHORT).show()
    }
}
