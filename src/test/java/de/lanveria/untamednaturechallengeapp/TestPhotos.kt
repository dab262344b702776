package de.lanveria.untamednaturechallengeapp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import java.io.File

/** Writes a real JPEG of the given size and colour into the cache dir, as a picked gallery image. */
fun testPhoto(context: Context, width: Int, height: Int, name: String = "picked-$width-$height.jpg", color: Int = Color.rgb(40, 120, 60)): Uri {
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
    val file = File(context.cacheDir, name)
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    return Uri.fromFile(file)
}
