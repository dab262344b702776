/*
 * Renders the app's chat screens with Compose. The home screen either asks the user to sign in or
 * offers the group chat and one card per other account. The conversation screen lists messages,
 * edits a draft, and sends or deletes through suspending callbacks. Data arrives only as
 * parameters, and the screens keep just transient UI state, keyed to the room. Each callback
 * returns null on success or an error string that is shown under the input. ChatMessageCard,
 * ChatAvatar and ChatError are shared helpers, and timestamps go through one shared formatter.
 */
package de.lanveria.untamednaturechallengeapp

import android.net.Uri
import android.widget.ImageView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Emits its items one after another with no container of its own, so how they are arranged depends
 * on the caller's layout; the modifier is applied only to the title.
 */
@Composable
fun ChatHomeScreen(
    account: LocalAccount?,
    people: List<LocalAccount>,
    loading: Boolean,
    error: String?,
    modifier: Modifier = Modifier,
    onSignIn: () -> Unit,
    onRegister: () -> Unit,
    onOpenGroup: () -> Unit,
    onOpenDirect: (String) -> Unit
) {
    ScreenTitle("Chats", "COMMUNITY & DIREKTNACHRICHTEN", modifier)
    Spacer(Modifier.height(10.dp))
    Text("Deine Website-Community, direkt in der App.", color = secondaryText, fontSize = 13.sp)
    Spacer(Modifier.height(18.dp))

    // With no account, only the sign-in and registration actions appear, and the early return
    // skips the group and direct sections entirely.
    if (account == null) {
        InfoCard {
            Text("Mit deinem Untamed-Nature-Konto anmelden", color = warmWhite, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(7.dp))
            Text(
                "Melde dich an, um Nachrichten zu lesen und zu senden.",
                color = secondaryText,
                fontSize = 12.sp,
            )
            Spacer(Modifier.height(12.dp))
            ActionText("ANMELDEN", onSignIn)
            Spacer(Modifier.height(8.dp))
            ActionText("REGISTRIEREN", onRegister)
        }
        return
    }

    SectionTitle("GEMEINSAMER CHAT")
    Spacer(Modifier.height(10.dp))
    InfoCard {
        Text("Community-Gruppenchat", color = warmWhite, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(5.dp))
        Text(
            "Nachrichten im allgemeinen Treffpunkt erscheinen auch auf der Website.",
            color = secondaryText,
            fontSize = 12.sp,
        )
        Spacer(Modifier.height(12.dp))
        ActionText("GRUPPENCHAT ÖFFNEN", onOpenGroup)
    }

    Spacer(Modifier.height(22.dp))
    SectionTitle("PRIVATE 1:1-CHATS")
    Spacer(Modifier.height(10.dp))
    // The loading text and the error can appear together; ChatError draws nothing when error is
    // null.
    if (loading) Text("Lade Nutzer …", color = secondaryText, fontSize = 12.sp)
    ChatError(error)

    // all() is true for an empty list, so this hint shows both when no people loaded and when the
    // list holds only the signed-in account; e.g. people = [me] leaves the filter below empty, and
    // the hint stands in for the cards.
    if (!loading && error == null && people.all { it.id == account.id }) {
        InfoCard {
            Text(
                "Sobald sich ein zweiter Nutzer mit seinem Untamed-Nature-Konto auf dieser App anmeldet, " +
                    "kannst du direkt privat schreiben.",
                color = secondaryText,
                fontSize = 12.sp,
            )
        }
    }

    // The signed-in account is excluded, and each remaining person's id is passed to onOpenDirect
    // when their card is tapped.
    people.filter { it.id != account.id }.forEach { person ->
        InfoCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                ChatAvatar(person.username, person.profileImagePath, size = 42)
                Spacer(Modifier.width(11.dp))
                Text(person.username, color = warmWhite, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(12.dp))
            ActionText("CHAT ÖFFNEN", { onOpenDirect(person.id) })
        }
        Spacer(Modifier.height(10.dp))
    }
}

