/*
 * Shows the community feed as a list, a post detail with one level of replies, and an editor for
 * new and edited posts. CommunitySection holds the editor target, the picked photo and a reload
 * counter. Whenever the selected post id, the counter or the account changes, it fetches a
 * CommunityLoad on Dispatchers.IO. A when block picks one screen: the editor comes first, then the
 * detail view, then the list. Child screens call suspend callbacks that return a failure message
 * or null, and lock their buttons with a busy flag while a call runs. The done helper increments
 * the reload counter after each mutation, so fresh data follows every write.
 */
package de.lanveria.untamednaturechallengeapp

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Uses the device's default time zone, so the epoch-millisecond timestamps of posts and comments
 * are shown in local time, with German formatting.
 */
private val postTimeFormat = DateTimeFormatter.ofPattern("dd.MM.yyyy · HH:mm", Locale.GERMANY).withZone(ZoneId.systemDefault())

/** The app's text-field colours, shared by the community and challenge screens. */
internal val textFieldColors
    /**
     * A composable getter, so the colour set is built anew at each read rather than stored.
     */
    @Composable get() = OutlinedTextFieldDefaults.colors(
        focusedTextColor = warmWhite, unfocusedTextColor = warmWhite,
        focusedBorderColor = copper, unfocusedBorderColor = borderColor,
        focusedLabelColor = copper, unfocusedLabelColor = secondaryText, cursorColor = copper,
    )

@Composable
internal fun CommunitySection(
    account: LocalAccount?,
    selectedCommunityPostId: MutableState<String>,
    communityRepository: CommunityRepository,
    blockRepository: BlockRepository,
    onSignIn: () -> Unit,
    onReport: (ReportTarget) -> Unit,
) {
    // Null: no editor; "": a new post; otherwise the id of the post being edited.
    var editorPostId by remember { mutableStateOf<String?>(null) }
    // The picked photo is kept until the editor closes, a new post is started, or a save succeeds.
    var pickedImage by remember { mutableStateOf<Uri?>(null) }
    var reload by remember { mutableIntStateOf(0) }
    // Starts empty, so the list shows its empty hint until the first load returns.
    var load by remember { mutableStateOf(CommunityLoad(emptyList(), null, emptyList(), emptySet())) }
    // Cancelling the picker delivers null, which leaves any earlier pick in place.
    val photoLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) pickedImage = uri
    }
    LaunchedEffect(selectedCommunityPostId.value, reload, account?.id) {
        // The MutableState itself is passed, not its current value.
        load = withContext(Dispatchers.IO) { loadCommunity(communityRepository, blockRepository, selectedCommunityPostId) }
    }
    // Increments reload on success and failure alike, then hands back the failure message, or
    // null.
    val done: (CommunityResult<Unit>) -> String? = { result ->
        reload++
        (result as? CommunityResult.Failure)?.message
    }
    val editorId = editorPostId
    val post = load.post
    when {
        // The editor needs both a target and an account; without an account this branch is skipped
        // even though editorPostId stays set.
        editorId != null && account != null -> CommunityEditorScreen(
            post = load.posts.firstOrNull { it.id == editorId },
            pickedImage = pickedImage,
            onPickPhoto = { photoLauncher.launch("image/*") },
            onBack = { editorPostId = null; pickedImage = null },
        ) { text, removeImage ->
            val image = pickedImage
            // pickedImage is read at save time, so a photo picked while the editor was open is
            // included.
            val result = withContext(Dispatchers.IO) {
                // An empty id creates a post as the account; any other id updates that post under
                // the account's id, with the remove-image flag.
                if (editorId.isEmpty()) communityRepository.createPost(account, text, image)
                else communityRepository.updatePost(editorId, account.id, text, image, removeImage)
            }
            // Success returns to the post (or the list, for a new one).
            if (result is CommunityResult.Success) { editorPostId = null; pickedImage = null }
            done(result)
        }
        // Needs both a non-blank selection and a loaded post; while the load is still running, or
        // if it returns no post, the list is shown instead.
        selectedCommunityPostId.value.isNotBlank() && post != null -> CommunityPostDetailScreen(
            post = post,
            comments = load.comments.filter { it.authorId !in load.restrictedIds },
            account = account,
            onBack = { selectedCommunityPostId.value = "" },
            onEdit = { editorPostId = post.id },
            onDelete = {
                val result = withContext(Dispatchers.IO) { communityRepository.deletePost(post.id, account?.id.orEmpty()) }
                if (result is CommunityResult.Success) selectedCommunityPostId.value = ""
                done(result)
            },
            onReport = onReport,
            onComment = { parentId, text ->
                if (account == null) "Bitte melde dich an."
                else done(withContext(Dispatchers.IO) { communityRepository.addComment(post.id, parentId, account, text) })
            },
        )
        else -> {
            ScreenTitle("Community", "NATURMOMENTE TEILEN")
            Spacer(Modifier.height(14.dp))
            // An empty editor id opens the editor for a new post, and any earlier photo pick is
            // cleared.
            if (account != null) ActionText("NEUER BEITRAG", { editorPostId = ""; pickedImage = null })
            else InfoCard {
                Text("Melde dich an, um Beiträge zu schreiben und zu kommentieren.", color = secondaryText, fontSize = 12.sp)
                Spacer(Modifier.height(10.dp))
                ActionText("ANMELDEN", onSignIn)
            }
            Spacer(Modifier.height(14.dp))
            // Posts by people on either side of a block are left out.
            val visiblePosts = load.posts.filter { it.authorId !in load.restrictedIds }
            if (visiblePosts.isEmpty()) InfoCard(emptyPostsText)
            visiblePosts.forEach { visible ->
                Column(Modifier.clickable { selectedCommunityPostId.value = visible.id }) { CommunityPostCard(visible) }
                Spacer(Modifier.height(10.dp))
            }
        }
    }
}

