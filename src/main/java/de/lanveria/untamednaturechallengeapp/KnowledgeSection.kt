package de.lanveria.untamednaturechallengeapp

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The animal catalogue, its filters and the learning-task state that saveKnowledgeTask updates. */
internal class KnowledgeState {
    val animals = mutableStateOf(emptyList<AnimalProfile>())
    val filters = mutableStateOf(AnimalKnowledgeFilters())
    val knowledgeTaskCount = mutableIntStateOf(0)
    val completedKnowledgeTasks = mutableStateOf(emptySet<Int>())
}

@Composable
internal fun rememberKnowledgeState() = remember { KnowledgeState() }

/**
 * One thread for all work on the animal database, its closing included, process-wide: a sync still
 * running for an activity that was just replaced would otherwise hold the file locked against the
 * new one's reads, and a close from another thread would cut its transaction off.
 */
internal val knowledgeDatabaseDispatcher = Dispatchers.IO.limitedParallelism(1)

/** Refreshes the stored catalogue from the backend, keeping favourites; offline the stored animals show. */
internal suspend fun loadKnowledgeCatalog(backend: ChallengeBackend, animalDatabase: AnimalKnowledgeDatabase): List<AnimalProfile> =
    withContext(knowledgeDatabaseDispatcher) {
        runCatching { animalDatabase.syncCatalog(parseKnowledgeCatalog(backend.knowledgeCatalog())) }
        animalDatabase.getAllAnimals()
    }

@Composable
internal fun KnowledgeSection(
    route: KnowledgeRoute,
    account: LocalAccount?,
    accountRepository: AccountRepository,
    animalDatabase: AnimalKnowledgeDatabase,
    state: KnowledgeState,
    challengeState: ChallengeState,
    tourSearchModifier: Modifier,
    onRouteChange: (KnowledgeRoute) -> Unit,
    onOpenChallenge: (String) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val toggleFavorite: (String) -> Unit = { id ->
        val favorite = state.animals.value.firstOrNull { it.id == id }?.isFavorite == true
        scope.launch {
            state.animals.value = withContext(knowledgeDatabaseDispatcher) {
                animalDatabase.setFavorite(id, !favorite)
                animalDatabase.getAllAnimals()
            }
        }
    }
    val animal = state.animals.value.firstOrNull { it.id == route.animalId }
    if (animal == null) {
        AnimalKnowledgeScreen(
            animals = state.animals.value,
            filters = state.filters.value,
            tourSearchModifier = tourSearchModifier,
            onFiltersChange = { state.filters.value = it },
            onOpenAnimal = { onRouteChange(route.copy(animalId = it)) },
            onToggleFavorite = toggleFavorite,
        )
        return
    }
    LaunchedEffect(account?.id, animal.id) {
        state.completedKnowledgeTasks.value = account?.let { accountRepository.completedKnowledgeTasks(it.id, animal.id) }.orEmpty()
    }
    AnimalPortraitScreen(
        animal = animal,
        animals = state.animals.value,
        completedKnowledgeTasks = state.completedKnowledgeTasks.value,
        hasAccount = account != null,
        onCompleteKnowledgeTask = { taskIndex ->
            if (account != null) scope.launch {
                saveKnowledgeTask(
                    accountRepository, account.id, animal, context, taskIndex, challengeState.pointCount,
                    state.completedKnowledgeTasks, state.knowledgeTaskCount, challengeState.unlockedBadgeIds,
                )
            }
        },
        // Challenges fit an animal when their category or template id is among its challengeIds.
        relatedChallenges = challengeState.activeChallenges.value
            .filter { it.category in animal.challengeIds || it.templateId in animal.challengeIds }
            .map { it.id to it.title },
        onBack = { onRouteChange(route.copy(animalId = "")) },
        onToggleFavorite = { toggleFavorite(animal.id) },
        onOpenChallenge = onOpenChallenge,
    )
}
