/*
 * Turns a finished capture into its final video URI string and hands it to finalizeRecording. When
 * normalization is enabled, the captured file is normalized first, with the request's output URI
 * as the fallback. selectLifeCapsuleCapturedVideoUri then picks between the original and
 * normalized URIs; when normalization is off, the normalized URI is null.
 */
package com.pelvania.mobile.lifecapsule

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal suspend fun completeRecording(
    normalizeCapturedVideo: Boolean,
    context: Context,
    request: LifeCapsuleVideoCaptureRequest,
    latestRecordingRequestToken: State<Int>,
    finalizedRequestToken: Int,
    latestOnRecordingCompleted: State<(String, Int) -> Unit>,
    captureViewportActive: MutableState<Boolean>,
) {
    val normalizedUri = if (normalizeCapturedVideo) {
        normalizeLifeCapsuleCapturedVideo(
            context = context,
            outputFile = request.outputFile,
            fallbackUri = request.outputUri,
        )
    } else {
        null
    }
    val capturedVideoUriString = request.outputUri.toString()
        .let { originalUriString ->
            selectLifeCapsuleCapturedVideoUri(
                originalUriString = originalUriString,
                normalizedMediaUri = normalizedUri,
                normalizationEnabled = normalizeCapturedVideo,
            )
        }
    // NonCancellable lets the accept-or-delete step finish even if the calling coroutine was
    // cancelled meanwhile. Main.immediate skips a redispatch when already on the main thread, so
    // the State values are read there.
    withContext(NonCancellable + Dispatchers.Main.immediate) {
        finalizeRecording(
            latestRecordingRequestToken = latestRecordingRequestToken,
            finalizedRequestToken = finalizedRequestToken,
            latestOnRecordingCompleted = latestOnRecordingCompleted,
            capturedVideoUriString = capturedVideoUriString,
            request = request,
            captureViewportActive = captureViewportActive,
        )
    }
}
