/*
 * Uploads a photo's bytes for one challenge task, always labelled as JPEG, and returns the
 * backend's JSON reply.
 */
package de.lanveria.untamednaturechallengeapp

import org.json.JSONObject

internal fun uploadTaskPhotoJpeg(
    challengeBackend: ChallengeBackend,
    challengeId: String,
    taskId: String,
    bytes: ByteArray,
): JSONObject = challengeBackend.uploadTaskPhoto(
    challengeId = challengeId,
    taskId = taskId,
    fileBytes = bytes,
    mediaType = "image/jpeg",
)
