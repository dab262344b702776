package de.lanveria.untamednaturechallengeapp

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.net.URL

// Downloads and decodes the avatar image; any failure (including a malformed URL) resolves to null
// so the caller can fall back to a placeholder instead of propagating the error.
internal fun loadAvatarBitmap(url: String): Bitmap? {
    // Blocking network I/O, so call it off the main thread. decodeStream also yields null for
    // undecodable data.
    return runCatching {
        URL(url).openStream().use { input ->
            BitmapFactory.decodeStream(input)
        }
    }.getOrNull()
}
