/*
 * Sends the draft as a comment, or as a reply to the selected comment's id, keeping busy set
 * meanwhile.
 */
package de.lanveria.untamednaturechallengeapp

import androidx.compose.runtime.MutableState

internal suspend fun communityPostDetailComment(
    busy: MutableState<Boolean>,
    replyTo: MutableState<CommunityComment?>,
    commentText: MutableState<String>,
    commentError: MutableState<String?>,
    onComment: suspend (String?, String) -> String?
) {
    busy.value = true
    commentError.value = onComment(replyTo.value?.id, commentText.value)
    // Only a null result counts as success; on error the draft and reply target are kept.
    if (commentError.value == null) {
        commentText.value = ""
        replyTo.value = null
    }
    busy.value = false
}
