/*
 * Holds ready-made composable lambdas with the German labels and notices for the safety screens:
 * empty-state lines for test accounts and open reports, a reason label, and the buttons and
 * wording of a remove-content confirmation.
 */
package de.lanveria.untamednaturechallengeapp

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * Being an object, each lambda is created once, so callers pass the same instance on every
 * recomposition.
 */
object SafetyComposableSingletons {
    /**
     * The ColumnScope receiver lets this be invoked only inside a Column's content.
     */
    internal val noMoreTestAccountsText: @Composable ColumnScope.() -> Unit = { Text(
        "Noch keine weiteren Testkonten auf diesem Gerät.",
        color = secondaryText,
        fontSize = 13.sp
    ) }
    internal val reasonLabel: @Composable (() -> Unit) = {
        Text("Grund")
    }
    internal val noOpenReportsText: @Composable ColumnScope.() -> Unit = { Text("Keine offenen Meldungen.", color = secondaryText, fontSize = 13.sp) }
    /**
     * RowScope matches the content slot of Material3 buttons, which lay out their children in a
     * row.
     */
    internal val removeButton: @Composable RowScope.() -> Unit = {
        Text("ENTFERNEN", color = copper)
    }
    internal val cancelButton: @Composable RowScope.() -> Unit = {
        Text("ABBRECHEN", color = secondaryText)
    }
    /**
     * Title and text use no receiver, as the title and text slots of Material3 AlertDialog expect.
     */
    internal val removeContentTitle: @Composable () -> Unit = {
        Text("Inhalt entfernen?", color = warmWhite)
    }
    internal val removeContentText: @Composable () -> Unit = {
        Text(
            "Der gemeldete Inhalt wird lokal gelöscht. Diese Aktion kann nicht rückgängig gemacht werden.",
            color = secondaryText
        )
    }
}
