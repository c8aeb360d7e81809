/*
 * Hosts a CameraX preview and recording surface. The preview view is shown through AndroidView,
 * and a set of remembered states is shared between several effects. The binding effect fills
 * boundCamera, boundPreview and videoCapture once the camera provider resolves. The zoom, torch
 * and rotation effects are keyed on those states, so they re-apply after every bind. The recording
 * effect reads videoCapture and activeRecording, records into a cache file and hands a successful
 * clip to completeRecording. Callbacks are read through rememberUpdatedState holders, so listeners
 * that outlive one composition always call the newest lambdas.
 */
package com.pelvania.mobile.lifecapsule

import android.content.Context
import android.hardware.display.DisplayManager
import android.net.Uri
import android.view.View
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.camera.view.PreviewView
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The camera preview of a capture scene, on CameraX: the front or back camera is bound to the
 * lifecycle while the surface is active, the torch follows [flashEnabled], pinch gestures report a
 * new zoom ratio, and each new [recordingRequestToken] records one clip of [recordingDurationMillis]
 * into the app's cache; a finished clip is reported as (uri, whole seconds) when it answers the
 * latest request. [wideAngleLabel] names the wide lens step of the zoom control drawn by the caller;
 * [normalizeCapturedVideo] runs the finished clip through the normalizing pass (CompleteRecording)
 * before it is reported.
 */
