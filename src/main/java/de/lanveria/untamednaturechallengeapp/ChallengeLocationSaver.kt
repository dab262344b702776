package de.lanveria.untamednaturechallengeapp

import android.content.SharedPreferences
import androidx.compose.runtime.snapshots.SnapshotStateMap

/** Speichert den Challenge-Ort über die UI-Map und die SharedPreferences. */
fun challengeLocationSaver(
    challengeLocations: SnapshotStateMap<String, String>,
    prefs: SharedPreferences
): (String, String) -> Unit {
    // Each call of the returned callback updates both the UI map and the preferences through
    // saveChallengeLocation.
    return { challengeId, location ->
        saveChallengeLocation(challengeLocations, prefs, challengeId, location)
    }
}
