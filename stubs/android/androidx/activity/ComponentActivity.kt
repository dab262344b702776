// Stand-in for androidx.activity.ComponentActivity, whose AAR can't be had here (Google's Maven
// repository is not reachable). It is a plain Activity that hosts its Compose content in an
// ImageComposeScene (see setContent) and hands activity results to the launchers that asked for them.
package androidx.activity

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.ImageComposeScene

open class ComponentActivity : Activity() {
    /** The scene that holds this activity's composition; the start and tests render and click it. */
    var scene: ImageComposeScene? = null
        internal set

    private val resultCallbacks = mutableMapOf<Int, (Int, Intent?) -> Unit>()

    internal fun registerResultCallback(callback: (Int, Intent?) -> Unit): Int {
        val requestCode = resultCallbacks.size + 1
        resultCallbacks[requestCode] = callback
        return requestCode
    }

    @Deprecated("Results reach the launcher that started the request.")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        resultCallbacks[requestCode]?.invoke(resultCode, data) ?: super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        scene?.close()
        scene = null
        super.onDestroy()
    }
}