@Composable
fun ChatConversationScreen(
    room: ChatRoom,
    account: LocalAccount,
    people: List<LocalAccount>,
    messages: List<ChatMessage>,
    loading: Boolean,
    error: String?,
    onBack: () -> Unit,
    onSend: suspend (String) -> String?,
    onDelete: suspend (String) -> String?,
    onReportMessage: (String) -> Unit,
) {
    // The direct branch first confirms with firstOrNull that the other account is in people, so
    // first() cannot throw; a direct room whose partner is not loaded falls back to the generic
    // title.
    val title = when {
        room == ChatRoom.Group -> "Community-Gruppenchat"
        (room as? ChatRoom.Direct)?.let { direct -> people.firstOrNull { it.id == direct.otherAccountId } } != null -> {
            people.first { it.id == room.otherAccountId }.username
        }
        else -> "Privater Chat"
    }
    // Keying remember on room resets the draft, feedback, pending deletion and sending flag
    // whenever another room is shown, so text never carries into a different chat.
    var draft by remember(room) { mutableStateOf("") }
    var feedback by remember(room) { mutableStateOf<String?>(null) }
    var messageToDelete by remember(room) { mutableStateOf<String?>(null) }
    var isSending by remember(room) { mutableStateOf(false) }
    // Coroutines started here are bound to this composition and are cancelled when the screen
    // leaves it.
    val scope = rememberCoroutineScope()

    ActionText("← ZUR CHATÜBERSICHT", onBack)
    Spacer(Modifier.height(16.dp))
    ScreenTitle(title, if (room == ChatRoom.Group) "GRUPPENCHAT" else "PRIVATER 1:1-CHAT")
    Spacer(Modifier.height(8.dp))
    Text("Dieser Chat wird mit der Website synchronisiert.", color = secondaryText, fontSize = 12.sp)
    Spacer(Modifier.height(18.dp))

    if (loading) Text("Lade Nachrichten …", color = secondaryText, fontSize = 12.sp)
    ChatError(error)

    if (!loading && error == null && messages.isEmpty()) {
        InfoCard {
            Text("Dieser Chat ist bereit. Schicke die erste Nachricht.", color = secondaryText, fontSize = 12.sp)
        }
        Spacer(Modifier.height(12.dp))
    }

    // Own messages take the signed-in account; others are looked up in people, and an unknown
    // sender shows as "Unbekannt" with a "U" initial avatar.
    messages.forEach { message ->
        val sender = if (message.senderId == account.id) {
            account
        } else {
            people.firstOrNull { it.id == message.senderId }
        }
        ChatMessageCard(
            message = message,
            senderName = sender?.username ?: "Unbekannt",
            senderImagePath = sender?.profileImagePath,
            own = message.senderId == account.id,
            onDelete = { messageToDelete = message.id },
            onReport = { onReportMessage(message.id) },
        )
        Spacer(Modifier.height(10.dp))
    }

    Spacer(Modifier.height(8.dp))
    OutlinedTextField(
        value = draft,
        onValueChange = { draft = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Nachricht") },
        minLines = 2,
        maxLines = 5,
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = warmWhite,
            unfocusedTextColor = warmWhite,
            focusedLabelColor = copper,
            unfocusedLabelColor = secondaryText,
            cursorColor = copper,
            focusedBorderColor = copper,
            unfocusedBorderColor = borderColor,
        ),
    )
    ChatError(feedback)
    Spacer(Modifier.height(10.dp))
    // The draft is read once before onSend is called. A null result clears the draft, while an
    // error string is shown under the field and the draft is kept for another try. The button
    // stays disabled while any send or delete runs or while a load error is present.
    ActionText(
        "NACHRICHT SENDEN",
        {
            scope.launch {
                isSending = true
                feedback = null
                val text = draft
                val error = onSend(text)
                feedback = error
                if (error == null) draft = ""
                isSending = false
            }
        },
        !isSending && error == null,
    )

    // The dialog is shown while an id is pending. It cannot be dismissed by tapping outside during
    // a request, and a failed delete keeps it open with the error shown under the text field.
    // Because isSending is shared, sending is also blocked while a delete runs.
    messageToDelete?.let { messageId ->
        AlertDialog(
            onDismissRequest = { if (!isSending) messageToDelete = null },
            title = { Text("Nachricht löschen?") },
            text = { Text("Deine Nachricht wird für die App und Website gelöscht.") },
            confirmButton = {
                TextButton(
                    enabled = !isSending,
                    onClick = {
                        scope.launch {
                            isSending = true
                            val error = onDelete(messageId)
                            feedback = error
                            if (error == null) messageToDelete = null
                            isSending = false
                        }
                    },
                ) { Text("Löschen", color = copper) }
            },
            dismissButton = {
                TextButton(
                    onClick = { messageToDelete = null },
                ) { Text("Abbrechen") }
            },
            containerColor = cardColor,
        )
    }
}

