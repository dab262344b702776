/*
 * Shows a filterable list of native animal profiles, a portrait screen with learning cards and a
 * multiple-choice quiz, and a short list of related portraits. The screens hold no filter,
 * favorite or progress state of their own. Every change goes out through a callback:
 * onFiltersChange gets a copied AnimalKnowledgeFilters, and favorite toggles and quiz completions
 * go out the same way. The caller must pass the updated values back in before the UI changes. Quiz
 * questions reuse the same profile fields shown on the learning cards, and the only local state is
 * the per-question error flag.
 */
package de.lanveria.untamednaturechallengeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun AnimalKnowledgeScreen(
    animals: List<AnimalProfile>,
    filters: AnimalKnowledgeFilters,
    tourSearchModifier: Modifier = Modifier,
    onFiltersChange: (AnimalKnowledgeFilters) -> Unit,
    onOpenAnimal: (String) -> Unit,
    onToggleFavorite: (String) -> Unit,
) {
    // The trimmed query is used only for matching, while the text field keeps showing the
    // untrimmed filters.query so the user's input is not altered. A query that is blank after
    // trimming disables the text condition.
    val normalizedQuery = filters.query.trim()
    // An animal is kept only if all four conditions hold. "Alle" switches off the group or habitat
    // check. Habitat must be an exact element of habitatTags. Text matches a case-insensitive
    // substring of name, scientific name or summary. For example, the query " specht " becomes
    // "specht" and matches a name like "Buntspecht".
    val filteredAnimals = animals.filter { animal ->
        (filters.group == "Alle" || animal.group == filters.group) &&
            (filters.habitat == "Alle" || animal.habitatTags.contains(filters.habitat)) &&
            (!filters.favoritesOnly || animal.isFavorite) &&
            (normalizedQuery.isEmpty() ||
                animal.name.contains(normalizedQuery, ignoreCase = true) ||
                animal.scientificName.contains(normalizedQuery, ignoreCase = true) ||
                animal.summary.contains(normalizedQuery, ignoreCase = true))
    }

    ScreenTitle("Tierwissen", "HEIMISCHE WILDTIERE")
    Spacer(Modifier.height(10.dp))
    Text(
        "Entdecke heimische Tiere und lerne, sie mit Rücksicht auf ihren Lebensraum zu fotografieren.",
        fontSize = 14.sp,
        lineHeight = 21.sp,
        color = secondaryText,
    )
    Spacer(Modifier.height(17.dp))

    // The field is fully controlled: the raw text goes out through onFiltersChange and appears
    // only once the caller passes back filters holding the new query.
    OutlinedTextField(
        value = filters.query,
        onValueChange = { onFiltersChange(filters.copy(query = it)) },
        modifier = Modifier.fillMaxWidth().then(tourSearchModifier),
        label = { Text("Nach Tierart oder Wissen suchen") },
        placeholder = { Text("z. B. Fledermaus, Buntspecht …") },
        singleLine = true,
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = warmWhite,
            unfocusedTextColor = warmWhite,
            cursorColor = copper,
            focusedBorderColor = copper,
            unfocusedBorderColor = borderColor,
            focusedLabelColor = copper,
            unfocusedLabelColor = secondaryText,
        ),
    )

    Spacer(Modifier.height(17.dp))
    SectionTitle("TIERGRUPPE")
    Spacer(Modifier.height(9.dp))
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Chip labels are compared by plain string equality with animal.group, so they must match
        // the group values exactly. If filters.group holds any other value, no chip is highlighted
        // and the list may be empty.
        listOf("Alle", "Vögel", "Säugetiere", "Insekten").forEach { group ->
            AnimalFilterChip(
                label = group,
                selected = filters.group == group,
                onClick = { onFiltersChange(filters.copy(group = group)) },
            )
        }
    }

    Spacer(Modifier.height(16.dp))
    SectionTitle("LEBENSRAUM")
    Spacer(Modifier.height(9.dp))
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // These labels are matched against entries of habitatTags, and "Alle" again acts as the
        // no-filter value.
        listOf("Alle", "Wald", "Gewässer", "Wiese", "Siedlung").forEach { habitat ->
            AnimalFilterChip(
                label = habitat,
                selected = filters.habitat == habitat,
                onClick = { onFiltersChange(filters.copy(habitat = habitat)) },
            )
        }
    }

    Spacer(Modifier.height(12.dp))
    AnimalFilterChip(
        label = "★ Nur Favoriten",
        selected = filters.favoritesOnly,
        onClick = { onFiltersChange(filters.copy(favoritesOnly = !filters.favoritesOnly)) },
    )

    Spacer(Modifier.height(20.dp))
    // The count reflects the filtered list, so it reads 0 whenever the empty-state card below is
    // shown.
    SectionTitle("${filteredAnimals.size} TIERPORTRÄTS")
    Spacer(Modifier.height(10.dp))
    if (filteredAnimals.isEmpty()) {
        InfoCard {
            Text(
                "Für diese Filter gibt es noch keine passenden Tierporträts. Passe die Tierart, den Lebensraum oder die Suche an.",
                fontSize = 13.sp,
                lineHeight = 20.sp,
                color = secondaryText,
            )
        }
    } else {
        // Cards forward only the animal id, and the caller resolves the id to the profile to open
        // or update.
        filteredAnimals.forEach { animal ->
            AnimalListCard(
                animal = animal,
                onOpen = { onOpenAnimal(animal.id) },
                onToggleFavorite = { onToggleFavorite(animal.id) },
            )
            Spacer(Modifier.height(11.dp))
        }
    }
}

