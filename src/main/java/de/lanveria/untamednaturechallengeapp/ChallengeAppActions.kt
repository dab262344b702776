package de.lanveria.untamednaturechallengeapp

import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Runs a repository call off the main thread; an exception becomes a Failure with its message, so
 * the screens only ever see AccountResult values.
 */
internal suspend fun <T> executeAccountAction(action: () -> AccountResult<T>): AccountResult<T> =
    withContext(Dispatchers.IO) {
        try {
            action()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            AccountResult.Failure(error.message ?: "Die Aktion ist fehlgeschlagen.")
        }
    }

/** Starts the challenge at the backend; only a confirmed start marks it as started, once. */
internal suspend fun startChallenge(
    challengeBackend: ChallengeBackend,
    context: Context,
    startedChallenges: SnapshotStateList<String>,
    activeAccount: MutableState<LocalAccount?>,
    challengeId: String,
) {
    if (activeAccount.value == null) {
        Toast.makeText(context, "Bitte melde dich an, um eine Challenge zu starten.", Toast.LENGTH_LONG).show()
        return
    }
    try {
        withContext(Dispatchers.IO) { challengeBackend.startChallenge(challengeId) }
        if (challengeId !in startedChallenges) startedChallenges.add(challengeId)
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        Toast.makeText(context, error.message ?: "Die Challenge konnte nicht gestartet werden.", Toast.LENGTH_LONG).show()
    }
}

/**
 * Ticks or unticks one task. The mutex keeps two quick taps from racing, and local state changes
 * only after the backend has confirmed, so an error leaves everything as it was.
 */
internal suspend fun toggleTask(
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
    challengeId: String,
    taskId: String,
) = challengeSyncMutex.withLock {
    val account = activeAccount.value ?: run {
        Toast.makeText(context, "Bitte melde dich an, um Aufgaben abzuhaken.", Toast.LENGTH_LONG).show()
        return@withLock
    }
    val before = completedTasks[challengeId].orEmpty()
    val ticked = if (taskId in before) before - taskId else before + taskId
    val challenge = activeChallenges.value.firstOrNull { it.id == challengeId }
    try {
        val (points, badges) = withContext(Dispatchers.IO) {
            challengeBackend.setTaskCompleted(challengeId, taskId, taskId in ticked)
            val indices = challenge?.tasks.orEmpty().withIndex().filter { it.value.id in ticked }.map { it.index }.toSet()
            accountRepository.awardTaskPoints(account.id, challengeId, indices) to accountRepository.unlockedBadgeIds(account.id)
        }
        completedTasks[challengeId] = ticked
        pointCount.intValue = points
        unlockedBadgeIds.value = badges
        val allTicked = challenge != null && challenge.tasks.all { it.id in ticked }
        if (allTicked && challengeId !in completedChallenges) completedChallenges.add(challengeId)
        if (!allTicked) completedChallenges.remove(challengeId)
        if (ticked.isNotEmpty() && challengeId !in startedChallenges) startedChallenges.add(challengeId)
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        Toast.makeText(context, error.message ?: "Die Aufgabe konnte nicht gespeichert werden.", Toast.LENGTH_LONG).show()
    }
}

/** Keeps the typed location in the UI map and in the preferences that fill the map at start. */
internal fun saveChallengeLocation(
    challengeLocations: SnapshotStateMap<String, String>,
    prefs: SharedPreferences,
    challengeId: String,
    location: String,
) {
    challengeLocations[challengeId] = location
    prefs.edit().putString(challengeId, location).apply()
}
