/*
 * Tears down a camera capture session when its Compose DisposableEffect leaves. It flags the
 * session as disposed, clears the shared Compose states holding the camera, preview, video capture
 * and active recording, and tells the latest camera-ready callback that the camera is no longer
 * ready. Unbinding from the camera provider is attempted only when the provider future has already
 * completed.
 */
package com.pelvania.mobile.lifecapsule

import androidx.camera.core.Camera
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.google.common.util.concurrent.ListenableFuture
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job

internal class CaptureSessionDisposable(
    private val disposed: Ref.BooleanRef,
    private val captureViewportActiveState: MutableState<Boolean>,
    private val hardStopJobState: MutableState<Job?>,
    private val activeRecordingState: MutableState<Recording?>,
    private val boundCameraState: MutableState<Camera?>,
    private val boundPreviewState: MutableState<Preview?>,
    private val videoCaptureState: MutableState<VideoCapture<Recorder>?>,
    private val boundPreviewUseCase: Ref.ObjectRef<Preview?>,
    private val boundVideoCaptureUseCase: Ref.ObjectRef<VideoCapture<Recorder>?>,
    private val latestOnCameraReady: State<(Boolean) -> Unit>,
    private val providerFuture: ListenableFuture<ProcessCameraProvider>,
) : DisposableEffectResult {
    override fun dispose() {
        // Set before anything else, so any code sharing this flag sees the session as gone before
        // the states are cleared.
        disposed.element = true
        captureViewportActiveState.value = false
        hardStopJobState.value?.cancel()
        // The recording is stopped while its reference is still held, because the state is cleared
        // on the next line.
        activeRecordingState.value?.stop()
        activeRecordingState.value = null
        boundCameraState.value?.cameraControl?.enableTorch(false)
        boundCameraState.value = null
        boundPreviewState.value = null
        videoCaptureState.value = null
        // The callback is read from State, so the most recent one passed in is called, not the one
        // captured at creation.
        latestOnCameraReady.value(false)
        // get() runs only on a completed future, so dispose does not wait on it, and runCatching
        // absorbs any failure from get or unbind.
        if (providerFuture.isDone) {
            runCatching {
                val provider = providerFuture.get()
                val preview = boundPreviewUseCase.element
                val videoCapture = boundVideoCaptureUseCase.element
                // When both use cases were bound, both are unbound in one call; a preview alone is
                // unbound by itself.
                if (preview != null && videoCapture != null) {
                    provider.unbind(preview, videoCapture)
                } else if (preview != null) {
                    provider.unbind(preview)
                }
            }
        }
    }
}