@Composable
fun AnimalPortraitScreen(
    animal: AnimalProfile,
    animals: List<AnimalProfile>,
    completedKnowledgeTasks: Set<Int>,
    hasAccount: Boolean,
    onCompleteKnowledgeTask: (Int) -> Unit,
    relatedChallenges: List<Pair<String, String>>,
    onBack: () -> Unit,
    onToggleFavorite: () -> Unit,
    onOpenChallenge: (String) -> Unit,
) {
    // The back label is a clickable Text rather than a button; the vertical padding widens its
    // touch area.
    Text(
        "‹  ZURÜCK",
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
        color = copper,
        modifier = Modifier.clickable(onClick = onBack).padding(vertical = 7.dp),
    )
    Spacer(Modifier.height(10.dp))
    ScreenTitle(animal.name, "${animal.group.uppercase()} · TIERPORTRÄT")
    Spacer(Modifier.height(14.dp))

    InfoCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier.size(52.dp).clip(RoundedCornerShape(14.dp)).background(Color(0xFF211C18)),
                contentAlignment = Alignment.Center,
            ) { Text(animal.icon, fontSize = 27.sp) }
            Spacer(Modifier.width(12.dp))
            Column {
                Text(animal.name, fontSize = 18.sp, fontWeight = FontWeight.Bold, color = warmWhite)
                Text(animal.scientificName, fontSize = 12.sp, color = copper)
            }
        }
        Spacer(Modifier.height(12.dp))
        Text(animal.summary, fontSize = 13.sp, lineHeight = 20.sp, color = secondaryText)
        Spacer(Modifier.height(14.dp))
        // The label follows animal.isFavorite as passed in, so it only flips after the caller
        // supplies a profile with the toggled flag.
        ActionText(
            text = if (animal.isFavorite) "★ AUS FAVORITEN ENTFERNEN" else "☆ ALS FAVORIT MERKEN",
            onClick = onToggleFavorite,
        )
    }

    Spacer(Modifier.height(19.dp))
    SectionTitle("LERNKARTEN")
    Spacer(Modifier.height(10.dp))
    AnimalLearningCard("LEBENSRAUM", animal.habitat)
    Spacer(Modifier.height(10.dp))
    AnimalLearningCard("VERHALTEN", animal.behavior)
    Spacer(Modifier.height(10.dp))
    AnimalLearningCard("WILDLIFE-FOTOGRAFIE", animal.photography)

    Spacer(Modifier.height(19.dp))
    SectionTitle("LERNAUFGABEN")
    Spacer(Modifier.height(9.dp))
    Text(
        "Beantworte Fragen zu diesem Tierporträt. Jede richtige Antwort zählt einmal und bringt einen Punkt.",
        fontSize = 12.sp,
        lineHeight = 18.sp,
        color = secondaryText,
    )
    Spacer(Modifier.height(10.dp))
    // Exactly five tasks with indices 0 to 4 are rendered, matching the five prompts and the cases
    // of knowledgeStatement. A task shows as done when its index is in completedKnowledgeTasks,
    // and a correct answer reports that same index.
    repeat(5) { index ->
        AnimalKnowledgeQuestion(
            animal = animal,
            animals = animals,
            taskIndex = index,
            completed = index in completedKnowledgeTasks,
            hasAccount = hasAccount,
            onCorrect = { onCompleteKnowledgeTask(index) },
        )
        Spacer(Modifier.height(10.dp))
    }

    Spacer(Modifier.height(19.dp))
    SectionTitle("PASSENDE CHALLENGES")
    Spacer(Modifier.height(10.dp))
    // Each pair is destructured as id then title; only the id is passed on when tapped.
    relatedChallenges.forEach { (id, title) ->
        ActionText(
            text = "$title  →",
            onClick = { onOpenChallenge(id) },
        )
        Spacer(Modifier.height(9.dp))
    }
}

