// Stand-in for androidx.compose.ui.platform.LocalContext, which only Compose's Android build has;
// setContent provides the hosting activity.
package androidx.compose.ui.platform

import android.content.Context
import androidx.compose.runtime.staticCompositionLocalOf

val LocalContext = staticCompositionLocalOf<Context> { error("LocalContext is not provided") }