/**
 * Own messages are indented 28dp at the start and get a copper border, while others are indented
 * at the end; own messages offer deletion and others offer reporting.
 */
@Composable
private fun ChatMessageCard(
    message: ChatMessage,
    senderName: String,
    senderImagePath: String?,
    own: Boolean,
    onDelete: () -> Unit,
    onReport: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = if (own) 28.dp else 0.dp, end = if (own) 0.dp else 28.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(cardColor)
            .border(1.dp, if (own) copper else borderColor, RoundedCornerShape(18.dp))
            .padding(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            ChatAvatar(senderName, senderImagePath, size = 32)
            Spacer(Modifier.width(9.dp))
            Column {
                Text(senderName, color = warmWhite, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                // sentAt is treated as epoch milliseconds and shown in the device's time zone.
                Text(chatTimeFormat.format(Instant.ofEpochMilli(message.sentAt)), color = secondaryText, fontSize = 10.sp)
            }
        }
        Spacer(Modifier.height(10.dp))
        Text(message.text, color = warmWhite, fontSize = 14.sp, lineHeight = 20.sp)
        if (own) {
            Spacer(Modifier.height(10.dp))
            Text("LÖSCHEN", modifier = Modifier.clickable(onClick = onDelete), color = copper, fontSize = 10.sp, fontWeight = FontWeight.Bold)
        } else {
            Spacer(Modifier.height(10.dp))
            Text("MELDEN", modifier = Modifier.clickable(onClick = onReport), color = copper, fontSize = 10.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Shows the image only when the path names an existing regular file; otherwise it draws a coloured
 * circle with the name's first character in upper case, e.g. "anna" gives "A" and an empty name
 * gives "?".
 */
@Composable
internal fun ChatAvatar(name: String, imagePath: String?, size: Int) {
    val file = imagePath?.let(::File)
    if (file != null && file.isFile) {
        AndroidView(
            modifier = Modifier
                .size(size.dp)
                .clip(CircleShape)
                .border(1.dp, copper, CircleShape),
            factory = { context ->
                ImageView(context).apply {
                    scaleType = ImageView.ScaleType.CENTER_CROP
                }
            },
            update = { view ->
                view.setImageURI(Uri.fromFile(file))
                view.contentDescription = "Profilbild von $name"
            },
        )
    } else {
        Box(
            modifier = Modifier
                .size(size.dp)
                .clip(CircleShape)
                .background(Color(0xFF34251C))
                .border(1.dp, copper, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Text(name.firstOrNull()?.toString()?.uppercase() ?: "?", color = copper, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Returning before emitting anything means a null error leaves no spacer gap in the layout.
 */
@Composable
private fun ChatError(error: String?) {
    if (error == null) return
    Spacer(Modifier.height(9.dp))
    Text(error, color = Color(0xFFFFA68C), fontSize = 12.sp)
}

/**
 * The zone is required because Instant carries none; the pattern gives day.month.year, a middle
 * dot and 24-hour time. The zone is read once when this top-level value is initialised, so a later
 * change of device zone is not picked up.
 */
private val chatTimeFormat = DateTimeFormatter
    .ofPattern("dd.MM.yyyy · HH:mm", Locale.GERMANY)
    .withZone(ZoneId.systemDefault())