/**
 * Maps a task index to the profile field a question is about. Indices 0 to 3 pick the card texts,
 * and any other index falls through to the scientific name.
 */
private fun knowledgeStatement(animal: AnimalProfile, taskIndex: Int): String = when (taskIndex) {
    0 -> animal.summary
    1 -> animal.habitat
    2 -> animal.behavior
    3 -> animal.photography
    else -> animal.scientificName
}

@Composable
private fun AnimalKnowledgeQuestion(
    animal: AnimalProfile,
    animals: List<AnimalProfile>,
    taskIndex: Int,
    completed: Boolean,
    hasAccount: Boolean,
    onCorrect: () -> Unit,
) {
    // The list is indexed directly by taskIndex, so taskIndex must be 0 to 4 or prompts[taskIndex]
    // throws.
    val prompts = listOf(
        "TIERPORTRÄT",
        "LEBENSRAUM",
        "VERHALTEN",
        "WILDLIFE-FOTOGRAFIE",
        "WISSENSCHAFTLICHER NAME",
    )
    val correctAnswer = knowledgeStatement(animal, taskIndex)
    // Distractors are the same field from other animals, in list order. Any that equal the correct
    // text are dropped and duplicates are removed, leaving at most two. With fewer distinct
    // animals there are fewer options; with no other animals the correct answer is the only
    // option.
    val wrongAnswers = animals
        .asSequence()
        .filter { it.id != animal.id }
        .map { knowledgeStatement(it, taskIndex) }
        .filter { it != correctAnswer }
        .distinct()
        .take(2)
        .toList()
    val allOptions = listOf(correctAnswer) + wrongAnswers
    // Rotate the options so the correct answer's position varies per animal and task.
    val rotation = (animal.id.length + taskIndex) % allOptions.size
    val options = allOptions.drop(rotation) + allOptions.take(rotation)
    // Keying remember on taskIndex and animal id resets the error hint when the composable is
    // reused for another question or animal.
    var showError by remember(taskIndex, animal.id) { mutableStateOf(false) }

    InfoCard {
        Text(prompts[taskIndex], fontSize = 11.sp, fontWeight = FontWeight.Bold, color = copper)
        Spacer(Modifier.height(7.dp))
        Text(
            if (taskIndex == 4) "Wie lautet der wissenschaftliche Name von ${animal.name}?"
            else "Welche Aussage gehört bei ${animal.name} zu diesem Abschnitt?",
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            color = warmWhite,
        )
        Spacer(Modifier.height(9.dp))
        // Completion is checked first, so a solved task shows its point even if hasAccount is
        // false.
        if (completed) {
            Text("Erfolgreich abgeschlossen ✓ · 1 Punkt", fontSize = 12.sp, color = copper)
        } else if (!hasAccount) {
            Text(
                "Melde dich an, um diese Lernaufgabe abzuschließen.",
                fontSize = 12.sp,
                color = secondaryText,
            )
        } else {
            options.forEach { option ->
                ActionText(
                    text = option,
                    onClick = {
                        if (option == correctAnswer) {
                            showError = false
                            // Nothing is marked locally here; the options stay visible until the
                            // caller adds this index to completedKnowledgeTasks.
                            onCorrect()
                        } else {
                            showError = true
                        }
                    },
                )
                Spacer(Modifier.height(7.dp))
            }
            if (showError) {
                Text(
                    "Noch nicht richtig. Lies die Lernkarte und versuche es erneut.",
                    fontSize = 12.sp,
                    color = secondaryText,
                )
            }
        }
    }
}

