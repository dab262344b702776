/*
 * Holds fixed composable lambdas, each a ready-made block of German text that callers can pass
 * into content slots. All but two have a ColumnScope receiver. Those can only be invoked inside a
 * column-style scope, where their Text and Spacer calls stack vertically. locationLabel and
 * locationPlaceholder take no receiver, so they fit plain slots such as a text field's label and
 * placeholder. Because they are object properties, each lambda is created once and the same
 * instance is reused on every recomposition. Colours come from the package-level values
 * secondaryText, warmWhite and copper.
 */
package de.lanveria.untamednaturechallengeapp

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shared composable content blocks used by the cards and fields of the app's sections.
object ComposableSingletons {
    /**
     * A single Text with no font size set, so it takes the size from the surrounding text style.
     */
    internal val adminOnlyHint: @Composable ColumnScope.() -> Unit = {
        Text(
            text = "Dieser Bereich ist nur für Administratoren.",
            color = secondaryText,
        )
    }

    /**
     * Title-and-body pair separated by an 8.dp spacer. A lineHeight of 20.sp on 13.sp text gives
     * the long paragraph extra leading.
     */
    internal val heroTitle: @Composable ColumnScope.() -> Unit = {
        Text(
            text = "Natur entdecken. Aufgaben meistern.",
            color = warmWhite,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = "Die UN Challenge verbindet Naturwissen und eigene Beobachtungen mit fotografischen Wochen- und Monatsaufgaben. Sie begleitet dich vom Entdecken draußen bis zum Festhalten deines Fortschritts.",
            color = secondaryText,
            fontSize = 13.sp,
            lineHeight = 20.sp,
        )
    }

    /**
     * Same header-and-body pattern as heroTitle, but smaller: a 15.sp header, a 7.dp gap and a
     * 12.sp body.
     */
    internal val copyrightHeader: @Composable ColumnScope.() -> Unit = {
        Text(
            text = "Copyright & Nutzung",
            color = warmWhite,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(7.dp))
        Text(
            text = "© 2026 Max Mustermann / Beispielstudio. Alle Rechte vorbehalten. Die angezeigten Aufgaben und Hinweise sollen zum achtsamen Entdecken und Fotografieren anregen. Bitte respektiere Tiere, Pflanzen und ihre Lebensräume.",
            color = secondaryText,
            fontSize = 12.sp,
            lineHeight = 19.sp,
        )
    }

    /**
     * Has no receiver, so it can be passed where a plain composable slot is expected rather than
     * column content.
     */
    internal val locationLabel: @Composable () -> Unit = {
        Text(text = "Ort oder Koordinaten eingeben")
    }

    /**
     * Hint text that shows a place name and a comma-separated coordinate pair as sample input. It
     * does not itself limit what can be typed.
     */
    internal val locationPlaceholder: @Composable () -> Unit = {
        Text(text = "z. B. Neuss oder 51.2045, 6.6877")
    }

    /**
     * Heading plus instructions, with a 6.dp gap, which is tighter than the gaps in the other
     * header blocks.
     */
    internal val emptyPhotosCard: @Composable ColumnScope.() -> Unit = {
        Text(
            text = "Noch keine Fotos gespeichert",
            color = warmWhite,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            text = "Öffne eine Challenge und wähle ein Foto aus deiner Galerie aus. Es erscheint anschließend hier.",
            color = secondaryText,
            fontSize = 13.sp,
            lineHeight = 20.sp,
        )
    }

    /**
     * A large 27.sp dash in copper sits directly above a small caption, with no spacer between
     * them.
     */
    internal val rankPlaceholder: @Composable ColumnScope.() -> Unit = {
        Text(
            text = "—",
            color = copper,
            fontSize = 27.sp,
            fontWeight = FontWeight.Bold,
        )
        Text(
            text = "Platzierung gesamt",
            color = secondaryText,
            fontSize = 11.sp,
            lineHeight = 16.sp,
        )
    }

    /**
     * The "\n\n" in the body produces a blank line inside one Text. This keeps the tagline and the
     * description in a single style without a second composable.
     */
    internal val appTitle: @Composable ColumnScope.() -> Unit = {
        Text(
            text = "UN Challenge",
            color = warmWhite,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(7.dp))
        Text(
            text = "Entdecken. Fotografieren. Erfolge sammeln.\n\nDein Begleiter für neue fotografische Herausforderungen in der Natur.",
            color = secondaryText,
            fontSize = 13.sp,
            lineHeight = 21.sp,
        )
    }

    internal val loginHint: @Composable ColumnScope.() -> Unit = {
        Text(
            text = "Melde dich an, damit deine Abzeichen dauerhaft deinem Konto zugeordnet werden.",
            color = secondaryText,
            fontSize = 12.sp,
            lineHeight = 19.sp,
        )
    }
}
