/*
 * Keeps the challenge and points state in ChallengeState, fills it from the backend and draws the
 * challenge screens. loadActiveChallenges loads the challenge definitions, and loadAccountProgress
 * loads the started challenges, ticked tasks and photo keys of the current account. Both end by
 * rebuilding completedChallenges, so it matches completedTasks whichever load finishes last.
 * ChallengesSection shows the detail of route.challenge when that id is among the loaded
 * challenges and falls back to the list otherwise. Task photos are tracked under keys of the form
 * "challengeId:taskId", which the detail, photo list and cache file code all share.
 */
package de.lanveria.untamednaturechallengeapp

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.widget.ImageView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import org.json.JSONArray

/** The challenge and points state that ChallengeApp hands to the challenge helpers. */
internal class ChallengeState(locationPrefs: SharedPreferences) {
    /**
     * Replaced as a whole list by loadActiveChallenges; the detail screen and the photo list look
     * challenges up here by id.
     */
    val activeChallenges = mutableStateOf(emptyList<ChallengeDefinition>())
    /**
     * Set on a failed load and cleared on the next successful one; ChallengeList shows it above
     * the challenges.
     */
    var challengesError by mutableStateOf<String?>(null)
    val selectedChallenge = mutableStateOf("")
    val startedChallenges = mutableStateListOf<String>()
    val completedChallenges = mutableStateListOf<String>()
    /**
     * Challenge id to the set of task ids ticked in it; an absent id means no ticked tasks.
     */
    val completedTasks = mutableStateMapOf<String, Set<String>>()
    /**
     * Entries have the form "challengeId:taskId", for each task that has an uploaded photo.
     */
    val remoteTaskPhotoKeys = mutableStateListOf<String>()
    /**
     * Under the same keys, the picked URI as text; TaskPhoto uses it to tell one picked photo from
     * the next.
     */
    val remoteTaskPhotoUris = mutableStateMapOf<String, String>()
    /**
     * Shared by every task toggle, so the toggles run one after another.
     */
    val challengeSyncMutex = Mutex()
    /**
     * Overwritten with the repository's total after loads and toggles.
     */
    val pointCount = mutableIntStateOf(0)
    val unlockedBadgeIds = mutableStateOf(emptySet<String>())

    // Filled again from the preferences that saveChallengeLocation writes.
    val challengeLocations = mutableStateMapOf<String, String>().apply {
        // Keys are challenge ids; values of any type other than String are skipped.
        locationPrefs.all.forEach { (id, location) -> if (location is String) put(id, location) }
    }
    val saveLocation = challengeLocationSaver(challengeLocations, locationPrefs)

    /** A challenge counts as completed exactly while all its tasks are ticked. */
    fun refreshCompletedChallenges() {
        // Rebuilt from scratch, so a challenge whose tasks were unticked drops out. A challenge
        // with no tasks never counts; with tasks a and b, the ticked set {a, b, c} completes it,
        // while {a} does not.
        completedChallenges.clear()
        activeChallenges.value
            .filter { challenge -> challenge.tasks.isNotEmpty() && challenge.tasks.all { it.id in completedTasks[challenge.id].orEmpty() } }
            .forEach { completedChallenges.add(it.id) }
    }
}

/**
 * The state lives for the composition and reads locations from the "challenge_locations"
 * preferences file.
 */
@Composable
internal fun rememberChallengeState(context: Context) =
    remember { ChallengeState(context.getSharedPreferences("challenge_locations", Context.MODE_PRIVATE)) }

/**
 * On failure the previously loaded list stays and only the error text is set.
 */
internal suspend fun loadActiveChallenges(backend: ChallengeBackend, state: ChallengeState) {
    try {
        state.activeChallenges.value = withContext(Dispatchers.IO) { parseActiveChallenges(backend.activeChallenges()) }
        state.challengesError = null
        // Progress may have arrived before these definitions, so completion is worked out again
        // against them.
        state.refreshCompletedChallenges()
    } catch (error: Exception) {
        state.challengesError = "Die Challenges konnten nicht geladen werden."
    }
}

