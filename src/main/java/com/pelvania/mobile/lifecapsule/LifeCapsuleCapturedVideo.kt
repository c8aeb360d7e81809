package com.pelvania.mobile.lifecapsule

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix

/**
 * Deletes a captured video the app owns (a bare path or file:// inside its private folders);
 * any other reference is left alone. Returns whether a file was deleted.
 */
fun deleteLifeCapsuleCapturedVideoFile(context: Context, uriString: String): Boolean =
    resolveLifeCapsuleAppPrivateFileReference(context, uriString)?.delete() == true

/** Turns a decoded video frame upright; a 0 (or 360) rotation returns the frame itself. */
internal fun rotateLifeCapsuleBitmapIfNeeded(bitmap: Bitmap, rotationDegrees: Int): Bitmap {
    if (rotationDegrees % 360 == 0) return bitmap
    val matrix = Matrix().apply { postRotate(rotationDegrees.toFloat()) }
    val rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    if (rotated !== bitmap) bitmap.recycle()
    return rotated
}

/** The normalized video stands in for the recorded one only when normalization ran and gave one. */
internal fun selectLifeCapsuleCapturedVideoUri(
    originalUriString: String,
    normalizedMediaUri: String?,
    normalizationEnabled: Boolean,
): String = normalizedMediaUri?.takeIf { normalizationEnabled && it.isNotBlank() } ?: originalUriString
