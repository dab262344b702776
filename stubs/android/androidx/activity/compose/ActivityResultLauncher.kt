// Stand-in for androidx.activity.compose's rememberLauncherForActivityResult (Android-only, its AAR
// can't be had here): launching starts the contract's intent for a result, and the Uri that comes
// back through the activity's onActivityResult reaches the callback.
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import android.net.Uri

class ManagedActivityResultLauncher internal constructor(
    private val activity: ComponentActivity,
    private val contract: ActivityResultContracts.GetContent,
    private val requestCode: Int,
) {
    fun launch(input: String) {
        @Suppress("DEPRECATION")
        activity.startActivityForResult(contract.createIntent(input), requestCode)
    }
}

@Composable
fun rememberLauncherForActivityResult(
    contract: ActivityResultContracts.GetContent,
    onResult: (Uri?) -> Unit,
): ManagedActivityResultLauncher {
    val activity = LocalContext.current as ComponentActivity
    // The callback is read when the result arrives, so it always sees the latest composition.
    val currentOnResult by rememberUpdatedState(onResult)
    return remember(contract) {
        val requestCode = activity.registerResultCallback { resultCode, data ->
            currentOnResult(contract.parseResult(resultCode, data))
        }
        ManagedActivityResultLauncher(activity, contract, requestCode)
    }
}
