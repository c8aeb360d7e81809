/*
 * Drives a timed recording: it reports progress on the monotonic clock until the duration
 * deadline, then waits for the recording handle and stops it. The shared flag keeps a stop from
 * being issued twice.
 */
package com.pelvania.mobile.lifecapsule

import android.os.SystemClock
import androidx.camera.video.Recording
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun pollRecordingProgress(
    recordingDurationMillis: Long,
    reportedProgress: Ref.FloatRef,
    latestOnRecordingProgressChanged: State<(Float) -> Unit>,
    recordingHandle: Ref.ObjectRef<Recording>,
    stopIssuedForActiveRecording: MutableState<Boolean>,
) {
    val startedAtElapsedNanos = SystemClock.elapsedRealtimeNanos()
    while (true) {
        currentCoroutineContext().ensureActive()
        val elapsedMillis = ((SystemClock.elapsedRealtimeNanos() - startedAtElapsedNanos).coerceAtLeast(0L)) / 1_000_000L
        val progress = lifeCapsuleCaptureProgress(
            elapsedMillis = elapsedMillis,
            durationMillis = recordingDurationMillis,
        )
        // Reports progress only when it grows, so the callback never sees a repeat or a decrease.
        if (progress > reportedProgress.element) {
            reportedProgress.element = progress
            latestOnRecordingProgressChanged.value(progress)
        }
        if (lifeCapsuleCaptureDeadlineReached(elapsedMillis, recordingDurationMillis)) {
            break
        }
        // Sleeps until the deadline, but never more than 32 ms or less than 1 ms: with 2900 ms
        // left it sleeps 32 ms, and with 10 ms left it sleeps 10 ms.
        kotlinx.coroutines.delay((recordingDurationMillis - elapsedMillis).coerceAtLeast(1L).coerceAtMost(32L))
    }
    // The handle may still be null when the deadline passes, so this polls every millisecond until
    // it is set.
    while (recordingHandle.element == null) {
        currentCoroutineContext().ensureActive()
        kotlinx.coroutines.delay(1)
    }
    if (!stopIssuedForActiveRecording.value) {
        stopIssuedForActiveRecording.value = true
        recordingHandle.element?.stop()
    }
}
