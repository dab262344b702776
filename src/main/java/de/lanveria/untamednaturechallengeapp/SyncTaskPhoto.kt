/*
 * Optimizes a picked task photo, uploads it for one challenge task and then records it in shared
 * Compose state: the photo key list, the key-to-URI map and the started challenges. That state
 * changes only after the upload returns, so a failing step leaves it untouched and shows a toast
 * instead.
 */
package de.lanveria.untamednaturechallengeapp

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun syncTaskPhoto(
    challengeId: String,
    taskId: String,
    remoteTaskPhotoKeys: SnapshotStateList<String>,
    remoteTaskPhotoUris: SnapshotStateMap<String, String>,
    uri: Uri,
    startedChallenges: SnapshotStateList<String>,
    context: Context,
    challengeBackend: ChallengeBackend,
) {
    try {
        // Optimizing and uploading both run on the IO dispatcher, and the caller's own context
        // resumes for the state updates and toasts.
        val optimizedPhoto = withContext(Dispatchers.IO) { optimizePhotoBytes(context, uri) }
        withContext(Dispatchers.IO) {
            uploadTaskPhotoJpeg(
                challengeBackend = challengeBackend,
                challengeId = challengeId,
                taskId = taskId,
                bytes = optimizedPhoto,
            )
        }
        // The key joins both ids, so challenge "c1" with task "t2" gives "c1:t2".
        val photoKey = "$challengeId:$taskId"
        // A replaced photo keeps its one entry in the list.
        if (photoKey !in remoteTaskPhotoKeys) remoteTaskPhotoKeys.add(photoKey)
        remoteTaskPhotoUris[photoKey] = uri.toString()
        if (challengeId !in startedChallenges) {
            startedChallenges.add(challengeId)
        }
        Toast.makeText(context, "Foto gespeichert und mit der Website synchronisiert.", Toast.LENGTH_SHORT).show()
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        Toast.makeText(context, error.message ?: "Foto konnte nicht synchronisiert werden.", Toast.LENGTH_LONG).show()
    }
}
