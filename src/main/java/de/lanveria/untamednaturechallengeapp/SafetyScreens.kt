/*
 * Compose screens for local safety features: a list of other accounts with report and block
 * actions, a form for reporting a target, and an admin list of open reports with close and remove
 * actions. Each screen takes its data and suspend callbacks from the caller. Each callback returns
 * an error message, or null on success, and runs in a coroutine scope remembered by the screen.
 * Returned messages are shown through SafetyError. Per-screen state flags disable buttons while a
 * call is running, and private helpers draw avatars, error text and report dates.
 */
package de.lanveria.untamednaturechallengeapp

import android.net.Uri
import android.widget.ImageView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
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
 * Lists every account except the signed-in one, each with a report action and a block or unblock
 * action chosen by whether its id is in blockedIds.
 */
@Composable
fun SafetyScreen(
    account: LocalAccount?,
    people: List<LocalAccount>,
    blockedIds: Set<String>,
    loading: Boolean,
    error: String?,
    onSignIn: () -> Unit,
    onReportUser: (String) -> Unit,
    onBlock: suspend (String) -> String?,
    onUnblock: suspend (String) -> String?
) {
    // Holds the result of the last block or unblock call; each call overwrites it, so a success
    // clears an earlier error.
    val actionError = remember { mutableStateOf<String?>(null) }
    // Id of the user whose block call is running; while it is non-null, all block buttons are
    // disabled, so only one call runs at a time.
    val blocking = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    ScreenTitle("Sicherheit", "MELDEN & BLOCKIEREN")
    Spacer(Modifier.height(12.dp))
    Text("Meldungen und Blockierungen gelten vorerst nur auf diesem Gerät.", color = secondaryText, fontSize = 13.sp)

    Spacer(Modifier.height(18.dp))
    // Signed out: show only the sign-in prompt and return, so no user list is built; after this
    // check account is smart-cast to non-null.
    if (account == null) {
        InfoCard {
            Text("Zum Melden oder Blockieren anmelden.", color = secondaryText, fontSize = 13.sp)
            Spacer(Modifier.height(10.dp))
            ActionText("ANMELDEN", onSignIn)
        }
        return
    }

    if (loading) Text("Lade Nutzer …", color = secondaryText, fontSize = 12.sp)
    SafetyError(error)
    SafetyError(actionError.value)

    // The signed-in account is removed so that a user cannot report or block themselves.
    val otherUsers = people.filter { it.id != account.id }
    // The empty notice appears only when loading finished without an error, so it is not shown
    // during loading or next to a failure message.
    if (!loading && error == null && otherUsers.isEmpty()) {
        InfoCard { Text("Gerade ist kein anderes Profil zur Sicherheitsaktion verfügbar.", color = secondaryText, fontSize = 13.sp) }
    }

    otherUsers.forEach { user ->
        InfoCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                SafetyAvatar(user)
                Spacer(Modifier.width(10.dp))
                Column {
                    Text(user.username, color = warmWhite, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    if (user.id in blockedIds) Text("Blockiert", color = copper, fontSize = 11.sp)
                }
            }
            Spacer(Modifier.height(12.dp))
            ActionText("NUTZER MELDEN", { onReportUser(user.id) })
            Spacer(Modifier.height(8.dp))
            // Captured at composition, so the label shown and the callback chosen in the lambda
            // always agree, even if blockedIds changes before the click.
            val isBlocked = user.id in blockedIds
            ActionText(
                if (isBlocked) "ENTBLOCKIEREN" else "BLOCKIEREN",
                {
                    scope.launch {
                        blocking.value = user.id
                        // The callbacks return an error message, or null on success
                        actionError.value = if (isBlocked) onUnblock(user.id) else onBlock(user.id)
                        // Clearing the id re-enables every block button once the callback has
                        // returned.
                        blocking.value = null
                    }
                },
                enabled = blocking.value == null
            )
        }
        Spacer(Modifier.height(10.dp))
    }
}

/**
 * Form for a report reason; the text is passed to onSubmit, and a non-null result is shown as an
 * error.
 */
