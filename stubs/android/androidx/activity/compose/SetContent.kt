// Stand-in for androidx.activity.compose.setContent (Android-only, its AAR can't be had here): the
// composition lives in a Compose ImageComposeScene the size of the activity's display, run on
// Dispatchers.Main (the main looper), with LocalContext and a LocalUriHandler that opens addresses
// through an ACTION_VIEW intent, as on a device.
package androidx.activity.compose

import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.Dispatchers

fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    val activity = this
    val metrics = resources.displayMetrics
    val uriHandler = object : UriHandler {
        override fun openUri(uri: String) = activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
    }
    scene?.close()
    scene = ImageComposeScene(metrics.widthPixels, metrics.heightPixels, Density(metrics.density), Dispatchers.Main) {
        CompositionLocalProvider(LocalContext provides activity, LocalUriHandler provides uriHandler, content = content)
    }
}
