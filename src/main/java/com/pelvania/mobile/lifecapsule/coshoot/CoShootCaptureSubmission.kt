/*
 * Reads a captured video's bytes from its URI. It passes them as video/mp4, with file name,
 * duration, token, URI and cleanup callback, to the retry callback when retry is set, and to the
 * confirm callback otherwise. It returns that callback's result, or false without calling either
 * if the session went inactive.
 */
package com.pelvania.mobile.lifecapsule.coshoot

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.State

internal suspend fun coShootCaptureSubmission(
    context: Context,
    uri: String,
    retry: Boolean,
    onRetry: (ByteArray, String, String?, Int, Long, String, () -> Unit) -> Boolean,
    capturePreviewDurationSeconds: Int,
    captureToken: Long,
    cleanupPreviewAfterStaging: () -> Unit,
    onConfirm: (ByteArray, String, String?, Int, Long, String, () -> Unit) -> Boolean,
    latestCaptureSessionActiveState: State<Boolean>,
): Boolean {
    val bytes = readCoShootCaptureBytes(context, uri)
    // The session may have ended while the capture was being read.
    if (!latestCaptureSessionActiveState.value) return false
    // A missing or blank last path segment gives a null file name, not an empty one.
    val fileName = Uri.parse(uri).lastPathSegment?.takeIf { it.isNotBlank() }
    return if (retry) {
        onRetry(
            bytes,
            "video/mp4",
            fileName,
            capturePreviewDurationSeconds,
            captureToken,
            uri,
            cleanupPreviewAfterStaging,
        )
    } else {
        onConfirm(
            bytes,
            "video/mp4",
            fileName,
            capturePreviewDurationSeconds,
            captureToken,
            uri,
            cleanupPreviewAfterStaging,
        )
    }
}