/** Reads the account's points, badges and challenge progress again after every account change. */
internal suspend fun loadAccountProgress(
    account: LocalAccount?,
    accountRepository: AccountRepository,
    backend: ChallengeBackend,
    state: ChallengeState,
    knowledgeState: KnowledgeState,
) {
    // Cleared first, so a signed-out user or a newly chosen account starts with no leftover
    // progress.
    state.startedChallenges.clear()
    state.completedTasks.clear()
    state.remoteTaskPhotoKeys.clear()
    // Without an account the points, badges and knowledge task count fall back to 0 and empty.
    state.pointCount.intValue = account?.let { accountRepository.pointsForAccount(it.id) } ?: 0
    state.unlockedBadgeIds.value = account?.let { accountRepository.unlockedBadgeIds(it.id) }.orEmpty()
    knowledgeState.knowledgeTaskCount.intValue = account?.let { accountRepository.knowledgeTaskCount(it.id) } ?: 0
    // Null when signed out or when the backend call fails; the lists then stay empty.
    val progress = account?.let { runCatching { withContext(Dispatchers.IO) { backend.challengeProgress() } }.getOrNull() }
    if (progress != null) {
        // Turns an array of objects into (challenge_id, task_id) pairs; a missing array gives no
        // pairs.
        fun JSONArray?.pairs() = this?.let { array -> (0 until array.length()).map { array.getJSONObject(it) } }.orEmpty()
            .map { it.getString("challenge_id") to it.getString("task_id") }
        progress.optJSONArray("started")?.let { started -> (0 until started.length()).forEach { state.startedChallenges.add(started.getString(it)) } }
        // Pairs (c1,t1), (c1,t2), (c2,t1) become c1 → {t1, t2} and c2 → {t1}.
        progress.optJSONArray("tasks").pairs().groupBy({ it.first }, { it.second }).forEach { (id, tasks) -> state.completedTasks[id] = tasks.toSet() }
        // Pair (c1, t1) becomes the photo key "c1:t1".
        progress.optJSONArray("photos").pairs().forEach { (id, task) -> state.remoteTaskPhotoKeys.add("$id:$task") }
    }
    state.refreshCompletedChallenges()
}

