/*
 * Shows a leaderboard screen with five tabs. The selected tab key picks one list from the optional
 * snapshot, passes it through competitionRanks, and renders the ranked rows in a card headed by a
 * title for the current Berlin week or month. The month label lives in produced state that a loop
 * refreshes after each Berlin midnight, while the week start is recomputed on every recomposition.
 * A second card shows the signed-in account's local point total, independent of the snapshot.
 */
package de.lanveria.untamednaturechallengeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * All date math on this screen is done in this zone, so week and month boundaries follow Berlin
 * local time rather than the device zone.
 */
private val berlinZone: ZoneId = ZoneId.of("Europe/Berlin")
private val monthFormat: DateTimeFormatter =
    DateTimeFormatter.ofPattern("MMMM yyyy", Locale.GERMAN)
private val weekFormat: DateTimeFormatter =
    DateTimeFormatter.ofPattern("dd.MM.", Locale.GERMAN)

@Composable
fun LeaderboardsScreen(
    account: LocalAccount?,
    localTotalPoints: Int,
    onBack: () -> Unit,
    snapshot: LeaderboardSnapshot? = null,
    initialView: String = "Woche",
) {
    // Keyed on initialView, so the selection resets when the caller passes a different initial
    // tab; otherwise it survives recomposition and saved-state restoration. The stored string must
    // match the tab keys used in the when blocks below.
    var view by rememberSaveable(initialView) { mutableStateOf(initialView) }
    // Refreshes the current month once per day at Berlin midnight.
    val currentMonth by produceState(initialValue = berlinMonthAt(Instant.now())) {
        while (true) {
            val now = Instant.now()
            value = berlinMonthAt(now)
            // Despite its name, nextMonth is the start of the following Berlin day, so the loop
            // wakes once per day and recomputes the month label from that new instant.
            val nextMonth = now.atZone(berlinZone).toLocalDate().plusDays(1)
                .atStartOfDay(berlinZone).toInstant()
            // The delay is forced to at least one millisecond so the loop can never spin with a
            // zero or negative wait.
            delay(Duration.between(now, nextMonth).toMillis().coerceAtLeast(1L))
        }
    }
    val today = Instant.now().atZone(berlinZone).toLocalDate()
    // dayOfWeek.value runs from Monday = 1 to Sunday = 7, so subtracting value minus one steps
    // back to this week's Monday; on a Thursday (4) that is three days back, and on a Monday it is
    // zero.
    val currentMonday = today.minusDays(today.dayOfWeek.value.toLong() - 1)
    // rankedRows is null only when no snapshot was supplied, which the card below treats
    // differently from an empty list.
    val rankedRows = snapshot?.let {
        // Any key not listed here, including "Gesamt", falls through to the overall entries.
        val rows = when (view) {
            "Monat" -> it.monthlyEntries
            "Woche" -> it.weeklyEntries
            "Wochen-Sieger" -> it.weeklyWinners
            "Monats-Sieger" -> it.monthlyWinners
            else -> it.overallEntries
        }
        // Each ranked row exposes a rank and the underlying entry, and the rendering below reads
        // both.
        competitionRanks(rows)
    }

    Text(
        "‹  ZURÜCK",
        color = copper,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.clickable(onClick = onBack).padding(vertical = 7.dp),
    )

    Spacer(Modifier.height(10.dp))
    ScreenTitle(
        "Ranglisten",
        "WOCHE · MONAT · BESTENLISTEN",
    )

    Spacer(Modifier.height(18.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // These keys must stay in step with the when blocks that choose the rows and the title; a
        // key missing there silently shows the overall list and title.
        listOf("Woche", "Monat", "Wochen-Sieger", "Monats-Sieger", "Gesamt").forEach { option ->
            val label = when (option) {
                "Woche" -> "Diese Woche"
                "Monat" -> "Dieser Monat"
                "Wochen-Sieger" -> "Wochen-Top 3"
                "Monats-Sieger" -> "Monats-Top 3"
                else -> "Gesamt"
            }
            Text(
                label,
                color = if (view == option) copper else secondaryText,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(12.dp))
                    .background(cardColor)
                    .border(1.dp, if (view == option) copper else borderColor, RoundedCornerShape(12.dp))
                    .clickable { view = option }
                    .padding(horizontal = 9.dp, vertical = 14.dp),
            )
        }
    }

    Spacer(Modifier.height(16.dp))
    InfoCard {
        // The weekly range ends on the Monday seven days after currentMonday, so both ends of the
        // label are Mondays.
        val leaderboardTitle = when (view) {
            "Woche" -> "Wochenrangliste · ${currentMonday.format(weekFormat)} – " +
                currentMonday.plusDays(7).format(weekFormat)
            "Monat" -> "Monatsrangliste · ${currentMonth.format(monthFormat)}"
            "Wochen-Sieger" -> "Die drei Besten der Vorwoche"
            "Monats-Sieger" -> "Die drei Besten des Vormonats"
            else -> "Gesamtrangliste · seit Registrierung"
        }
        Text(leaderboardTitle, color = warmWhite, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(16.dp))
        Row(Modifier.fillMaxWidth()) {
            Text("Platz", color = copper, fontSize = 11.sp, modifier = Modifier.weight(1f))
            Text("Benutzername", color = copper, fontSize = 11.sp, modifier = Modifier.weight(2f))
            Text("Punkte", color = copper, fontSize = 11.sp, modifier = Modifier.weight(1f))
        }
        Spacer(Modifier.height(15.dp))
        // With no snapshot, a connecting notice is shown; with a snapshot whose chosen list is
        // empty, a no-completed-tasks notice is shown instead.
        if (rankedRows == null) {
            Text(
                "Ranglisten werden mit der gemeinsamen Challenge-Datenbank verbunden …",
                color = secondaryText,
                fontSize = 13.sp,
                lineHeight = 19.sp,
            )
        } else if (rankedRows.isEmpty()) {
            Text(
                "Noch keine abgeschlossenen Aufgaben in dieser Wertung.",
                color = secondaryText,
                fontSize = 13.sp,
            )
        } else {
            rankedRows.forEach { row ->
                val rowColor = if (row.rank <= 3) copper else warmWhite
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(9.dp))
                        .background(if (row.rank <= 3) copper.copy(alpha = 0.16f) else cardColor)
                        .padding(horizontal = 7.dp, vertical = 10.dp),
                ) {
                    Text("${row.rank}.", color = rowColor, fontSize = 12.sp, modifier = Modifier.weight(1f))
                    Text(row.entry.username, color = rowColor, fontSize = 12.sp, modifier = Modifier.weight(2f))
                    Text(row.entry.points.toString(), color = rowColor, fontSize = 12.sp, modifier = Modifier.weight(1f))
                }
            }
        }
        Spacer(Modifier.height(14.dp))
        // The viewer's row is found by matching user ids in the currently shown list; with no
        // snapshot, or when the viewer is absent from that list, the placement reads as not yet
        // available.
        val ownRow = rankedRows?.firstOrNull { it.entry.userId == snapshot.viewerId }
        Text(
            if (ownRow == null) {
                "Deine Platzierung: noch nicht verfügbar"
            } else {
                "Deine Platzierung: ${ownRow.rank}. Platz · ${ownRow.entry.points} Punkte"
            },
            color = copper,
            fontSize = 12.sp,
        )
    }

    Spacer(Modifier.height(12.dp))
    // This card uses the passed-in local total rather than any snapshot value, so it can show
    // points even while the leaderboard is still unavailable.
    InfoCard {
        Text("Dein Punktestand", color = warmWhite, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        Text(
            if (account == null) {
                "Melde dich an, um deinen Punktestand zu sehen."
            } else {
                "${account.username}: $localTotalPoints Punkte im gemeinsamen Konto."
            },
            color = secondaryText,
            fontSize = 12.sp,
            lineHeight = 18.sp,
        )
    }
}
