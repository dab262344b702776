// Stand-in for Compose's Android AndroidView: the view is made once by factory(context), update
// runs on every recomposition, and the view is laid out at the composable's size and drawn into a
// bitmap that is shown in its place. The view's content description goes into the semantics.
package androidx.compose.ui.viewinterop

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntSize
import java.io.ByteArrayOutputStream
import org.jetbrains.skia.Image as SkiaImage

@Composable
fun <T : View> AndroidView(
    factory: (Context) -> T,
    modifier: Modifier = Modifier,
    update: (T) -> Unit = {},
) {
    val context = LocalContext.current
    val view = remember { factory(context) }
    var size by remember { mutableStateOf(IntSize.Zero) }
    update(view)
    val picture = if (size.width > 0 && size.height > 0) drawView(view, size) else null
    Box(
        modifier
            .onSizeChanged { size = it }
            .semantics { view.contentDescription?.let { contentDescription = it.toString() } },
    ) {
        if (picture != null) Image(picture, null, Modifier.matchParentSize())
    }
}

private fun drawView(view: View, size: IntSize): ImageBitmap {
    view.measure(
        View.MeasureSpec.makeMeasureSpec(size.width, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(size.height, View.MeasureSpec.EXACTLY),
    )
    view.layout(0, 0, size.width, size.height)
    val bitmap = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    val png = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    bitmap.recycle()
    return SkiaImage.makeFromEncoded(png).toComposeImageBitmap()
}
