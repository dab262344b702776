/*
 * Runs the Compose UI in a single activity and defines the shared palette plus small styled
 * building blocks. MainActivity mirrors its resumed/paused lifecycle into Compose state and passes
 * it to ChallengeApp, so the app recomposes whenever foreground status changes. The composables
 * below draw title labels, bordered cards and tappable text in that palette.
 */
package de.lanveria.untamednaturechallengeapp

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class MainActivity : ComponentActivity() {
    /**
     * Compose state, so writes trigger recomposition; it stays false until the first onResume.
     */
    private var appInForeground by mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                // statusBarsPadding keeps content clear of the status bar, while the surface
                // colour fills the whole screen.
                Surface(
                    modifier = Modifier
                        .fillMaxSize()
                        .statusBarsPadding(),
                    color = background
                ) {
                    ChallengeApp(appInForeground = appInForeground)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        appInForeground = true
    }

    override fun onPause() {
        // The flag is cleared before super.onPause so the UI sees the app as backgrounded as early
        // as possible.
        appInForeground = false
        super.onPause()
    }
}

// The app's dark palette: warm text on near-black, copper for actions and highlights.
val background = Color(0xFF12100E)
val warmWhite = Color(0xFFF3ECE2)
val copper = Color(0xFFD08A52)
val secondaryText = Color(0xFFB8ADA1)
val borderColor = Color(0xFF3B322B)
val cardColor = Color(0xFF1D1916)

@Composable
fun ScreenTitle(title: String, subtitle: String, modifier: Modifier = Modifier) {
    // The small label sits above the title, like a kicker.
    Column(modifier) {
        Text(subtitle, color = copper, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
        Text(title, color = warmWhite, fontSize = 26.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun SectionTitle(text: String) {
    // Uses the same style as the subtitle in ScreenTitle, so section headings and screen kickers
    // match.
    Text(text, color = copper, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
}

@Composable
fun InfoCard(content: @Composable ColumnScope.() -> Unit) {
    // Modifier order matters: clip before background keeps the fill inside the rounded corners,
    // and padding comes last so the content sits inside the border.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(cardColor)
            .border(1.dp, borderColor, RoundedCornerShape(18.dp))
            .padding(16.dp),
        content = content,
    )
}

@Composable
fun ActionText(text: String, onClick: () -> Unit, enabled: Boolean = true) {
    // A disabled action stays visible but dimmed, so the layout does not jump while work runs.
    Text(
        text,
        color = if (enabled) copper else secondaryText,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.clickable(enabled = enabled, onClick = onClick).padding(vertical = 4.dp),
    )
}
