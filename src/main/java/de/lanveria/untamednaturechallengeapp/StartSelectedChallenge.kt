/*
 * Starts the currently selected challenge by reading its id from shared state and passing it to
 * startChallenge with the other arguments.
 */
package de.lanveria.untamednaturechallengeapp

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

/** Startet die aktuell gewählte Challenge beim Backend. */
suspend fun startSelectedChallenge(
    selectedChallenge: MutableState<String>,
    challengeBackend: ChallengeBackend,
    context: Context,
    startedChallenges: SnapshotStateList<String>,
    activeAccount: MutableState<LocalAccount?>
) {
    // The selection is read once, when this call runs.
    startChallenge(challengeBackend, context, startedChallenges, activeAccount, selectedChallenge.value)
}
