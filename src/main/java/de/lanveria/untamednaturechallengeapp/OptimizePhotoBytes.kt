/*
 * Hands the image at the URI to ChallengePhotoOptimizer and returns its bytes.
 */
package de.lanveria.untamednaturechallengeapp

import android.content.Context
import android.net.Uri

internal fun optimizePhotoBytes(context: Context, uri: Uri): ByteArray = ChallengePhotoOptimizer.optimize(context, uri)
