/*
 * Decides whether a completed recording is still wanted. If
 * shouldAcceptLifeCapsuleRecordingFinalize accepts the viewport state and this recording's token
 * against the latest active token, the URI and the request duration go to the latest completion
 * callback. Otherwise the output file is deleted.
 */
package com.pelvania.mobile.lifecapsule

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal suspend fun finalizeRecording(
    latestRecordingRequestToken: State<Int>,
    finalizedRequestToken: Int,
    latestOnRecordingCompleted: State<(String, Int) -> Unit>,
    capturedVideoUriString: String,
    request: LifeCapsuleVideoCaptureRequest,
    captureViewportActive: MutableState<Boolean>,
) {
    if (
        shouldAcceptLifeCapsuleRecordingFinalize(
            viewportActive = captureViewportActive.value,
            activeRequestToken = latestRecordingRequestToken.value,
            finalizedRequestToken = finalizedRequestToken,
        )
    ) {
        latestOnRecordingCompleted.value(
            capturedVideoUriString,
            request.durationSeconds,
        )
    } else {
        request.outputFile.delete()
    }
}
