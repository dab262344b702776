/*
 * Builds the app's root screen: it creates the backend, the repositories and the animal database
 * once, restores a kept session, and loads challenges, progress and the animal catalog. A
 * scrolling row of section tabs sits above a scrolling content column. That column shows a pending
 * report first, then any overlay named by the overlay string, and otherwise the section for
 * route.tab. All screens share the active account, the route, the overlay and the report target
 * held here, and change them only through the callbacks passed down. The guided tour moves through
 * tourSteps by resetting these same values, and it marks each step's target with a border.
 */
package de.lanveria.untamednaturechallengeapp

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Order here is the order of the tab row; the names are also the values route.tab is compared
 * against below, and "Start" matches no branch, so it falls to the home content in the final else.
 */
private val sections = listOf("Start", "Challenges", "Tierwissen", "Community", "Chats", "Sicherheit", "Profil")

/** One step a section; the search field and the chat title are marked through their screens' modifiers. */
private val tourSteps = listOf(
    ChallengeTourStep("Willkommen", "Hier beginnt dein Weg: Naturwissen, eigene Beobachtungen und fotografische Aufgaben.", "Start", "Start"),
    ChallengeTourStep("Challenges", "Wochen- und Monatsaufgaben starten, Aufgaben abhaken und Fotos hinzufügen.", "Challenges", "Challenges"),
    ChallengeTourStep("Tierwissen", "Suche heimische Tiere, filtere nach Gruppe und Lebensraum und löse Lernaufgaben.", "Tierwissen", "search"),
    ChallengeTourStep("Community", "Teile Naturmomente mit Text und Foto und kommentiere Beiträge.", "Community", "Community"),
    ChallengeTourStep("Chats", "Schreibe im Gruppenchat oder privat mit anderen Mitgliedern.", "Chats", "chats"),
    ChallengeTourStep("Sicherheit", "Melde oder blockiere Nutzer, wenn etwas nicht in Ordnung ist.", "Sicherheit", "Sicherheit"),
    ChallengeTourStep("Profil", "Dein Konto, deine Punkte, Abzeichen und Ranglisten.", "Profil", "Profil"),
)

/**
 * appInForeground restarts the session restore effect and is handed on to ChatSection.
 */