@Composable
internal fun ChallengesSection(
    route: KnowledgeRoute,
    activeAccount: MutableState<LocalAccount?>,
    backend: ChallengeBackend,
    accountRepository: AccountRepository,
    state: ChallengeState,
    knowledgeState: KnowledgeState,
    onBack: () -> Unit,
    onOpenChallenge: (String) -> Unit,
    onOpenAnimal: (String) -> Unit,
    onOverlay: (String) -> Unit,
) {
    // A blank challenge id, or one not yet loaded, shows the list instead.
    val challenge = state.activeChallenges.value.firstOrNull { it.id == route.challenge }
    if (challenge == null) {
        ChallengeList(state, onOpenChallenge, onOverlay)
        return
    }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val account = activeAccount.value
    // One launcher serves every task, so the task whose button opened the picker is stored before
    // launch.
    var photoTaskId by remember { mutableStateOf("") }
    val photoLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) scope.launch {
            syncTaskPhoto(
                challenge.id, photoTaskId, state.remoteTaskPhotoKeys, state.remoteTaskPhotoUris, uri,
                state.startedChallenges, context, backend,
            )
        }
    }
    val ticked = state.completedTasks[challenge.id].orEmpty()

    ActionText("‹  ZURÜCK", onBack)
    Spacer(Modifier.height(10.dp))
    ScreenTitle(challenge.title, "${challenge.cadence.uppercase()} · ${challenge.duration}")
    Spacer(Modifier.height(14.dp))
    InfoCard {
        Text(challenge.description, color = secondaryText, fontSize = 13.sp, lineHeight = 20.sp)
        Spacer(Modifier.height(12.dp))
        // Signed out comes first, then completed over started, so a completed challenge never
        // offers a start.
        when {
            account == null -> Text("Melde dich an, um diese Challenge zu starten und Aufgaben abzuhaken.", color = warmWhite, fontSize = 12.sp)
            challenge.id in state.completedChallenges -> Text("Challenge abgeschlossen ✓", color = copper, fontSize = 12.sp)
            challenge.id in state.startedChallenges -> Text("Challenge gestartet", color = copper, fontSize = 12.sp)
            else -> ActionText("CHALLENGE STARTEN", {
                // The selectedChallenge state is passed, not this challenge's id; openChallenge
                // sets both to the same value.
                scope.launch { startSelectedChallenge(state.selectedChallenge, backend, context, state.startedChallenges, activeAccount) }
            })
        }
    }
    Spacer(Modifier.height(18.dp))
    SectionTitle("AUFGABEN")
    challenge.tasks.forEach { task ->
        Spacer(Modifier.height(10.dp))
        InfoCard {
            Text(
                "${if (task.id in ticked) "☑" else "☐"}  ${task.description}",
                color = warmWhite,
                fontSize = 13.sp,
                modifier = Modifier.clickable(enabled = account != null) {
                    scope.launch {
                        toggleSelectedTask(
                            task.id, state.selectedChallenge, state.challengeSyncMutex, backend, context,
                            state.completedChallenges, state.completedTasks, state.startedChallenges, accountRepository,
                            activeAccount, state.activeChallenges, state.pointCount, state.unlockedBadgeIds,
                        )
                    }
                },
            )
            if (account != null) {
                Spacer(Modifier.height(8.dp))
                ActionText("FOTO AUSWÄHLEN", { photoTaskId = task.id; photoLauncher.launch("image/*") })
            }
            val photoKey = "${challenge.id}:${task.id}"
            // Shown only once the task's key is among the uploaded photo keys; the picked URI may
            // be null, as it is for photos known only from loaded progress.
            if (photoKey in state.remoteTaskPhotoKeys) TaskPhoto(backend, state, task.id, state.remoteTaskPhotoUris[photoKey])
        }
    }
    Spacer(Modifier.height(18.dp))
    SectionTitle("ORT")
    Spacer(Modifier.height(8.dp))
    // Every keystroke is stored in the map and the preferences at once.
    OutlinedTextField(
        value = state.challengeLocations[challenge.id].orEmpty(),
        onValueChange = { state.saveLocation(challenge.id, it) },
        modifier = Modifier.fillMaxWidth(),
        label = ComposableSingletons.locationLabel,
        placeholder = ComposableSingletons.locationPlaceholder,
        singleLine = true,
        colors = textFieldColors,
    )
    // Animals name the challenges they fit by category or template id.
    RelatedAnimalPortraits(
        knowledgeState.animals.value.filter { challenge.category in it.challengeIds || challenge.templateId in it.challengeIds },
        onOpenAnimal,
    )
}

@Composable
private fun ChallengeList(state: ChallengeState, onOpenChallenge: (String) -> Unit, onOverlay: (String) -> Unit) {
    ScreenTitle("Challenges", "WOCHEN- & MONATSAUFGABEN")
    Spacer(Modifier.height(10.dp))
    ActionText("RANGLISTEN", { onOverlay("leaderboards") })
    ActionText("MEINE FOTOS", { onOverlay("photos") })
    Spacer(Modifier.height(12.dp))
    // The error sits above any challenges kept from an earlier load.
    state.challengesError?.let { Text(it, color = secondaryText, fontSize = 12.sp) }
    state.activeChallenges.value.forEach { challenge ->
        Column(Modifier.clickable { onOpenChallenge(challenge.id) }) {
            InfoCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    ChallengeIcon(challenge.icon)
                    Spacer(Modifier.width(12.dp))
                    Column {
                        Text(challenge.title, color = warmWhite, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                        Text("${challenge.cadence} · ${challenge.duration}", color = copper, fontSize = 11.sp)
                    }
                }
                Spacer(Modifier.height(8.dp))
                Text(challenge.description, color = secondaryText, fontSize = 12.sp, lineHeight = 18.sp)
                // Completed wins over started.
                if (challenge.id in state.completedChallenges) Text("Abgeschlossen ✓", color = copper, fontSize = 11.sp)
                else if (challenge.id in state.startedChallenges) Text("Gestartet", color = copper, fontSize = 11.sp)
            }
        }
        Spacer(Modifier.height(10.dp))
    }
}

