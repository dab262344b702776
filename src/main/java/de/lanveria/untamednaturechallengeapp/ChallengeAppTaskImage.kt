/*
 * Downloads a task photo as bytes, using the given task id and the selected challenge id read from
 * state at call time.
 */
package de.lanveria.untamednaturechallengeapp

import androidx.compose.runtime.MutableState

internal suspend fun loadTaskImage(
    challengeBackend: ChallengeBackend,
    taskId: String,
    selectedChallenge: MutableState<String>
): ByteArray = challengeBackend.downloadTaskPhoto(selectedChallenge.value, taskId)
