/*
 * Shows the profile summary and the badge overview. ProfileProgress shows the name and point total
 * of a signed-in account, plus links that open overlays by string key. BadgesScreen adds up the
 * tasks completed so far and merges badge ids sent by the backend with ids earned from local
 * counts. With that merged set it marks each badge in the three groups as unlocked or locked. Both
 * functions only read ChallengeState and KnowledgeState and never write to them.
 */
package de.lanveria.untamednaturechallengeapp

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun ProfileProgress(account: LocalAccount?, state: ChallengeState, onOverlay: (String) -> Unit) {
    // Signed-out users see only the links below.
    if (account != null) {
        InfoCard {
            Text(account.username, color = warmWhite, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Text("${state.pointCount.intValue} Punkte", color = copper, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(12.dp))
        InfoCard(ComposableSingletons.rankPlaceholder)
        Spacer(Modifier.height(12.dp))
    }
    ActionText("ABZEICHEN", { onOverlay("badges") })
    ActionText("RANGLISTEN", { onOverlay("leaderboards") })
    ActionText("MEINE FOTOS", { onOverlay("photos") })
    // Shown to everyone; ModerationOverlay itself turns away accounts that are not admins.
    ActionText("MODERATION", { onOverlay("moderation") })
}

@Composable
internal fun BadgesScreen(account: LocalAccount?, state: ChallengeState, knowledgeState: KnowledgeState, onBack: () -> Unit) {
    // Adds up the sizes of every task collection in completedTasks; for example, collections of 2
    // and 1 tasks give 3.
    val taskCount = state.completedTasks.values.sumOf { it.size }
    // Ids from the backend and those earned by the local counts both unlock a badge.
    val unlocked = if (account == null) emptySet() else state.unlockedBadgeIds.value +
        BadgeCatalog.earnedActivityIds(taskCount) + BadgeCatalog.earnedKnowledgeIds(knowledgeState.knowledgeTaskCount.intValue)
    ActionText("‹  ZURÜCK", onBack)
    Spacer(Modifier.height(10.dp))
    ScreenTitle("Abzeichen", "DEINE ERFOLGE")
    Spacer(Modifier.height(14.dp))
    // When signed in but with no next activity badge returned, no progress card is shown.
    if (account == null) InfoCard(ComposableSingletons.loginHint)
    else BadgeCatalog.nextActivityBadge(taskCount)?.let { next ->
        InfoCard {
            Text("Nächstes Abzeichen: ${next.icon} ${next.title}", color = warmWhite, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            // requireNotNull throws if the next badge has no threshold; for example, a threshold
            // of 10 with 7 tasks done shows "Noch 3 Aufgaben".
            Text("Noch ${requireNotNull(next.threshold) - taskCount} Aufgaben", color = secondaryText, fontSize = 12.sp)
        }
    }
    listOf(
        "AKTIVITÄT" to BadgeCatalog.activity,
        "TIERWISSEN" to BadgeCatalog.knowledge,
        "NATURENTDECKER" to BadgeCatalog.natureExplorer,
    ).forEach { (title, badges) ->
        Spacer(Modifier.height(16.dp))
        SectionTitle(title)
        badges.forEach { badge ->
            Spacer(Modifier.height(8.dp))
            InfoCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(badge.icon, fontSize = 24.sp)
                    Spacer(Modifier.width(10.dp))
                    Column {
                        Text(badge.title, color = warmWhite, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        Text(badge.requirement, color = secondaryText, fontSize = 11.sp)
                        Text(
                            if (badge.id in unlocked) "Freigeschaltet" else "Gesperrt",
                            color = if (badge.id in unlocked) copper else secondaryText,
                            fontSize = 11.sp,
                        )
                    }
                }
            }
        }
    }
}
