/*
 * Returns a decoded bitmap for a local avatar path, or null when that path is not a regular file.
 */
package com.pelvania.mobile.profile

import android.graphics.Bitmap

import java.io.File

internal object LocalAvatarBitmapLoader {
    suspend fun load(localAvatarPath: String): Bitmap? {
        if (!File(localAvatarPath).isFile) {
            return null
        }
        return decodeSampledBitmapFromFile(localAvatarPath, 2048)
    }
}
