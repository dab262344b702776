/*
 * Wires the chat, blocking and moderation screens to their repositories, keeping each screen's
 * data in remembered Compose state. Loads run in LaunchedEffect blocks on Dispatchers.IO, keyed on
 * the account id and, where present, an integer reload counter. After a mutation the counter is
 * incremented, which restarts the effect and fetches fresh data. In the chat section, the
 * caller-owned chatRoom state decides between the home screen and a conversation, and opening or
 * leaving a room writes back into it. Screen callbacks return the failure message, or null on
 * success, for the screen to show.
 */
package de.lanveria.untamednaturechallengeapp

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
internal fun ChatSection(
    account: LocalAccount?,
    appInForeground: Boolean,
    chatRoom: MutableState<ChatRoom?>,
    chatRepository: ChatRepository,
    blockRepository: BlockRepository,
    modifier: Modifier,
    onOverlay: (String) -> Unit,
    onReport: (ReportTarget) -> Unit,
) {
    val people = remember { mutableStateOf(emptyList<LocalAccount>()) }
    var peopleLoading by remember { mutableStateOf(false) }
    var peopleError by remember { mutableStateOf<String?>(null) }
    var restrictedIds by remember { mutableStateOf(emptySet<String>()) }
    val chatMessages = remember { mutableStateOf(emptyList<ChatMessage>()) }
    // Holds the room that chatMessages currently belongs to; rendering compares it with the open
    // room, so after a room switch the previous room's messages are never shown under the new one.
    val chatLoadedRoom = remember { mutableStateOf<ChatRoom?>(null) }
    val chatError = remember { mutableStateOf<String?>(null) }
    val chatLoading = remember { mutableStateOf(false) }
    // A deletion starts the observation afresh, so the message goes at once rather than at the next poll.
    var chatReload by remember { mutableIntStateOf(0) }
    val room = chatRoom.value

    // Runs once per account id, not on every recomposition; on failure people keeps its previous
    // list and only peopleError changes.
    LaunchedEffect(account?.id) {
        if (account == null) return@LaunchedEffect
        peopleLoading = true
        when (val result = withContext(Dispatchers.IO) { loadPeople(chatRepository) }) {
            is ChatResult.Success -> { people.value = result.value; peopleError = null }
            is ChatResult.Failure -> peopleError = result.message
        }
        // Fetched after the people list; if restrictedUserIds throws, the empty set is used, so no
        // one is filtered out.
        restrictedIds = withContext(Dispatchers.IO) { runCatching { blockRepository.restrictedUserIds() }.getOrDefault(emptySet()) }
        peopleLoading = false
    }
    // Messages are observed only while a room is open and the app is in the foreground.
    LaunchedEffect(room, appInForeground, account?.id, chatReload) {
        if (room == null || !appInForeground || account == null) return@LaunchedEffect
        // The spinner shows only when entering a room not yet loaded. A restart for the same room,
        // such as after a deletion or on return to the foreground, keeps the current messages
        // visible without a spinner.
        chatLoading.value = chatLoadedRoom.value != room
        // collect suspends until a key changes and cancels the effect, which is what ends the
        // observation when the room closes or the app leaves the foreground.
        chatRepository.observeMessages(room).collect { result ->
            applyChatResult(result, room, chatMessages, chatLoadedRoom, chatError, chatLoading)
        }
    }

    // Either missing value leads home; with no account the home screen offers sign-in and
    // registration through the overlay keys.
    if (account == null || room == null) {
        ChatHomeScreen(
            account = account,
            people = people.value,
            loading = peopleLoading,
            error = peopleError,
            modifier = modifier,
            onSignIn = { onOverlay("login") },
            onRegister = { onOverlay("register") },
            onOpenGroup = { chatRoom.value = ChatRoom.Group },
            onOpenDirect = { chatRoom.value = ChatRoom.Direct(it) },
        )
        // Returning here also smart-casts account and room to non-null for the conversation call
        // below.
        return
    }
    ChatConversationScreen(
        room = room,
        account = account,
        people = people.value,
        // Messages of people on either side of a block stay hidden.
        messages = if (chatLoadedRoom.value == room) chatMessages.value.filter { it.senderId !in restrictedIds } else emptyList(),
        loading = chatLoading.value,
        error = chatError.value,
        onBack = { chatRoom.value = null },
        onSend = { text -> (withContext(Dispatchers.IO) { sendChatMessage(chatRepository, room, text) } as? ChatResult.Failure)?.message },
        onDelete = { id ->
            val result = withContext(Dispatchers.IO) { deleteChatMessage(chatRepository, id) }
            if (result is ChatResult.Success) chatReload++
            (result as? ChatResult.Failure)?.message
        },
        onReportMessage = { onReport(ReportTarget(ReportType.MESSAGE, it)) },
    )
}