@Composable
fun ChallengeApp(appInForeground: Boolean) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Created once; each is closed through its disposer when the app leaves composition.
    val backend = remember { ChallengeBackend(context) }
    val accountRepository = remember { ApiAccountRepository(context, backend) }
    // Blocks stay on this device, as SafetyScreen tells its users.
    val blockRepository = remember { LocalBlockRepository(context, accountRepository) }
    val chatRepository = remember { ApiChatRepository(accountRepository, backend, blockRepository) }
    val communityRepository = remember { LocalCommunityRepository(context, accountRepository) }
    val moderationRepository = remember { LocalModerationRepository(context, accountRepository, communityRepository, chatRepository) }
    val animalDatabase = remember { AnimalKnowledgeDatabase(context) }
    DisposableEffect(accountRepository) { AccountRepositoryDisposer(accountRepository) }
    DisposableEffect(blockRepository) { BlockRepositoryDisposer(blockRepository) }
    DisposableEffect(chatRepository) { ChatRepositoryDisposer(chatRepository) }
    DisposableEffect(communityRepository) { CommunityRepositoryDisposer(communityRepository) }
    DisposableEffect(moderationRepository) { ModerationRepositoryDisposer(moderationRepository) }
    DisposableEffect(animalDatabase) { AnimalKnowledgeDatabaseDisposer(animalDatabase) }

    val activeAccount = remember { mutableStateOf<LocalAccount?>(null) }
    // Kept apart from activeAccount, because a session can survive while the account failed to
    // load; it is re-read from the backend after every sign-in, sign-out or deletion.
    var backendSignedIn by remember { mutableStateOf(backend.isSignedIn) }
    // Opens on the Start tab with every other route field empty.
    var route by remember { mutableStateOf(KnowledgeRoute("Start", "", "", "")) }
    // A screen shown over the current section ("login", "register", "edit", "badges", ...).
    var overlay by remember { mutableStateOf("") }
    var reportTarget by remember { mutableStateOf<ReportTarget?>(null) }
    // -1 means no tour is running; otherwise the value is an index into tourSteps.
    var tourStep by remember { mutableIntStateOf(-1) }
    // Kept here, so a report from a conversation or a post returns to it.
    val chatRoom = remember { mutableStateOf<ChatRoom?>(null) }
    val selectedCommunityPostId = remember { mutableStateOf("") }
    val account = activeAccount.value

    // A kept backend session restores the account at start and whenever the app returns to the
    // foreground. A failed refresh leaves the session, so the profile still offers signing out.
    LaunchedEffect(appInForeground) {
        if (appInForeground && backend.isSignedIn) {
            // runCatching turns any failed refresh into a null account, while backendSignedIn
            // below still reports the kept session.
            activeAccount.value = runCatching { withContext(Dispatchers.IO) { refreshAccount(accountRepository) } }.getOrNull()
        }
        backendSignedIn = backend.isSignedIn
    }

    val challengeState = rememberChallengeState(context)
    val knowledgeState = rememberKnowledgeState()
    // Keyed on the account id, so signing in, signing out or switching accounts reloads progress
    // first and then the animal catalog; the first run happens with a null id.
    LaunchedEffect(account?.id) {
        loadAccountProgress(account, accountRepository, backend, challengeState, knowledgeState)
        knowledgeState.animals.value = loadKnowledgeCatalog(backend, animalDatabase)
    }
    // Runs once per composition, independent of the account.
    LaunchedEffect(Unit) { loadActiveChallenges(backend, challengeState) }

    // Returns null on success or the failure's message for the calling screen to show; a success
    // also closes the overlay and lands on the Profil tab.
    val onAccountResult: (AccountResult<LocalAccount>) -> String? = { result ->
        when (result) {
            is AccountResult.Success -> {
                activeAccount.value = result.value
                backendSignedIn = backend.isSignedIn
                overlay = ""
                route = route.copy(tab = "Profil")
                null
            }
            is AccountResult.Failure -> result.message
        }
    }
    // A cancelled pick gives a null uri, and a pick that returns after signing out has no account
    // id; both are ignored.
    val profilePhotoLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        val accountId = activeAccount.value?.id
        if (uri != null && accountId != null) {
            scope.launch { importProfilePhoto(accountId, context, accountRepository, uri, activeAccount) }
        }
    }
    // Remembers the tab it was opened from, so ChallengesSection's back action returns there:
    // opening challenge "c1" from Tierwissen sets tab Challenges and challengeBackTab
    // "Tierwissen", and back restores Tierwissen with challenge cleared.
    val openChallenge: (String) -> Unit = { id ->
        challengeState.selectedChallenge.value = id
        route = route.copy(tab = "Challenges", challenge = id, challengeBackTab = route.tab)
    }
    // Each step shows its section's own screen, with nothing left open over it or inside it.
    val showTourStep: (Int) -> Unit = { step ->
        tourStep = step
        tourSteps.getOrNull(step)?.let {
            // A fresh route also drops any open challenge or animal from the previous screen.
            route = KnowledgeRoute(it.screen, "", "", "")
            overlay = ""
            reportTarget = null
            chatRoom.value = null
            selectedCommunityPostId.value = ""
        }
    }
    // The marked target scrolls into view, so a tab at the row's end is seen on a narrow screen.
    val tourTargetRequester = remember { BringIntoViewRequester() }
    // Runs on every step change; stepping to -1 skips the scroll.
    LaunchedEffect(tourStep) { if (tourStep >= 0) tourTargetRequester.bringIntoView() }
    // Only the current step's target gets the border; with tourStep -1, getOrNull gives null and
    // every caller gets a plain Modifier.
    val tourTarget: (String) -> Modifier = { target ->
        if (tourSteps.getOrNull(tourStep)?.target == target) {
            Modifier.bringIntoViewRequester(tourTargetRequester).border(2.dp, copper, RoundedCornerShape(10.dp))
        } else {
            Modifier
        }
    }

    Column(Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // A tab tap closes overlays and reports but keeps the rest of the route, the open chat
            // room and the selected post.
            sections.forEach { section ->
                Text(
                    section,
                    color = if (route.tab == section) warmWhite else secondaryText,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = tourTarget(section)
                        .clip(RoundedCornerShape(10.dp))
                        .background(if (route.tab == section) cardColor else background)
                        .clickable { route = route.copy(tab = section); overlay = ""; reportTarget = null }
                        .padding(horizontal = 11.dp, vertical = 8.dp),
                )
            }
        }
        // weight(1f) lets the content take the height left under the tab row and scroll on its
        // own.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp)) {
            tourSteps.getOrNull(tourStep)?.let { step ->
                InfoCard {
                    Text(step.title, color = warmWhite, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(6.dp))
                    Text(step.description, color = secondaryText, fontSize = 13.sp, lineHeight = 20.sp)
                    Spacer(Modifier.height(10.dp))
                    // On the last step WEITER passes -1 and ends the tour, leaving the last step's
                    // screen shown.
                    ActionText("WEITER", { showTourStep(if (tourStep + 1 < tourSteps.size) tourStep + 1 else -1) })
                    ActionText("BEENDEN", { tourStep = -1 })
                }
                Spacer(Modifier.height(16.dp))
            }
            val target = reportTarget
            when {
                // A pending report outranks every overlay and tab. Success clears reportTarget and
                // returns null, so the when falls back to whatever was under it; a failure returns
                // the message to ReportScreen.
                target != null -> ReportScreen(target, onBack = { reportTarget = null }) { reason ->
                    when (val result = withContext(Dispatchers.IO) { reportContent(moderationRepository, target, reason) }) {
                        is SafetyResult.Success -> { reportTarget = null; null }
                        is SafetyResult.Failure -> result.message
                    }
                }
                overlay == "login" -> LoginScreen(
                    onBack = { overlay = "" },
                    onRegister = { overlay = "register" },
                    onSubmit = { email, password -> onAccountResult(executeAccountAction { accountRepository.signIn(email, password) }) },
                )
                // register's success value wraps the account, so it is unwrapped into a plain
                // LocalAccount result before onAccountResult handles it.
                overlay == "register" -> RegistrationScreen(
                    onBack = { overlay = "" },
                    onSignIn = { overlay = "login" },
                    onSubmit = { input ->
                        val result = executeAccountAction { accountRepository.register(input) }
                        onAccountResult(if (result is AccountResult.Success) AccountResult.Success(result.value.account) else result as AccountResult.Failure)
                    },
                )
                // Needs an account; with overlay "edit" and no account, the when falls through to
                // the current tab's content.
                overlay == "edit" && account != null -> LocalProfileEditScreen(account, onBack = { overlay = "" }) { username, location, about ->
                    onAccountResult(executeAccountAction { accountRepository.updateProfile(account.id, username, location, about) })
                }
                overlay == "badges" -> BadgesScreen(account, challengeState, knowledgeState, onBack = { overlay = "" })
                overlay == "photos" -> TaskPhotosScreen(challengeState, onBack = { overlay = "" }, onOpenChallenge = { overlay = ""; openChallenge(it) })
                // The points are read from challengeState, so the overlay shows the same count as
                // the rest of the app.
                overlay == "leaderboards" -> LeaderboardsOverlay(backend, account, challengeState.pointCount.intValue, onBack = { overlay = "" })
                overlay == "moderation" -> ModerationOverlay(account, moderationRepository, onBack = { overlay = "" })
                // Gets the MutableState itself instead of the current account, so its actions read
                // the account at the moment they run. Back clears the open challenge and uses the
                // stored back tab, or "Challenges" when none was stored.
                route.tab == "Challenges" -> ChallengesSection(
                    route, activeAccount, backend, accountRepository, challengeState, knowledgeState,
                    onBack = { route = route.copy(tab = route.challengeBackTab.ifBlank { "Challenges" }, challenge = "", challengeBackTab = "") },
                    onOpenChallenge = openChallenge,
                    onOpenAnimal = { route = route.copy(tab = "Tierwissen", animalId = it) },
                    onOverlay = { overlay = it },
                )
                // onRouteChange replaces the whole route, which lets this section set the tab and
                // the animal together.
                route.tab == "Tierwissen" -> KnowledgeSection(
                    route, account, accountRepository, animalDatabase, knowledgeState, challengeState,
                    tourSearchModifier = tourTarget("search"),
                    onRouteChange = { route = it },
                    onOpenChallenge = openChallenge,
                )
                route.tab == "Community" -> CommunitySection(
                    account, selectedCommunityPostId, communityRepository, blockRepository,
                    onSignIn = { overlay = "login" },
                    onReport = { reportTarget = it },
                )
                // The tour marks the whole chat section through this modifier.
                route.tab == "Chats" -> ChatSection(
                    account, appInForeground, chatRoom, chatRepository, blockRepository,
                    modifier = tourTarget("chats"),
                    onOverlay = { overlay = it },
                    onReport = { reportTarget = it },
                )
                route.tab == "Sicherheit" -> SafetySection(
                    account, accountRepository, blockRepository,
                    onSignIn = { overlay = "login" },
                    onReport = { reportTarget = it },
                )
                route.tab == "Profil" -> {
                    ScreenTitle("Profil", "DEIN KONTO")
                    Spacer(Modifier.height(16.dp))
                    AccountAvatar(account)
                    Spacer(Modifier.height(16.dp))
                    AccountProfilePanel(
                        account = account,
                        backendSignedIn = backendSignedIn,
                        onSignIn = { overlay = "login" },
                        onRegister = { overlay = "register" },
                        onEdit = { overlay = "edit" },
                        onPickPhoto = { profilePhotoLauncher.launch("image/*") },
                        onSignOut = {
                            scope.launch {
                                // Signing out runs on the IO dispatcher before the account is
                                // cleared on the composition's scope.
                                withContext(Dispatchers.IO) { accountRepository.signOut() }
                                activeAccount.value = null
                                backendSignedIn = backend.isSignedIn
                            }
                        },
                        onDeleteAccount = { password ->
                            when (val result = executeAccountAction { accountRepository.deleteAccount(password) }) {
                                is AccountResult.Success -> {
                                    // A deleted account is cleared locally at once, and the
                                    // session flag is read again from the backend.
                                    activeAccount.value = null
                                    backendSignedIn = backend.isSignedIn
                                    ""
                                }
                                is AccountResult.Failure -> result.message
                            }
                        },
                    )
                    Spacer(Modifier.height(12.dp))
                    ProfileProgress(account, challengeState, onOverlay = { overlay = it })
                }
                else -> {
                    // Reached for "Start" and for any tab value not named above.
                    InfoCard(ComposableSingletons.heroTitle)
                    Spacer(Modifier.height(12.dp))
                    InfoCard(ComposableSingletons.appTitle)
                    Spacer(Modifier.height(12.dp))
                    // Starts the tour at its first step, which also resets the route to that
                    // step's screen.
                    ActionText("RUNDGANG STARTEN", { showTourStep(0) })
                    Spacer(Modifier.height(12.dp))
                    InfoCard(ComposableSingletons.copyrightHeader)
                }
            }
        }
    }
}
