/*
 * Keeps the community screen's fixed German texts as composable lambdas that can be passed
 * straight into slot parameters for the empty post list and the delete dialog.
 */
package de.lanveria.untamednaturechallengeapp

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * The ColumnScope receiver lets this lambda fill a slot whose content runs inside a column.
 */
val emptyPostsText: @Composable ColumnScope.() -> Unit = {
    Text("Noch keine Beiträge. Teile den ersten Naturmoment!", color = secondaryText, fontSize = 13.sp)
}

/**
 * RowScope matches the content slot of Material 3 buttons.
 */
val deleteButtonLabel: @Composable RowScope.() -> Unit = {
    Text("LÖSCHEN", color = copper)
}

val cancelButtonLabel: @Composable RowScope.() -> Unit = {
    Text("ABBRECHEN", color = secondaryText)
}

/**
 * These have no receiver, matching the title and text slots of a Material 3 alert dialog.
 */
val deleteDialogTitle: @Composable () -> Unit = {
    Text("Beitrag löschen?", color = warmWhite)
}

val deleteDialogText: @Composable () -> Unit = {
    Text("Der Beitrag wird aus der gemeinsamen Community entfernt.", color = secondaryText)
}