@Composable
internal fun CameraCaptureViewport(
    modifier: Modifier,
    useFrontCamera: Boolean,
    flashEnabled: Boolean,
    wideAngleLabel: String,
    zoomRatio: Float,
    onZoomRatioChanged: (Float) -> Unit,
    recordingRequestToken: Int,
    recordingDurationMillis: Long,
    isActiveSurface: Boolean,
    normalizeCapturedVideo: Boolean,
    onRecordingProgressChanged: (Float) -> Unit,
    onRecordingStarted: () -> Unit,
    onRecordingCompleted: (String, Int) -> Unit,
    onRecordingFailed: (String) -> Unit,
    onCameraError: (String) -> Unit,
    onCameraReady: (Boolean) -> Unit,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val coroutineScope = rememberCoroutineScope()
    // The same view instance is kept across recompositions, is replaced only when the context
    // changes, and is what the AndroidView factory returns.
    val previewView = remember(context) {
        PreviewView(context).apply { scaleType = PreviewView.ScaleType.FILL_CENTER }
    }
    // These holders let the gesture handler, the provider listener and the recording event
    // callback read the newest zoom, token and callbacks without being recreated.
    val latestZoomRatio = rememberUpdatedState(zoomRatio)
    val latestOnZoomRatioChanged = rememberUpdatedState(onZoomRatioChanged)
    val latestOnCameraReady = rememberUpdatedState(onCameraReady)
    val latestOnCameraError = rememberUpdatedState(onCameraError)
    val latestOnRecordingStarted = rememberUpdatedState(onRecordingStarted)
    val latestOnRecordingFailed = rememberUpdatedState(onRecordingFailed)
    val latestOnRecordingCompleted = rememberUpdatedState(onRecordingCompleted)
    val latestOnRecordingProgressChanged = rememberUpdatedState(onRecordingProgressChanged)
    val latestRecordingRequestToken = rememberUpdatedState(recordingRequestToken)
    // The flag is set true when binding starts and is shared with the session disposable and with
    // completeRecording.
    val captureViewportActive = remember { mutableStateOf(false) }
    // This holds the progress-polling job, and a Finalize event cancels it.
    val hardStopJob = remember { mutableStateOf<Job?>(null) }
    // The value is non-null from a successful start until Finalize, and a new recording request is
    // ignored while it is set.
    val activeRecording = remember { mutableStateOf<Recording?>(null) }
    val boundCamera = remember { mutableStateOf<Camera?>(null) }
    val boundPreview = remember { mutableStateOf<Preview?>(null) }
    val videoCapture = remember { mutableStateOf<VideoCapture<Recorder>?>(null) }
    // The value is null until a rotation is first known, and the rotation effect does nothing
    // until then.
    val displayRotation = remember { mutableStateOf<Int?>(null) }

    AndroidView(
        factory = { previewView },
        modifier = modifier.pointerInput(Unit) {
            // The handler reads the current zoom from State at gesture time, so zoom changes from
            // the caller are seen.
            detectTransformGestures(onGesture = ZoomGestureHandler(latestZoomRatio, latestOnZoomRatioChanged))
        }.semantics { stateDescription = "$wideAngleLabel\u00D7" },
    )
    // The use cases follow the display's rotation while the preview is laid out.
    DisposableEffect(previewView) {
        // One updater serves both layout changes and display change events.
        val updateRotation = DisplayRotationUpdater(previewView, displayRotation)
        val layoutListener = View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> updateRotation() }
        val displayManager = context.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager
        val displayListener = DisplayRotationListener(previewView, updateRotation)
        previewView.addOnLayoutChangeListener(layoutListener)
        // With a null handler, display events arrive on the calling thread's looper, here the main
        // thread.
        displayManager?.registerDisplayListener(displayListener, null)
        // Everything registered here is passed to the disposable that closes this effect.
        ViewportDisposable(previewView, layoutListener, displayManager, displayListener)
    }
    // Switching lens, lifecycle owner or the active flag disposes the previous session before a
    // new bind starts.
    DisposableEffect(lifecycleOwner, useFrontCamera, isActiveSurface) {
        if (!isActiveSurface) return@DisposableEffect CaptureNoOpDisposable()
        // The disposed flag is shared with the disposable. If the effect is disposed before the
        // provider resolves, the listener returns without binding.
        val disposed = Ref.BooleanRef()
        // The refs record exactly which use cases this session built, for its own disposable, even
        // if the shared states are overwritten later.
        val previewUseCase = Ref.ObjectRef<Preview?>()
        val videoCaptureUseCase = Ref.ObjectRef<VideoCapture<Recorder>?>()
        captureViewportActive.value = true
        // The provider future resolves asynchronously, and the listener runs on the main executor.
        val providerFuture = ProcessCameraProvider.getInstance(context)
        providerFuture.addListener({
            if (disposed.element) return@addListener
            // An exception from get, building or binding is caught here. It reports the camera as
            // not ready and sends a single error message.
            runCatching {
                val provider = providerFuture.get()
                val preview = Preview.Builder().build().also { it.surfaceProvider = previewView.surfaceProvider }
                val capture = VideoCapture.withOutput(
                    Recorder.Builder().setQualitySelector(QualitySelector.from(Quality.HD)).build(),
                )
                val selector = if (useFrontCamera) CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA
                previewUseCase.element = preview
                videoCaptureUseCase.element = capture
                // The preview and capture use cases are bound together to the lifecycle owner with
                // the chosen lens.
                boundCamera.value = provider.bindToLifecycle(lifecycleOwner, selector, preview, capture)
                boundPreview.value = preview
                // Setting these states restarts the zoom, torch and rotation effects that are
                // keyed on them.
                videoCapture.value = capture
            }.onSuccess {
                latestOnCameraReady.value(true)
            }.onFailure {
                latestOnCameraReady.value(false)
                latestOnCameraError.value("相机暂时无法打开，请稍后再试。")
            }
        }, ContextCompat.getMainExecutor(context))
        CaptureSessionDisposable(
            disposed, captureViewportActive, hardStopJob, activeRecording, boundCamera, boundPreview, videoCapture,
            previewUseCase, videoCaptureUseCase, latestOnCameraReady, providerFuture,
        )
    }
    // Zoom is reapplied after every bind and on each zoomRatio change, and nothing happens while
    // no camera is bound.
    LaunchedEffect(boundCamera.value, zoomRatio) {
        boundCamera.value?.cameraControl?.setZoomRatio(zoomRatio)
    }
    LaunchedEffect(boundCamera.value, flashEnabled) {
        val camera = boundCamera.value ?: return@LaunchedEffect
        // The torch is turned on only when asked for and the bound camera reports a flash unit.
        // Otherwise, for example on a lens without a flash, false is sent.
        camera.cameraControl.enableTorch(flashEnabled && camera.cameraInfo.hasFlashUnit())
    }
    LaunchedEffect(displayRotation.value, boundPreview.value, videoCapture.value) {
        // Rotation is applied only once it is known, and again whenever the rotation or either use
        // case changes.
        val rotation = displayRotation.value ?: return@LaunchedEffect
        boundPreview.value?.targetRotation = rotation
        videoCapture.value?.targetRotation = rotation
    }
    // Token 0 is the initial state; each later token asks for one recording.
    LaunchedEffect(recordingRequestToken) {
        // A token that arrives while a recording is running is dropped, not queued. A repeated
        // token does not relaunch the effect.
        if (recordingRequestToken == 0 || activeRecording.value != null) return@LaunchedEffect
        // A request that comes before binding finishes reports a failure and records nothing.
        val capture = videoCapture.value ?: run {
            latestOnRecordingFailed.value("相机还没有准备好，请稍后再试。")
            return@LaunchedEffect
        }
        // The folder is created if needed, and the file name comes from the wall-clock time in
        // milliseconds.
        val outputFile = File(File(context.cacheDir, "life-capsule-captures").apply { mkdirs() }, "capture-${System.currentTimeMillis()}.mp4")
        // durationSeconds is whole seconds with a floor of one. For example, 15_000 ms gives 15,
        // and 500 ms gives 0, which is raised to 1.
        val request = LifeCapsuleVideoCaptureRequest(
            outputFile = outputFile,
            outputUri = Uri.fromFile(outputFile),
            durationSeconds = (recordingDurationMillis / 1_000L).toInt().coerceAtLeast(1),
        )
        // This request's token is kept and passed to completeRecording together with the holder of
        // the latest token.
        val requestToken = recordingRequestToken
        // The handle is filled only after start returns, and it gives the polling job the
        // recording. stopIssued is shared with that job.
        val recordingHandle = Ref.ObjectRef<Recording>()
        val stopIssued = mutableStateOf(false)
        val recording = runCatching {
            capture.output.prepareRecording(context, FileOutputOptions.Builder(outputFile).build())
                .start(ContextCompat.getMainExecutor(context)) { event ->
                    when (event) {
                        is VideoRecordEvent.Start -> latestOnRecordingStarted.value()
                        is VideoRecordEvent.Finalize -> {
                            // Clearing the active recording lets the next token record, and the
                            // polling job is cancelled once the clip is finalized.
                            activeRecording.value = null
                            hardStopJob.value?.cancel()
                            if (event.error != VideoRecordEvent.Finalize.ERROR_NONE) {
                                // A failed clip's file is deleted before the failure is reported.
                                outputFile.delete()
                                latestOnRecordingFailed.value("这段没有录好，请再试一次。")
                            } else {
                                // Completion runs in the composition's coroutine scope, outside
                                // the recorder's event callback.
                                coroutineScope.launch {
                                    completeRecording(
                                        normalizeCapturedVideo, context, request, latestRecordingRequestToken,
                                        requestToken, latestOnRecordingCompleted, captureViewportActive,
                                    )
                                }
                            }
                        }
                    }
                }
        }.getOrElse {
            // If preparing or starting throws, only the failure is reported, and activeRecording
            // stays unset.
            latestOnRecordingFailed.value("这段没有录好，请再试一次。")
            return@LaunchedEffect
        }
        recordingHandle.element = recording
        activeRecording.value = recording
        // Polling runs in the remembered scope, which is cancelled when this composable leaves the
        // composition.
        hardStopJob.value = coroutineScope.launch {
            pollRecordingProgress(
                recordingDurationMillis, Ref.FloatRef(), latestOnRecordingProgressChanged, recordingHandle, stopIssued,
            )
        }
    }
}