@Composable
private fun CommunityPostCard(post: CommunityPost) {
    InfoCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            ChatAvatar(post.authorName, post.authorImagePath, size = 36)
            Spacer(Modifier.width(10.dp))
            Column {
                Text(post.authorName, color = warmWhite, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                Text(postTimeFormat.format(Instant.ofEpochMilli(post.createdAtMillis)), color = secondaryText, fontSize = 10.sp)
            }
        }
        if (post.text.isNotBlank()) {
            Spacer(Modifier.height(10.dp))
            Text(post.text, color = warmWhite, fontSize = 14.sp, lineHeight = 20.sp)
        }
        // The photo is shown only if a path is set and a regular file exists there; otherwise the
        // card simply has no image.
        post.imagePath?.let(::File)?.takeIf { it.isFile }?.let { file ->
            Spacer(Modifier.height(10.dp))
            FilePhoto(file, "Foto von ${post.authorName}")
        }
        Spacer(Modifier.height(8.dp))
        // The count comes from the post itself, not from the filtered comment list, so hidden
        // comments are still counted.
        Text("${post.commentCount} Kommentare", color = copper, fontSize = 11.sp)
    }
}

@Composable
private fun CommunityEditorScreen(
    post: CommunityPost?,
    pickedImage: Uri?,
    onPickPhoto: () -> Unit,
    onBack: () -> Unit,
    onSave: suspend (String, Boolean) -> String?,
) {
    val busy = remember { mutableStateOf(false) }
    // Keyed on the post id, so the text and the remove flag reset when another post is edited;
    // busy and error are not keyed and survive that switch.
    val text = remember(post?.id) { mutableStateOf(post?.text.orEmpty()) }
    val removeExistingImage = remember(post?.id) { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    ActionText("← ZURÜCK", onBack)
    Spacer(Modifier.height(16.dp))
    ScreenTitle(if (post == null) "Neuer Beitrag" else "Beitrag bearbeiten", "COMMUNITY")
    Spacer(Modifier.height(16.dp))
    OutlinedTextField(
        value = text.value,
        onValueChange = { text.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Dein Naturmoment") },
        minLines = 3,
        colors = textFieldColors,
    )
    Spacer(Modifier.height(10.dp))
    ActionText(if (pickedImage == null) "FOTO AUSWÄHLEN" else "ANDERES FOTO AUSWÄHLEN", onPickPhoto)
    // A newly picked photo takes the place of the option to remove the existing one.
    if (pickedImage != null) Text("Neues Foto ausgewählt", color = secondaryText, fontSize = 12.sp)
    else if (post?.imagePath != null) {
        // Only an existing photo that no new one replaces can be removed.
        ActionText(
            if (removeExistingImage.value) "FOTO DOCH BEHALTEN" else "VORHANDENES FOTO ENTFERNEN",
            { removeExistingImage.value = !removeExistingImage.value },
        )
    }
    error.value?.let { Text(it, color = copper, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp)) }
    Spacer(Modifier.height(12.dp))
    // The button is disabled while busy; the shared state objects are passed so
    // communityEditorSave can update them and call onSave.
    ActionText("SPEICHERN", { scope.launch { communityEditorSave(busy, text, removeExistingImage, error, onSave) } }, !busy.value)
}

@Composable
private fun CommunityPostDetailScreen(
    post: CommunityPost,
    comments: List<CommunityComment>,
    account: LocalAccount?,
    onBack: () -> Unit,
    onEdit: () -> Unit,
    onDelete: suspend () -> String?,
    onReport: (ReportTarget) -> Unit,
    onComment: suspend (String?, String) -> String?,
) {
    val busy = remember { mutableStateOf(false) }
    val showDeleteConfirmation = remember { mutableStateOf(false) }
    val deleteError = remember { mutableStateOf<String?>(null) }
    // The reply target and the draft comment are reset when the detail switches to another post.
    val replyTo = remember(post.id) { mutableStateOf<CommunityComment?>(null) }
    val commentText = remember(post.id) { mutableStateOf("") }
    val commentError = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    ActionText("← ZURÜCK", onBack)
    Spacer(Modifier.height(16.dp))
    ScreenTitle("Beitrag", "COMMUNITY")
    Spacer(Modifier.height(14.dp))
    CommunityPostCard(post)
    Spacer(Modifier.height(10.dp))
    // The author can edit and delete, other signed-in users can report, and signed-out users get
    // no actions.
    if (account?.id == post.authorId) {
        ActionText("BEARBEITEN", onEdit)
        ActionText("LÖSCHEN", { showDeleteConfirmation.value = true; deleteError.value = null })
    } else if (account != null) {
        ActionText("MELDEN", { onReport(ReportTarget(ReportType.POST, post.id)) })
    }
    Spacer(Modifier.height(16.dp))
    SectionTitle("KOMMENTARE")
    // Replies stand under their top-level comment.
    comments.filter { it.parentId == null }.forEach { comment ->
        Spacer(Modifier.height(8.dp))
        CommunityCommentCard(comment, account, onReport, onReply = { replyTo.value = comment })
        // Only replies whose parent is a top-level comment are rendered; a comment whose parent is
        // itself a reply does not appear.
        comments.filter { it.parentId == comment.id }.forEach { reply ->
            Spacer(Modifier.height(6.dp))
            // onReply is null here, so replies have no reply button and new replies can only go to
            // top-level comments.
            Column(Modifier.padding(start = 24.dp)) { CommunityCommentCard(reply, account, onReport, onReply = null) }
        }
    }
    if (account != null) {
        Spacer(Modifier.height(14.dp))
        // Shows the reply target with an action to drop it, so that the next comment goes in at
        // the top level again.
        replyTo.value?.let { parent ->
            Text("Antwort an ${parent.authorName}", color = secondaryText, fontSize = 12.sp)
            ActionText("ANTWORT VERWERFEN", { replyTo.value = null })
        }
        OutlinedTextField(
            value = commentText.value,
            onValueChange = { commentText.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Kommentar") },
            colors = textFieldColors,
        )
        commentError.value?.let { Text(it, color = copper, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp)) }
        Spacer(Modifier.height(8.dp))
        ActionText(
            "KOMMENTAR SENDEN",
            { scope.launch { communityPostDetailComment(busy, replyTo, commentText, commentError, onComment) } },
            !busy.value,
        )
    }
    if (showDeleteConfirmation.value) {
        AlertDialog(
            onDismissRequest = { if (!busy.value) showDeleteConfirmation.value = false },
            title = deleteDialogTitle,
            text = {
                Column {
                    deleteDialogText()
                    deleteError.value?.let { Text(it, color = copper) }
                }
            },
            confirmButton = {
                TextButton(
                    enabled = !busy.value,
                    onClick = { scope.launch { communityPostDetailDelete(busy, deleteError, showDeleteConfirmation, onDelete) } },
                    content = deleteButtonLabel,
                )
            },
            dismissButton = { TextButton(onClick = { showDeleteConfirmation.value = false }, content = cancelButtonLabel) },
            containerColor = cardColor,
        )
    }
}

@Composable
private fun CommunityCommentCard(
    comment: CommunityComment,
    account: LocalAccount?,
    onReport: (ReportTarget) -> Unit,
    onReply: (() -> Unit)?,
) {
    InfoCard {
        Text(comment.authorName, color = warmWhite, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        Text(postTimeFormat.format(Instant.ofEpochMilli(comment.createdAtMillis)), color = secondaryText, fontSize = 10.sp)
        Spacer(Modifier.height(6.dp))
        Text(comment.text, color = warmWhite, fontSize = 13.sp, lineHeight = 19.sp)
        // Signed-out readers get no reply or report actions; signed-in readers cannot report their
        // own comments.
        if (account != null) {
            Spacer(Modifier.height(6.dp))
            if (onReply != null) ActionText("ANTWORTEN", onReply)
            if (comment.authorId != account.id) ActionText("MELDEN", { onReport(ReportTarget(ReportType.COMMENT, comment.id)) })
        }
    }
}
