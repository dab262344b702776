/*
 * Compose UI for the account area: a round avatar, a profile panel with a delete-account dialog,
 * and the login, registration and profile-edit forms. Each form keeps its field values, error
 * message and busy flag in remembered state. On submit it launches a coroutine in the
 * composition's scope and awaits a suspend callback from the caller. A returned string is shown as
 * the error, and null clears it. Navigation and the actual account work belong to the caller's
 * callbacks. The private helpers at the end give every form the same back link, hint, error text
 * and field styling.
 */
package de.lanveria.untamednaturechallengeapp

import android.graphics.Bitmap
import android.widget.ImageView
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Draws a 100 dp circular avatar. It shows the downloaded profile bitmap when one is available and
 * the bundled logo otherwise, including when account is null.
 */
@Composable
fun AccountAvatar(account: LocalAccount?) {
    // produceState is keyed on the image path, so a new path restarts the loader. The blocking
    // download runs on Dispatchers.IO so it stays off the main thread. A path that fails the
    // prefix test, or a null account, leaves the value null.
    val avatar by produceState<Bitmap?>(
        initialValue = null,
        key1 = account?.profileImagePath
    ) {
        // Only profile images served by the app's own API are loaded.
        value = account?.profileImagePath?.takeIf {
            it.startsWith(ChallengeBackend.baseUrl)
        }?.let { withContext(Dispatchers.IO) { loadAvatarBitmap(it) } }
    }
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        // Both branches share one modifier, so the photo and the fallback logo get the same size,
        // circular clip and copper border.
        val modifier = Modifier.size(100.dp).clip(CircleShape).border(2.dp, copper, CircleShape)
        if (avatar != null) {
            // The Bitmap is shown through a classic ImageView. The factory creates the view once,
            // and the update block re-applies the current avatar and description on each
            // recomposition.
            AndroidView(
                factory = { context ->
                    ImageView(context).apply {
                        // CENTER_CROP fills the circle without stretching and cuts off the
                        // overflow. This matches ContentScale.Crop on the fallback logo.
                        scaleType = ImageView.ScaleType.CENTER_CROP
                    }
                },
                modifier = modifier,
                update = { view ->
                    view.setImageBitmap(avatar)
                    view.contentDescription = "Profilbild von ${account?.username}"
                }
            )
        } else {
            // Fallback used while nothing is loaded, for a null account, or when loading yields
            // null.
            Image(
                painterResource(R.drawable.untamed_nature_logo),
                "Wild Trail Logo",
                modifier,
                contentScale = ContentScale.Crop
            )
        }
    }
}

/**
 * Shows a generic online-account card when account is null and the profile details with actions
 * otherwise. The delete-account dialog lives here, and only onDeleteAccount is awaited. Every
 * other action is handed straight to its callback.
 */