/**
 * Loads people, blocked ids and restricted ids together as one Triple, in the order unpacked
 * below, and reloads after every block or unblock.
 */
@Composable
internal fun SafetySection(
    account: LocalAccount?,
    accountRepository: AccountRepository,
    blockRepository: BlockRepository,
    onSignIn: () -> Unit,
    onReport: (ReportTarget) -> Unit,
) {
    var chatData by remember { mutableStateOf(Triple(emptyList<LocalAccount>(), emptySet<String>(), emptySet<String>())) }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var reload by remember { mutableIntStateOf(0) }
    LaunchedEffect(account?.id, reload) {
        if (account == null) return@LaunchedEffect
        loading = true
        try {
            chatData = withContext(Dispatchers.IO) { loadChatData(accountRepository, blockRepository) }
            error = null
        } catch (exception: Exception) {
            // A thrown exception keeps the previous chatData; only the error text changes.
            error = exception.message ?: "Nutzer konnten nicht geladen werden."
        }
        loading = false
    }
    val (people, blockedIds, restrictedIds) = chatData
    // reload is incremented on failure too, so the list is reloaded from the repository whatever
    // the outcome.
    val onResult: (SafetyResult<Unit>) -> String? = { result ->
        reload++
        (result as? SafetyResult.Failure)?.message
    }
    SafetyScreen(
        account = account,
        // Someone who blocked this account is not offered; those it blocked stay, to be unblocked.
        people = people.filter { it.id !in restrictedIds - blockedIds },
        blockedIds = blockedIds,
        loading = loading,
        error = error,
        onSignIn = onSignIn,
        onReportUser = { onReport(ReportTarget(ReportType.USER, it)) },
        onBlock = { id -> onResult(withContext(Dispatchers.IO) { blockUser(blockRepository, id) }) },
        onUnblock = { id -> onResult(withContext(Dispatchers.IO) { unblockUser(blockRepository, id) }) },
    )
}

@Composable
internal fun ModerationOverlay(account: LocalAccount?, moderationRepository: ModerationRepository, onBack: () -> Unit) {
    // Covers both a missing account and a non-admin one; this early return happens before any
    // remember, so non-admins hold no report state.
    if (account?.isAdmin != true) {
        ActionText("← ZURÜCK", onBack)
        Spacer(Modifier.height(16.dp))
        ScreenTitle("Moderation", "NUR FÜR ADMINISTRATOREN")
        Spacer(Modifier.height(16.dp))
        InfoCard(ComposableSingletons.adminOnlyHint)
        return
    }
    var reports by remember { mutableStateOf(emptyList<ModerationReport>()) }
    // Starts true because the effect runs on first composition; it is never set back to true, so
    // later reloads keep the current list on screen.
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var reload by remember { mutableIntStateOf(0) }
    LaunchedEffect(reload) {
        when (val result = withContext(Dispatchers.IO) { loadPendingReports(moderationRepository) }) {
            is SafetyResult.Success -> { reports = result.value; error = null }
            is SafetyResult.Failure -> error = result.message
        }
        // Reached after success and failure alike; on failure the previous reports stay listed
        // beside the error.
        loading = false
    }
    AdminModerationScreen(reports, loading, error, onBack) { reportId, removeContent ->
        val result = withContext(Dispatchers.IO) { decideReport(moderationRepository, reportId, removeContent) }
        // Reloads after every decision, whether it succeeded or not.
        reload++
        (result as? SafetyResult.Failure)?.message
    }
}