@Composable
fun ReportScreen(target: ReportTarget, onBack: () -> Unit, onSubmit: suspend (String) -> String?) {
    // Keyed on target, so opening the screen for another target resets the text, the sending flag
    // and the error.
    val reason = remember(target) { mutableStateOf("") }
    val sending = remember(target) { mutableStateOf(false) }
    val error = remember(target) { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    ActionText("← ZURÜCK", onBack)
    Spacer(Modifier.height(16.dp))
    ScreenTitle("${target.type.label} melden", "SICHERHEIT")
    Spacer(Modifier.height(16.dp))

    InfoCard {
        Text("Warum möchtest du das melden?", color = warmWhite, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(10.dp))
        OutlinedTextField(
            value = reason.value,
            onValueChange = { reason.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Begründung") },
            minLines = 3,
            maxLines = 7,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = warmWhite,
                unfocusedTextColor = warmWhite,
                cursorColor = copper,
                focusedBorderColor = copper,
                unfocusedBorderColor = borderColor,
                focusedLabelColor = copper,
                unfocusedLabelColor = secondaryText
            )
        )
        SafetyError(error.value)
        Spacer(Modifier.height(12.dp))
        ActionText(
            "MELDUNG SENDEN",
            {
                scope.launch {
                    sending.value = true
                    // Clears the previous error before each attempt, so an old message is not
                    // shown while the new attempt runs.
                    error.value = null
                    // The text is not checked here, so an empty reason is passed on as well.
                    val result = onSubmit(reason.value)
                    // On success sending stays true and the button stays disabled; only a failure
                    // re-enables it and shows the message.
                    if (result != null) {
                        sending.value = false
                        error.value = result
                    }
                }
            },
            enabled = !sending.value
        )
    }
}

/**
 * Lists open reports; each can be closed, and reports on content can also have their content
 * removed after a confirmation dialog.
 */
@Composable
fun AdminModerationScreen(
    reports: List<ModerationReport>,
    loading: Boolean,
    error: String?,
    onBack: () -> Unit,
    onDecide: suspend (String, Boolean) -> String?
) {
    val actionError = remember { mutableStateOf<String?>(null) }
    // Id of the report whose content removal waits for confirmation; a non-null value shows the
    // dialog.
    val pending = remember { mutableStateOf<String?>(null) }
    // One flag shared by all buttons and the dialog, so only one decision runs at a time.
    val working = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    ActionText("← ZURÜCK", onBack)
    Spacer(Modifier.height(16.dp))
    ScreenTitle("Moderation", "NUR FÜR ADMINISTRATOREN")
    Spacer(Modifier.height(10.dp))
    Text("Offene lokale Meldungen prüfen und gegebenenfalls Inhalte entfernen.", color = secondaryText, fontSize = 13.sp)
    Spacer(Modifier.height(18.dp))

    if (loading) Text("Lade Meldungen …", color = secondaryText, fontSize = 12.sp)
    SafetyError(error)
    SafetyError(actionError.value)
    if (!loading && error == null && reports.isEmpty()) {
        InfoCard { Text("Keine offenen Meldungen vorhanden.", color = secondaryText, fontSize = 13.sp) }
    }

    reports.forEach { report ->
        InfoCard {
            Text(report.target.type.label, color = copper, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            Text(report.subject, color = warmWhite, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            Text("Grund: ${report.reason}", color = warmWhite, fontSize = 12.sp, lineHeight = 18.sp)
            Spacer(Modifier.height(6.dp))
            Text(
                "Gemeldet von ${report.reporterName} · ${reportDateFormat.format(Instant.ofEpochMilli(report.createdAt))}",
                color = secondaryText,
                fontSize = 11.sp
            )
            Spacer(Modifier.height(12.dp))
            ActionText(
                "MELDUNG ABSCHLIESSEN",
                {
                    scope.launch {
                        working.value = true
                        // false closes the report without removing content; the result replaces
                        // any earlier action error.
                        actionError.value = onDecide(report.id, false)
                        working.value = false
                    }
                },
                enabled = !working.value
            )
            // Reports whose target type is USER get no removal option; only other target types do.
            if (report.target.type != ReportType.USER) {
                Spacer(Modifier.height(8.dp))
                // This only sets pending, so removal always goes through the dialog below.
                ActionText(
                    "INHALT ENTFERNEN",
                    { pending.value = report.id },
                    enabled = !working.value
                )
            }
        }
        Spacer(Modifier.height(10.dp))
    }

    // The dialog cannot be dismissed while a decision is running, because dismissal is ignored
    // while working is true.
    if (pending.value != null) {
        AlertDialog(
            onDismissRequest = { if (!working.value) pending.value = null },
            title = { Text("Inhalt entfernen?", color = warmWhite) },
            text = { Text("Der gemeldete Inhalt wird gelöscht. Das Protokoll der Meldung bleibt erhalten.", color = secondaryText) },
            confirmButton = {
                TextButton(enabled = !working.value, onClick = {
                    val id = pending.value ?: return@TextButton
                    scope.launch {
                        working.value = true
                        val result = onDecide(id, true)
                        actionError.value = result
                        // Only a success closes the dialog; on failure it stays open for another
                        // try, and the message appears in the screen's error text.
                        if (result == null) pending.value = null
                        working.value = false
                    }
                }) { Text("ENTFERNEN", color = Color(0xFFFFB9AA), fontWeight = FontWeight.Bold) }
            },
            dismissButton = {
                TextButton(onClick = { pending.value = null }) { Text("ABBRECHEN", color = copper, fontWeight = FontWeight.Bold) }
            },
            containerColor = cardColor
        )
    }
}

/**
 * Shows the profile image when its path names an existing regular file; otherwise shows the
 * username's first letter in a circle.
 */
@Composable
private fun SafetyAvatar(account: LocalAccount) {
    val imageFile = account.profileImagePath?.let(::File)
    // A null path or a missing file falls through to the letter avatar.
    if (imageFile?.isFile == true) {
        AndroidView(
            factory = { context -> ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP } },
            update = { imageView ->
                imageView.setImageURI(Uri.fromFile(imageFile))
                imageView.contentDescription = "Profilbild von ${account.username}"
            },
            modifier = Modifier.size(38.dp).clip(CircleShape).border(1.dp, copper, CircleShape)
        )
    } else {
        Box(
            modifier = Modifier.size(38.dp).clip(CircleShape).background(Color(0xFF34251C)).border(1.dp, copper, CircleShape),
            contentAlignment = Alignment.Center
        ) { Text(account.username.firstOrNull()?.toString()?.uppercase(Locale.ROOT) ?: "?", color = copper, fontWeight = FontWeight.Bold) }
    }
}

/**
 * Draws nothing for null, so callers can pass an optional message straight in.
 */
@Composable
private fun SafetyError(message: String?) {
    if (message != null) {
        Spacer(Modifier.height(9.dp))
        Text(message, color = Color(0xFFFFA68C), fontSize = 12.sp)
    }
}

/**
 * The zone is needed because an Instant carries none and cannot be formatted into date fields
 * without one; the pattern gives day.month.year and 24-hour time in the device's zone.
 */
private val reportDateFormat = DateTimeFormatter
    .ofPattern("dd.MM.yyyy · HH:mm", Locale.GERMANY)
    .withZone(ZoneId.systemDefault())