@Composable
fun AccountProfilePanel(
    account: LocalAccount?,
    backendSignedIn: Boolean,
    onSignIn: () -> Unit,
    onRegister: () -> Unit,
    onEdit: () -> Unit,
    onPickPhoto: () -> Unit,
    onSignOut: () -> Unit,
    onDeleteAccount: suspend (String) -> String,
) {
    val uriHandler = LocalUriHandler.current
    val scope = rememberCoroutineScope()
    // The dialog state is local to this composable. While deletingAccount is true, dismissal and
    // both dialog buttons are blocked.
    var showDeleteDialog by remember { mutableStateOf(false) }
    var deletePassword by remember { mutableStateOf("") }
    var deleteError by remember { mutableStateOf<String?>(null) }
    var deletingAccount by remember { mutableStateOf(false) }
    InfoCard {
        if (account == null) {
            Text(
                if (backendSignedIn) "Online angemeldet" else "Online-Konto",
                color = warmWhite,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(7.dp))
            Text(
                "Melde dich mit deinem gemeinsamen Konto an oder registriere dich.",
                color = secondaryText,
                fontSize = 12.sp,
                lineHeight = 19.sp
            )
            Spacer(Modifier.height(13.dp))
            // When signed in online without a local account, only sign-out is offered. Otherwise
            // sign-in and registration are shown.
            if (backendSignedIn) ActionText("ABMELDEN", onSignOut)
            else {
                ActionText("ANMELDEN", onSignIn)
                Spacer(Modifier.height(9.dp))
                ActionText("REGISTRIEREN", onRegister)
            }
        } else {
            Text(account.email, color = copper, fontSize = 13.sp)
            if (account.isAdmin) Text("Administrator", color = copper, fontSize = 12.sp)
            // Blank location and about are skipped entirely, spacer included, so no empty gaps
            // appear.
            if (account.location.isNotBlank()) {
                Spacer(Modifier.height(8.dp))
                Text("Wohnort: ${account.location}", color = warmWhite, fontSize = 12.sp)
            }
            if (account.about.isNotBlank()) {
                Spacer(Modifier.height(8.dp))
                Text(
                    account.about,
                    color = secondaryText,
                    fontSize = 12.sp,
                    lineHeight = 18.sp
                )
            }
            Spacer(Modifier.height(13.dp))
            ActionText("PROFIL BEARBEITEN", onEdit)
            Spacer(Modifier.height(9.dp))
            ActionText("PROFILBILD AUSWÄHLEN", onPickPhoto)
            Spacer(Modifier.height(9.dp))
            ActionText("ABMELDEN", onSignOut)
            Spacer(Modifier.height(9.dp))
            // Opening the dialog clears an error left from an earlier attempt but keeps any
            // password already typed.
            ActionText("KONTO LÖSCHEN", { showDeleteDialog = true; deleteError = null })
        }
        Spacer(Modifier.height(13.dp))
        // Shown in both modes and opened through the platform URI handler.
        ActionText("DATENSCHUTZERKLÄRUNG", { uriHandler.openUri("https://www.wild-trail.example/datenschutz.php") })
    }
    if (showDeleteDialog) {
        AlertDialog(
            onDismissRequest = { if (!deletingAccount) showDeleteDialog = false },
            title = { Text("Konto löschen") },
            text = {
                Column {
                    Text(
                        "Dein Wild-Trail-Konto und die serverseitig zugeordneten Daten werden gelöscht. Diese Aktion kann nicht rückgängig gemacht werden. Gib zur Bestätigung dein aktuelles Passwort ein."
                    )
                    Spacer(Modifier.height(12.dp))
                    OutlinedTextField(
                        value = deletePassword,
                        onValueChange = { deletePassword = it },
                        label = { Text("Passwort") },
                        visualTransformation = PasswordVisualTransformation(),
                        singleLine = true,
                    )
                    deleteError?.let {
                        Text(
                            it,
                            color = Color(0xFFE6A398)
                        )
                    }
                }
            },
            confirmButton = {
                TextButton(
                    enabled = !deletingAccount && deletePassword.isNotBlank(),
                    onClick = {
                        scope.launch {
                            // The flag is set before the suspend call. This disables the buttons
                            // and switches the confirm label until the result arrives.
                            deletingAccount = true
                            // The callback returns a message, and a blank one is mapped to null,
                            // meaning no error. For example, "" closes the dialog and wipes the
                            // password. A non-blank text keeps the dialog open and shows that
                            // text.
                            deleteError = onDeleteAccount(deletePassword)
                                .takeIf { it.isNotBlank() }
                            // Reset before checking the result, so after a failure the user can
                            // retry or cancel.
                            deletingAccount = false
                            if (deleteError == null) {
                                deletePassword = ""
                                showDeleteDialog = false
                            }
                        }
                    }
                ) {
                    Text(if (deletingAccount) "LÖSCHE …" else "ENDGÜLTIG LÖSCHEN")
                }
            },
            dismissButton = {
                TextButton(
                    enabled = !deletingAccount,
                    onClick = { showDeleteDialog = false }
                ) { Text("Abbrechen") }
            }
        )
    }
}

/**
 * Login form. It collects e-mail and password and shows whatever message onSubmit returns.
 */
@Composable
fun LoginScreen(
    onBack: () -> Unit,
    onRegister: () -> Unit,
    onSubmit: suspend (String, String) -> String?,
) {
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    AccountBack(onBack)
    ScreenTitle("Anmelden", "ONLINE-KONTO")
    Spacer(Modifier.height(12.dp))
    AccountHint("Mit deiner Anmeldung werden Challenge-Aufgaben und Punkte sicher an den Server übertragen.")
    Spacer(Modifier.height(16.dp))
    AccountField("E-Mail", email, { email = it }, KeyboardType.Email)
    Spacer(Modifier.height(10.dp))
    AccountField(
        "Passwort",
        password,
        { password = it },
        KeyboardType.Password,
        password = true
    )
    AccountError(error)
    Spacer(Modifier.height(16.dp))
    ActionText(
        "ANMELDEN",
        enabled = !busy,
        onClick = {
            scope.launch {
                // busy is set before the suspend call. `.also` clears busy once the call returns,
                // then the result is stored. For example, a returned null clears the error, and a
                // message replaces it.
                busy = true; error = onSubmit(email, password).also { busy = false }
            }
        }
    )
    // The two consecutive spacers give a combined 20 dp gap before the registration link.
    Spacer(Modifier.height(10.dp))
    Spacer(Modifier.height(10.dp))
    ActionText("NEUES KONTO REGISTRIEREN", onRegister)
}

/**
 * Registration form. It checks locally only that both password entries match and passes everything
 * else to onSubmit.
 */
