/*
 * Writes image bytes to a cache file, replacing any existing content.
 */
package de.lanveria.untamednaturechallengeapp

import java.io.File

internal suspend fun writeImageToCache(cacheFile: File, image: ByteArray) {
    cacheFile.writeBytes(image)
}