/** Challenge icons name one of the app's drawables; any other text is shown as it is. */
@Composable
private fun ChallengeIcon(icon: String) {
    val drawable = when (icon) {
        "challenge_birds" -> R.drawable.challenge_birds
        "challenge_habitats" -> R.drawable.challenge_habitats
        "challenge_kingfisher" -> R.drawable.challenge_kingfisher
        "challenge_macro" -> R.drawable.challenge_macro
        "challenge_mammals" -> R.drawable.challenge_mammals
        "challenge_waterbirds" -> R.drawable.challenge_waterbirds
        else -> null
    }
    // Any value not in the table is drawn as 26sp text.
    if (drawable == null) Text(icon, fontSize = 26.sp)
    else Image(painterResource(drawable), null, Modifier.size(44.dp).clip(RoundedCornerShape(12.dp)))
}

/** Downloads the task's uploaded photo into the cache dir and draws it from that file. */
@Composable
private fun TaskPhoto(backend: ChallengeBackend, state: ChallengeState, taskId: String, pickedUri: String?) {
    val context = LocalContext.current
    // Restarts when the selected challenge, the task or the picked URI changes; any failure gives
    // null and nothing is drawn.
    val file by produceState<File?>(null, state.selectedChallenge.value, taskId, pickedUri) {
        value = runCatching {
            withContext(Dispatchers.IO) {
                // Each picked photo gets its own file, so a replaced one is a new file that the view loads.
                File(context.cacheDir, "task-${state.selectedChallenge.value}-$taskId-${pickedUri.hashCode()}.jpg").also {
                    writeImageToCache(it, loadTaskImage(backend, taskId, state.selectedChallenge))
                }
            }
        }.getOrNull()
    }
    file?.let { photo ->
        Spacer(Modifier.height(8.dp))
        FilePhoto(photo, "Foto zur Aufgabe $taskId")
    }
}

/** A stored photo, drawn from its file like the avatars in the chat and safety screens. */
@Composable
internal fun FilePhoto(file: File, description: String) {
    // The ImageView is made once; update sets the file and description again on each
    // recomposition.
    AndroidView(
        factory = { ImageView(it).apply { scaleType = ImageView.ScaleType.CENTER_CROP } },
        modifier = Modifier.fillMaxWidth().height(170.dp).clip(RoundedCornerShape(12.dp)),
        update = { view ->
            view.setImageURI(Uri.fromFile(file))
            view.contentDescription = description
        },
    )
}

@Composable
internal fun TaskPhotosScreen(state: ChallengeState, onBack: () -> Unit, onOpenChallenge: (String) -> Unit) {
    ActionText("‹  ZURÜCK", onBack)
    Spacer(Modifier.height(10.dp))
    ScreenTitle("Meine Fotos", "CHALLENGE-FOTOS")
    Spacer(Modifier.height(14.dp))
    if (state.remoteTaskPhotoKeys.isEmpty()) InfoCard(ComposableSingletons.emptyPhotosCard)
    state.remoteTaskPhotoKeys.forEach { key ->
        val (challengeId, taskId) = key.split(":", limit = 2)
        // Photos of challenges no longer loaded fall back to the raw ids as their title and text.
        val challenge = state.activeChallenges.value.firstOrNull { it.id == challengeId }
        InfoCard {
            Text(challenge?.title ?: challengeId, color = warmWhite, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Text(challenge?.tasks?.firstOrNull { it.id == taskId }?.description ?: taskId, color = secondaryText, fontSize = 12.sp)
            Spacer(Modifier.height(8.dp))
            // Opens the challenge detail, where TaskPhoto shows the picture.
            ActionText("FOTO ANSEHEN", { onOpenChallenge(challengeId) })
        }
        Spacer(Modifier.height(10.dp))
    }
}

@Composable
internal fun LeaderboardsOverlay(backend: ChallengeBackend, account: LocalAccount?, points: Int, onBack: () -> Unit) {
    // Null until the snapshot arrives, so the screen shows its connecting text meanwhile.
    val snapshot by produceState<LeaderboardSnapshot?>(null, account?.id) {
        value = withContext(Dispatchers.IO) { loadLeaderboardSnapshot(backend) }
    }
    LeaderboardsScreen(account, points, onBack, snapshot)
}