@Composable
fun RegistrationScreen(
    onBack: () -> Unit,
    onSignIn: () -> Unit,
    onSubmit: suspend (RegistrationInput) -> String?,
) {
    var email by remember { mutableStateOf("") }
    var username by remember { mutableStateOf("") }
    var location by remember { mutableStateOf("") }
    var about by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var repeat by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    AccountBack(onBack)
    ScreenTitle("Registrieren", "ONLINE-KONTO")
    Spacer(Modifier.height(12.dp))
    AccountHint("Dein Konto und deine Profilangaben werden zentral gespeichert.")
    Spacer(Modifier.height(16.dp))
    AccountField("E-Mail", email, { email = it }, KeyboardType.Email)
    Spacer(Modifier.height(10.dp))
    AccountField("Benutzername", username, { username = it })
    Spacer(Modifier.height(10.dp))
    AccountField(
        "Wohnort (optional)",
        location,
        { location = it })
    Spacer(Modifier.height(10.dp))
    AccountField("Über mich (optional)", about, { about = it }, singleLine = false)
    Spacer(Modifier.height(10.dp))
    // The positional true is the password flag, which masks the input. The same applies to the
    // repeat field below.
    AccountField(
        "Passwort (mindestens 12 Zeichen)",
        password,
        { password = it },
        KeyboardType.Password,
        true
    )
    Spacer(Modifier.height(10.dp))
    AccountField(
        "Passwort wiederholen",
        repeat,
        { repeat = it },
        KeyboardType.Password,
        true
    )
    AccountError(error)
    Spacer(Modifier.height(16.dp))
    ActionText(
        "ONLINE-KONTO ERSTELLEN", enabled = !busy,
        onClick = {
            if (password != repeat) {
                error = "Die Passwörter stimmen nicht überein."
            } else {
                scope.launch {
                    busy = true
                    // RegistrationInput is built positionally as email, password, username,
                    // location, about. The argument order must follow its constructor.
                    error = onSubmit(
                        RegistrationInput(
                            email,
                            password,
                            username,
                            location,
                            about
                        )
                    ).also { busy = false }
                }
            }
        }
    )
    Spacer(Modifier.height(10.dp))
    ActionText("BEREITS REGISTRIERT? ANMELDEN", onSignIn)
}

/**
 * Edit form for username, location and about, seeded from the given account.
 */
@Composable
fun LocalProfileEditScreen(
    account: LocalAccount,
    onBack: () -> Unit,
    onSubmit: suspend (String, String, String) -> String?,
) {
    // These fields are keyed on account.id, so switching to another account reseeds them. For the
    // same id, user edits survive recomposition even if the account's values change.
    var username by remember(account.id) { mutableStateOf(account.username) }
    var location by remember(account.id) { mutableStateOf(account.location) }
    var about by remember(account.id) { mutableStateOf(account.about) }
    // Error and busy are not keyed, so a message from an earlier save stays visible until the next
    // submit.
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    AccountBack(onBack)
    ScreenTitle("Profil bearbeiten", "DEIN PROFIL")
    Spacer(Modifier.height(16.dp))
    AccountField("Benutzername", username, { username = it })
    Spacer(Modifier.height(10.dp))
    AccountField(
        "Wohnort (optional)",
        location,
        { location = it })
    Spacer(Modifier.height(10.dp))
    AccountField("Über mich (optional)", about, { about = it }, singleLine = false)
    AccountError(error)
    Spacer(Modifier.height(16.dp))
    ActionText(
        "PROFIL SPEICHERN", enabled = !busy,
        onClick = {
            scope.launch {
                // Same pattern as the login screen. busy blocks repeated taps until onSubmit
                // returns, and its result becomes the shown error or clears it.
                busy = true; error = onSubmit(
                username,
                location,
                about
            ).also { busy = false }
            }
        }
    )
}

/**
 * Back link that brings its own 17 dp bottom spacer, so callers add no gap after it.
 */
@Composable
private fun AccountBack(onBack: () -> Unit) {
    Text(
        "‹  ZURÜCK",
        Modifier.clickable(onClick = onBack),
        color = copper,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold
    )
    Spacer(Modifier.height(17.dp))
}

@Composable
private fun AccountHint(text: String) {
    Text(
        text,
        color = secondaryText,
        fontSize = 13.sp,
        lineHeight = 20.sp
    )
}

/**
 * A null message renders nothing, not even the spacer, so the form reserves no space when there is
 * no error.
 */
@Composable
private fun AccountError(message: String?) {
    message?.let {
        Spacer(Modifier.height(10.dp))
        Text(
            it,
            color = Color(0xFFE6A398),
            fontSize = 12.sp,
            lineHeight = 18.sp
        )
    }
}

/**
 * Full-width outlined field in the app's colours. password masks the text, and keyboardType only
 * selects the soft keyboard layout.
 */
@Composable
private fun AccountField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    keyboardType: KeyboardType = KeyboardType.Text,
    password: Boolean = false,
    singleLine: Boolean = true,
) {
    // Multi-line fields start three lines tall. Single-line fields keep one line and do not grow.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        singleLine = singleLine,
        minLines = if (singleLine) 1 else 3,
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = warmWhite, unfocusedTextColor = warmWhite,
            focusedBorderColor = copper, unfocusedBorderColor = borderColor,
            focusedLabelColor = copper, unfocusedLabelColor = secondaryText, cursorColor = copper
        )
    )
}
