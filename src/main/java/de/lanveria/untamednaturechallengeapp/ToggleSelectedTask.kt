/*
 * Toggles one task of the challenge currently selected in the UI. It reads that selection and
 * passes it, with the task id, mutex, backend, account and the Compose state for completion,
 * points and badges, straight on to toggleTask.
 */
package de.lanveria.untamednaturechallengeapp

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.sync.Mutex

internal suspend fun toggleSelectedTask(
    taskId: String,
    selectedChallenge: MutableState<String>,
    challengeSyncMutex: Mutex,
    challengeBackend: ChallengeBackend,
    context: Context,
    completedChallenges: SnapshotStateList<String>,
    completedTasks: SnapshotStateMap<String, Set<String>>,
    startedChallenges: SnapshotStateList<String>,
    accountRepository: AccountRepository,
    activeAccount: MutableState<LocalAccount?>,
    activeChallenges: MutableState<List<ChallengeDefinition>>,
    pointCount: MutableIntState,
    unlockedBadgeIds: MutableState<Set<String>>,
) {
    // The selection is read once before the call, so this toggle stays on that challenge even if
    // the selection changes while toggleTask suspends.
    val challengeId = selectedChallenge.value
    toggleTask(
        challengeSyncMutex = challengeSyncMutex,
        challengeBackend = challengeBackend,
        context = context,
        completedChallenges = completedChallenges,
        completedTasks = completedTasks,
        startedChallenges = startedChallenges,
        accountRepository = accountRepository,
        activeAccount = activeAccount,
        activeChallenges = activeChallenges,
        pointCount = pointCount,
        unlockedBadgeIds = unlockedBadgeIds,
        challengeId = challengeId,
        taskId = taskId,
    )
}