@Composable
fun RelatedAnimalPortraits(
    animals: List<AnimalProfile>,
    onOpenAnimal: (String) -> Unit,
) {
    // An empty list renders nothing at all, not even the spacing or section title.
    if (animals.isEmpty()) return
    Spacer(Modifier.height(19.dp))
    SectionTitle("PASSENDE TIERPORTRÄTS")
    Spacer(Modifier.height(10.dp))
    animals.forEach { animal ->
        ActionText(
            text = "${animal.icon} ${animal.name}  →",
            onClick = { onOpenAnimal(animal.id) },
        )
        Spacer(Modifier.height(9.dp))
    }
}

@Composable
private fun AnimalFilterChip(label: String, selected: Boolean, onClick: () -> Unit) {
    // The chip is a styled Text. Selection changes font weight, text color, background and border
    // color, and the rounded clip keeps the background and ripple inside the corners.
    Text(
        label,
        fontSize = 12.sp,
        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
        color = if (selected) warmWhite else secondaryText,
        modifier = Modifier
            .clip(RoundedCornerShape(10.dp))
            .background(if (selected) Color(0xFF35271E) else cardColor)
            .border(1.dp, if (selected) copper else borderColor, RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 9.dp),
    )
}

@Composable
private fun AnimalListCard(
    animal: AnimalProfile,
    onOpen: () -> Unit,
    onToggleFavorite: () -> Unit,
) {
    // The whole card opens the portrait; the star below has its own clickable, so tapping it
    // toggles the favorite instead.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(cardColor)
            .border(1.dp, borderColor, RoundedCornerShape(18.dp))
            .clickable(onClick = onOpen)
            .padding(15.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier.size(45.dp).clip(RoundedCornerShape(12.dp)).background(Color(0xFF211C18)),
                contentAlignment = Alignment.Center,
            ) { Text(animal.icon, fontSize = 24.sp) }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(animal.name, fontSize = 15.sp, fontWeight = FontWeight.Bold, color = warmWhite)
                Spacer(Modifier.height(4.dp))
                Text(animal.group, fontSize = 11.sp, color = copper)
            }
            Text(
                if (animal.isFavorite) "★" else "☆",
                fontSize = 25.sp,
                color = copper,
                modifier = Modifier
                    .semantics {
                        // The star glyph alone says nothing to screen readers, so the description
                        // states the action a tap will perform.
                        contentDescription = if (animal.isFavorite) "Favorit entfernen" else "Favorit merken"
                    }
                    .clickable(onClick = onToggleFavorite)
                    .padding(5.dp),
            )
        }
        Spacer(Modifier.height(10.dp))
        Text(animal.summary, fontSize = 12.sp, lineHeight = 18.sp, color = secondaryText)
    }
}

@Composable
private fun AnimalLearningCard(title: String, body: String) {
    // Learning cards use a fixed small bold title above the body text, the same layout for the
    // habitat, behavior and photography sections.
    InfoCard {
        Text(title, fontSize = 11.sp, fontWeight = FontWeight.Bold, color = copper, letterSpacing = 0.5.sp)
        Spacer(Modifier.height(8.dp))
        Text(body, fontSize = 13.sp, lineHeight = 20.sp, color = warmWhite)
    }
}
