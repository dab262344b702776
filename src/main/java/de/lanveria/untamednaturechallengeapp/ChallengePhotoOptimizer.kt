/*
 * Turns the photo behind a content Uri into JPEG bytes. It reads the stream into memory with a
 * size cap and checks the pixel dimensions with a bounds-only decode. It then reads the EXIF
 * orientation from a second stream over the same bytes and decodes at a power-of-two sample size.
 * Finally it rotates or mirrors the image upright, shrinks it so its longer edge fits maxEdge, and
 * compresses it. Every rejection is an IllegalArgumentException with a German message, and all
 * intermediate bitmaps are recycled in the finally block.
 */
package de.lanveria.untamednaturechallengeapp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

object ChallengePhotoOptimizer {
    /**
     * The cap is 25 MiB, checked while copying so an oversized stream is never buffered whole.
     */
    private const val maxInputBytes = 25 * 1024 * 1024
    /**
     * Longest edge, in pixels, of the output; calculateSampleSize also decodes at up to twice
     * this.
     */
    private const val maxEdge = 2_560
    private const val jpegQuality = 85

    fun optimize(context: Context, uri: Uri): ByteArray {
        val original = context.contentResolver.openInputStream(uri)?.use { input ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            var total = 0
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                total += read
                // The count is checked before writing, so a stream of exactly maxInputBytes passes
                // and one more byte fails.
                if (total > maxInputBytes) throw IllegalArgumentException("Das Foto darf höchstens 25 MB groß sein.")
                output.write(buffer, 0, read)
            }
            output.toByteArray()
        } ?: throw IllegalArgumentException("Das Foto konnte nicht gelesen werden.")
        if (original.isEmpty()) throw IllegalArgumentException("Die Bilddatei ist leer.")

        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // With inJustDecodeBounds this call allocates no pixels and only fills outWidth and
        // outHeight.
        BitmapFactory.decodeByteArray(original, 0, original.size, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw IllegalArgumentException("Die Datei enthält kein lesbares Foto.")
        // Long arithmetic avoids Int overflow; for example, 50000 × 50000 is 2.5 billion, which
        // exceeds Int.MAX_VALUE.
        if (bounds.outWidth.toLong() * bounds.outHeight.toLong() > 60_000_000L) {
            throw IllegalArgumentException("Das Foto enthält zu viele Bildpunkte.")
        }

        val orientation = ExifInterface(ByteArrayInputStream(original))
            .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        val rotation = when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90,
            ExifInterface.ORIENTATION_TRANSPOSE -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270,
            ExifInterface.ORIENTATION_TRANSVERSE -> 270
            else -> 0
        }
        val flipHorizontal = orientation in setOf(
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL,
            ExifInterface.ORIENTATION_TRANSPOSE,
            ExifInterface.ORIENTATION_TRANSVERSE,
        )
        val flipVertical = orientation == ExifInterface.ORIENTATION_FLIP_VERTICAL

        val sampleSize = calculateSampleSize(bounds.outWidth, bounds.outHeight)
        val sampled = BitmapFactory.Options().apply {
            inSampleSize = sampleSize
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        val decoded = BitmapFactory.decodeByteArray(original, 0, original.size, sampled)
            ?: throw IllegalArgumentException("Das Foto konnte nicht verarbeitet werden.")
        var oriented: Bitmap? = null
        var scaled: Bitmap? = null
        try {
            val matrix = Matrix().apply {
                // Flips are posted after the rotation, so they mirror the already-rotated frame.
                postRotate(rotation.toFloat())
                if (flipHorizontal) postScale(-1f, 1f)
                if (flipVertical) postScale(1f, -1f)
            }
            // When no transform is needed, decoded is reused, so no copy is made.
            oriented = if (rotation == 0 && !flipHorizontal && !flipVertical) decoded else {
                Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
            }
            // Example: oriented 4000×3000 gives scale 2560/4000 = 0.64, for an output of
            // 2560×1920; an image whose longer edge is 2560 or less keeps scale 1.
            val scale = minOf(1f, maxEdge.toFloat() / maxOf(oriented.width, oriented.height))
            scaled = if (scale >= 1f) oriented else Bitmap.createScaledBitmap(
                oriented,
                (oriented.width * scale).toInt().coerceAtLeast(1),
                (oriented.height * scale).toInt().coerceAtLeast(1),
                true,
            )
            // The return value is computed before finally runs, so the bitmaps are recycled only
            // after compression.
            return ByteArrayOutputStream().also { output ->
                if (!scaled.compress(Bitmap.CompressFormat.JPEG, jpegQuality, output)) {
                    throw IllegalArgumentException("Das Foto konnte nicht komprimiert werden.")
                }
            }.toByteArray()
        } finally {
            // The identity checks stop a shared bitmap from being recycled twice when a step
            // reused its input.
            if (scaled !== oriented && scaled !== decoded) scaled?.recycle()
            if (oriented !== decoded) oriented?.recycle()
            decoded.recycle()
        }
    }

    // Halves the decode size until the longer edge is at most twice the final edge limit.
    private fun calculateSampleSize(width: Int, height: Int): Int {
        var result = 1
        val target = maxEdge * 2
        // Example: 8000×6000 against target 5120 gives 8000 > 5120, so the result becomes 2; then
        // 4000 ≤ 5120, so it stops at 2.
        while (maxOf(width, height) / result > target) result *= 2
        return result
    }
}
