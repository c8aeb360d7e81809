/*
 * Runs a full-screen CameraX camera for a chat screen that takes one photo or one short video,
 * writes it to a temp file under the cache's captures folder and returns it as the activity
 * result. The activity owns all camera state in Compose state fields and binds Preview,
 * ImageCapture and VideoCapture to its own lifecycle. It passes those fields and its handlers down
 * to ChatCameraScreen, which draws the preview, status pill, hint, mode chips, shutter and lens
 * button. A tap takes a photo or starts or stops a video, depending on the mode, and a long press
 * records until release. Captures end in deliverCapture (RESULT_OK), while back and swipe-back
 * paths set RESULT_CANCELED and mark any in-flight file for deletion.
 */
package com.pelvania.mobile.media

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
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
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.pelvania.mobile.app.ListenBondBackButton
import com.pelvania.mobile.app.ListenBondColors
import com.pelvania.mobile.app.ListenBondShapes
import com.pelvania.mobile.app.ListenBondSpacing
import com.pelvania.mobile.app.ListenBondStroke
import com.pelvania.mobile.app.ListenBondTheme
import com.pelvania.mobile.app.ListenBondThemeSystemBars
import com.pelvania.mobile.app.holdGestureFilter
import com.pelvania.mobile.app.listenBondMediaScrim
import com.pelvania.mobile.app.listenBondOnMediaControlBorder
import com.pelvania.mobile.app.listenBondOnMediaControlSurface
import com.pelvania.mobile.app.listenBondOnMediaTextColor
import com.pelvania.mobile.app.listenBondTransparentColor
import com.pelvania.mobile.app.rememberListenBondColors
import com.pelvania.mobile.swipeback.SwipeBackActivityDelegate
import com.pelvania.mobile.swipeback.SwipeBackActivityTransitions
import java.io.File
import java.util.concurrent.Executor
import kotlinx.coroutines.delay

/**
 * Fields read by the UI are backed by mutableStateOf, so writing them from camera callbacks
 * recomposes ChatCameraScreen. The CameraX objects and the discard and delivery flags are plain
 * fields because nothing on screen reads them directly.
 */
class ChatCameraActivity : ComponentActivity() {
    private lateinit var swipeBackDelegate: SwipeBackActivityDelegate
    /**
     * Used for the provider listener, the photo-saved callback and the video event listener, so
     * every state write in this class happens on the main thread.
     */
    private lateinit var mainExecutor: Executor
    /**
     * Created once in onCreate and reused across rebinds. The AndroidView factory returns this
     * same instance, and each bind only attaches a new Preview to its surfaceProvider.
     */
    private lateinit var previewView: PreviewView

    /**
     * Null until the provider future resolves, and null again after onDestroy. bindCameraUseCases
     * and toggleLensFacing treat null as "no camera".
     */
    private var cameraProvider: ProcessCameraProvider? = null
    /**
     * Holds the requested lens until bindCameraUseCases overwrites it with the lens that was
     * actually bound.
     */
    private var lensFacing by mutableStateOf(CameraSelector.LENS_FACING_BACK)
    private var captureMode by mutableStateOf(ChatCameraLaunchMode.PHOTO)
    /**
     * Starts true so the shutter and lens button stay disabled until the first bind succeeds. It
     * is set again while a photo is saving or a video is waiting for its Start event.
     */
    private var cameraBusy by mutableStateOf(true)
    private var cameraUnavailable by mutableStateOf(false)
    private var recording by mutableStateOf(false)
    private var holdRecording by mutableStateOf(false)
    /**
     * Zero means not recording. The screen receives null in that case, through takeIf, which
     * resets its elapsed-time counter.
     */
    private var recordingStartedAtEpochMs by mutableLongStateOf(0L)
    /**
     * A one-line message for the user. The screen shows it only when not recording and when it is
     * not blank.
     */
    private var notice by mutableStateOf<String?>(null)

    private var imageCapture: ImageCapture? = null
    private var videoCapture: VideoCapture<Recorder>? = null
    /**
     * Assigned from start() before any event arrives and cleared on Finalize, so a stop issued
     * before Start still reaches the recording.
     */
    private var activeRecording: Recording? = null
    /**
     * The file of the current video. Finalize consumes it, startVideoCapture deletes any leftover
     * one, and onDestroy deletes it unless a result was delivered.
     */
    private var pendingVideoFile: File? = null
    /**
     * Set by the cancel paths and checked both in Finalize and in deliverCapture. A capture that
     * completes after the user has left is then deleted instead of returned.
     */
    private var discardPendingCapture = false
    /**
     * Set only in deliverCapture. It keeps onDestroy from deleting a file that has already been
     * handed back in the result.
     */
    private var deliveredResult = false

    /**
     * The order matters: previewView must exist before setContent and bindCamera read it. Binding
     * starts last and completes asynchronously through the provider future.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The first callback closes with the finish transition, and the other two close without
        // it. All three cancel, with no result.
        swipeBackDelegate = SwipeBackActivityDelegate(
            this,
            { closeWithoutResult() },
            { closeWithoutResult(withTransition = false) },
            { closeWithoutResult(withTransition = false) },
        )
        mainExecutor = ContextCompat.getMainExecutor(this)
        // The launching intent decides whether the screen opens in photo or video mode.
        captureMode = ChatCameraContract.readInitialMode(intent)

        previewView = PreviewView(this).apply {
            scaleType = PreviewView.ScaleType.FILL_CENTER
        }

        setContent {
            ListenBondTheme {
                ListenBondThemeSystemBars()
                ChatCameraScreen(
                    previewView = previewView,
                    captureMode = captureMode,
                    busy = cameraBusy,
                    cameraUnavailable = cameraUnavailable,
                    recording = recording,
                    holdRecording = holdRecording,
                    recordingStartedAtEpochMs = recordingStartedAtEpochMs.takeIf { it > 0L },
                    notice = notice,
                    onBack = ::closeWithoutResult,
                    onSelectMode = { mode ->
                        if (!recording && !cameraUnavailable) {
                            // Mode changes are dropped while recording or when the camera is
                            // unavailable, the same conditions that disable the chips. Switching
                            // also clears any stale notice.
                            captureMode = mode
                            notice = null
                        }
                    },
                    onToggleLens = ::toggleLensFacing,
                    onTapShutter = ::handleTapCapture,
                    onLongPressStart = ::startHoldVideoCapture,
                    onLongPressEnd = ::finishHoldVideoCapture,
                )
            }
        }

        swipeBackDelegate.attach()
        bindCamera()
    }

    /**
     * Each release is wrapped in runCatching, so a failure in one step does not skip the deletion
     * or the unbind that follow.
     */
    override fun onDestroy() {
        super.onDestroy()
        runCatching { activeRecording?.close() }
        activeRecording = null
        // takeUnless keeps the delivered file. Only an unfinished or undelivered video is deleted
        // here.
        val pendingFile = pendingVideoFile?.takeUnless { deliveredResult }
        pendingVideoFile = null
        pendingFile?.delete()
        runCatching { cameraProvider?.unbindAll() }
        cameraProvider = null
    }

    /**
     * Clearing imageCapture and videoCapture first makes takePhoto and startVideoCapture report
     * "not ready" until the new binding finishes.
     */
    private fun bindCamera() {
        cameraBusy = true
        cameraUnavailable = false
        imageCapture = null
        videoCapture = null

        // Devices without any camera fail at once with a notice, without requesting the provider.
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            cameraBusy = false
            cameraUnavailable = true
            notice = "当前设备没有可用相机，请返回重试"
            return
        }

        val providerFuture = ProcessCameraProvider.getInstance(this)
        providerFuture.addListener(
            {
                // runCatching covers both get() and bindCameraUseCases. That includes the error()
                // thrown when neither lens exists and any failure from bindToLifecycle, and every
                // such failure ends in the unavailable state below.
                runCatching {
                    cameraProvider = providerFuture.get()
                    bindCameraUseCases()
                }.onFailure {
                    cameraBusy = false
                    cameraUnavailable = true
                    imageCapture = null
                    videoCapture = null
                    notice = "相机暂时没有准备好，请稍后再试"
                }
            },
            mainExecutor,
        )
    }

    private fun bindCameraUseCases() {
        // Returns silently if the provider has not resolved yet.
        val provider = cameraProvider ?: return
        val requestedLensFacing = lensFacing
        val fallbackLensFacing = if (requestedLensFacing == CameraSelector.LENS_FACING_BACK) {
            CameraSelector.LENS_FACING_FRONT
        } else {
            CameraSelector.LENS_FACING_BACK
        }
        // Prefer the requested lens and fall back to the opposite one.
        val effectiveLensFacing = listOf(requestedLensFacing, fallbackLensFacing).firstOrNull { facing ->
            val candidate = CameraSelector.Builder().requireLensFacing(facing).build()
            // A hasCamera call that throws counts as "no camera". If both candidates fail, error()
            // throws an IllegalStateException, which bindCamera's runCatching catches.
            runCatching { provider.hasCamera(candidate) }.getOrDefault(false)
        } ?: error("当前设备没有可用的指定镜头")
        // Example: BACK is requested on a device with only a front camera. The effective lens is
        // FRONT, lensSwitched is true, lensFacing becomes FRONT and the notice below reports the
        // switch.
        val lensSwitched = effectiveLensFacing != requestedLensFacing
        lensFacing = effectiveLensFacing
        // A new Preview is built on each bind but always drawn into the same previewView.
        val preview = Preview.Builder().build().also {
            it.setSurfaceProvider(previewView.surfaceProvider)
        }
        // Minimizes shutter latency rather than maximizing image quality.
        val nextImageCapture = ImageCapture.Builder()
            .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
            .build()
        // Asks the Recorder for HD quality.
        val nextVideoCapture = VideoCapture.withOutput(
            Recorder.Builder()
                .setQualitySelector(QualitySelector.from(Quality.HD))
                .build(),
        )
        val selector = CameraSelector.Builder().requireLensFacing(effectiveLensFacing).build()

        // Unbinding first releases the use cases from an earlier lens before the new selector is
        // bound. bindToLifecycle then ties the camera to this activity's lifecycle.
        provider.unbindAll()
        provider.bindToLifecycle(this, selector, preview, nextImageCapture, nextVideoCapture)

        // These fields are assigned only after binding succeeds, so a failed bind leaves them
        // null, as bindCamera set them.
        imageCapture = nextImageCapture
        videoCapture = nextVideoCapture
        cameraBusy = false
        cameraUnavailable = false
        // A normal bind sets notice to null, which also clears notices left from earlier attempts.
        notice = if (lensSwitched) {
            if (effectiveLensFacing == CameraSelector.LENS_FACING_FRONT) {
                "当前设备没有后置镜头，已切换到前置镜头"
            } else {
                "当前设备没有前置镜头，已切换到后置镜头"
            }
        } else {
            null
        }
    }

    private fun toggleLensFacing() {
        // Switching is ignored while recording or while a bind or capture is in progress.
        if (recording || cameraBusy) return
        val nextLensFacing = if (lensFacing == CameraSelector.LENS_FACING_BACK) {
            CameraSelector.LENS_FACING_FRONT
        } else {
            CameraSelector.LENS_FACING_BACK
        }
        // A null provider yields null, and `== true` turns that into false. The current binding
        // stays untouched when the other lens is missing, and only a notice is shown.
        val hasCamera = runCatching {
            cameraProvider?.hasCamera(
                CameraSelector.Builder().requireLensFacing(nextLensFacing).build(),
            ) == true
        }.getOrDefault(false)
        if (!hasCamera) {
            notice = if (nextLensFacing == CameraSelector.LENS_FACING_FRONT) {
                "当前设备没有可用的前置镜头"
            } else {
                "当前设备没有可用的后置镜头"
            }
            return
        }
        // bindCamera marks the camera busy and rebinds asynchronously with the new lens.
        lensFacing = nextLensFacing
        bindCamera()
    }

    private fun handleTapCapture() {
        // Busy covers the bind, a photo being saved and the gap before a video's Start event. Taps
        // in those windows are dropped.
        if (cameraBusy) return
        if (recording) {
            // A tap during any recording, including a hold-started one, stops it and keeps the
            // result.
            stopActiveRecording(discardResult = false)
            return
        }
        when (captureMode) {
            // Every mode other than VIDEO takes a photo.
            ChatCameraLaunchMode.VIDEO -> startVideoCapture(holdToRecord = false)
            else -> takePhoto()
        }
    }

    private fun startHoldVideoCapture() {
        if (cameraBusy || recording) return
        // Set before starting so the hold hint shows immediately. The Start event later sets it
        // again from holdToRecord.
        holdRecording = true
        startVideoCapture(holdToRecord = true)
    }

    private fun finishHoldVideoCapture(discardResult: Boolean) {
        // Ignores a release that was not preceded by a successful hold start. The shutter forwards
        // every long-press end, even when the button is disabled.
        if (!holdRecording) return
        holdRecording = false
        // discardResult is the flag passed with the shutter's long-press end. True deletes the
        // video instead of delivering it.
        stopActiveRecording(discardResult)
    }

    private fun takePhoto() {
        // Runs when the camera is not bound yet or failed to bind.
        val capture = imageCapture ?: run {
            notice = "相机还没准备好"
            return
        }
        val outputFile = createCaptureFile(".jpg")
        val outputOptions = ImageCapture.OutputFileOptions.Builder(outputFile).build()
        // Busy blocks further taps until the save callback arrives on the main executor.
        cameraBusy = true
        notice = null
        capture.takePicture(
            outputOptions,
            mainExecutor,
            object : ImageCapture.OnImageSavedCallback {
                override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
                    cameraBusy = false
                    // deliverCapture may still delete the file if a cancel path set
                    // discardPendingCapture while the photo was saving.
                    deliverCapture(
                        outputFile = outputFile,
                        kind = "image",
                        mimeType = "image/jpeg",
                    )
                }

                override fun onError(exception: ImageCaptureException) {
                    cameraBusy = false
                    // Deletes the partial output. The exception's message is shown when it is
                    // non-blank after trimming, and the fixed fallback notice otherwise.
                    outputFile.delete()
                    notice = exception.message?.trim()?.takeIf { it.isNotEmpty() } ?: "这次拍照没有成功，再试一次"
                }
            },
        )
    }

    private fun startVideoCapture(holdToRecord: Boolean) {
        val capture = videoCapture ?: run {
            // Clears the hold flag so the hint leaves the hold state when recording cannot start.
            holdRecording = false
            notice = "相机还没准备好"
            return
        }
        val outputFile = createCaptureFile(".mp4")
        // Deletes a leftover file from an earlier recording before replacing the reference.
        pendingVideoFile?.delete()
        pendingVideoFile = outputFile
        // Resets the flag so an earlier cancel does not discard this new recording.
        discardPendingCapture = false
        cameraBusy = true
        // Audio is added only with RECORD_AUDIO granted. Otherwise the video records without sound
        // and a notice says so.
        val audioPermissionGranted = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.RECORD_AUDIO,
        ) == PackageManager.PERMISSION_GRANTED
        notice = if (audioPermissionGranted) {
            null
        } else {
            "未开启麦克风，将录制无声视频"
        }

        // Declared as var so withAudioEnabled can replace it conditionally before start.
        var pendingRecording = capture.output
            .prepareRecording(
                this,
                FileOutputOptions.Builder(outputFile).build(),
            )
        if (audioPermissionGranted) {
            pendingRecording = pendingRecording.withAudioEnabled()
        }
        // start returns the Recording at once, and events then arrive on mainExecutor. Start flips
        // the UI into recording, and Finalize, which follows stop() or an error, resets it.
        activeRecording = pendingRecording.start(mainExecutor, { event ->
                when (event) {
                    is VideoRecordEvent.Start -> {
                        cameraBusy = false
                        recording = true
                        holdRecording = holdToRecord
                        // Wall-clock start time that the screen uses to count elapsed seconds.
                        recordingStartedAtEpochMs = System.currentTimeMillis()
                    }

                    is VideoRecordEvent.Finalize -> {
                        // All recording state is reset before the outcome is decided, so every
                        // branch below leaves the UI idle.
                        recording = false
                        cameraBusy = false
                        holdRecording = false
                        recordingStartedAtEpochMs = 0L
                        activeRecording = null
                        // Falls back to this call's outputFile when pendingVideoFile has already
                        // been cleared.
                        val resolvedFile = pendingVideoFile ?: outputFile
                        pendingVideoFile = null
                        // A cancel requested through stopActiveRecording or closeWithoutResult
                        // wins over success. The file is deleted and the flag reset for the next
                        // capture.
                        if (discardPendingCapture) {
                            resolvedFile.delete()
                            discardPendingCapture = false
                            // Returns only from the event lambda, not from startVideoCapture.
                            return@start
                        }
                        // A Finalize event carrying an error deletes the file and shows a retry
                        // notice instead of delivering.
                        if (!event.hasError()) {
                            deliverCapture(
                                outputFile = resolvedFile,
                                kind = "video",
                                mimeType = "video/mp4",
                            )
                        } else {
                            resolvedFile.delete()
                            notice = "这段视频没有录好，再试一次"
                        }
                    }
                }
            },
            )
    }

    private fun stopActiveRecording(discardResult: Boolean) {
        // The flag is set before stop(), so the Finalize event that arrives later on the main
        // executor sees it. A normal tap passes false, which keeps the video.
        discardPendingCapture = discardResult
        // This local name shadows the recording state property inside this method.
        val recording = activeRecording
        if (recording == null) {
            // With no active recording there is no Finalize event to clean up. When discarding,
            // the pending file is therefore deleted here directly.
            if (discardResult) {
                pendingVideoFile?.delete()
                pendingVideoFile = null
            }
            return
        }
        // Errors from stop() are swallowed. Cleanup and delivery happen in the Finalize handler.
        runCatching {
            recording.stop()
        }
    }

    private fun deliverCapture(
        outputFile: File,
        kind: String,
        mimeType: String,
    ) {
        // This check matters for photos, whose save callback has no discard check of its own. For
        // videos, Finalize has already handled the flag.
        if (discardPendingCapture) {
            discardPendingCapture = false
            outputFile.delete()
            return
        }
        // Must be set before finishing, so that onDestroy does not delete the returned file.
        deliveredResult = true
        setResult(
            RESULT_OK,
            ChatCameraContract.createSuccessResult(
                file = outputFile,
                kind = kind,
                mimeType = mimeType,
            ),
        )
        finishWithMotion()
    }

    private fun closeWithoutResult(withTransition: Boolean = true) {
        // Set before stopping, so any Finalize event or photo save that completes after this point
        // deletes its file.
        discardPendingCapture = true
        // holdRecording is checked as well because a hold can be active before the Start event has
        // set recording.
        if (recording || holdRecording) {
            stopActiveRecording(discardResult = true)
        }
        setResult(RESULT_CANCELED)
        finishWithMotion(withTransition = withTransition)
    }

    private fun finishWithMotion(withTransition: Boolean = true) {
        // finish() runs first, and the finish transition is applied only when requested.
        finish()
        if (withTransition) {
            SwipeBackActivityTransitions.applyFinishTransition(this)
        }
    }

    private fun createCaptureFile(extension: String): File {
        // The right-hand cacheDir is the activity's cache directory, because a Kotlin local is not
        // in scope inside its own initializer.
        val cacheDir = java.io.File(cacheDir, "captures")
        if (!cacheDir.exists()) {
            cacheDir.mkdirs()
        }
        // createTempFile puts a unique part between the prefix and the extension, so repeated
        // captures never overwrite each other.
        return java.io.File.createTempFile("pelvania-chat-camera-", extension, cacheDir)
    }
}

/**
 * Rebuilt on each call from the current theme colors. Every composable below calls it instead of
 * receiving the palette as a parameter. The selected chip fill uses alpha 0.32 in dark themes and
 * 0.46 in light ones.
 */
private fun chatCameraOverlayPalette(colors: ListenBondColors): ChatCameraOverlayPalette {
    return ChatCameraOverlayPalette(
        surfaceStrong = listenBondOnMediaControlSurface(colors),
        surface = listenBondMediaScrim(colors, true),
        border = listenBondOnMediaControlBorder(colors),
        textPrimary = listenBondOnMediaTextColor(),
        textSecondary = listenBondOnMediaTextColor(0.86f),
        textMuted = listenBondOnMediaTextColor(0.68f),
        selectedFill = colors.accentSoft.copy(alpha = if (colors.isDark) 0.32f else 0.46f)
    )
}

/**
 * Holds no state of its own: everything comes from parameters, and every interaction is reported
 * through the callbacks to the activity.
 */
@Composable
internal fun ChatCameraScreen(
    previewView: PreviewView,
    captureMode: ChatCameraLaunchMode,
    busy: Boolean,
    cameraUnavailable: Boolean,
    recording: Boolean,
    holdRecording: Boolean,
    recordingStartedAtEpochMs: Long?,
    notice: String?,
    onBack: () -> Unit,
    onSelectMode: (ChatCameraLaunchMode) -> Unit,
    onToggleLens: () -> Unit,
    onTapShutter: () -> Unit,
    onLongPressStart: () -> Unit,
    onLongPressEnd: (Boolean) -> Unit
) {
    val colors = rememberListenBondColors()
    val overlayPalette = chatCameraOverlayPalette(colors)
    val haptic = LocalHapticFeedback.current
    // Refreshes the elapsed recording time every 200 ms while a recording is running.
    val elapsedSeconds = produceState(initialValue = 0L, recordingStartedAtEpochMs) {
        // produceState restarts whenever recordingStartedAtEpochMs changes. Null resets the
        // counter to 0 and ends the producer.
        if (recordingStartedAtEpochMs == null) {
            value = 0L
        } else {
            while (true) {
                // Example: started at 1_000_000 ms and now at 1_065_400 ms gives 65 seconds, shown
                // as 01:05. coerceAtLeast keeps a clock that moved backwards from showing negative
                // time.
                value = ((System.currentTimeMillis() - recordingStartedAtEpochMs) / 1000L).coerceAtLeast(0L)
                delay(200)
            }
        }
    }

    // The camera preview fills the back layer, and the control column is drawn on top of it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.backgroundBottom)
    ) {
        // The factory returns the activity-owned view, so the preview survives recomposition.
        AndroidView(
            factory = { previewView },
            modifier = Modifier.fillMaxSize()
        )

        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(horizontal = ListenBondSpacing.xl4, vertical = ListenBondSpacing.xl2)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                ChatCameraBackButton(onClick = onBack)
                // An empty slot on the right that balances the back button under SpaceBetween.
                Spacer(modifier = Modifier.size(40.dp))
            }
            // Takes all leftover height, which pushes the controls to the bottom.
            Spacer(modifier = Modifier.weight(1f))
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.xl2)
            ) {
                // The REC pill takes priority, so any notice is hidden while recording.
                if (recording) {
                    ChatCameraStatusPill(
                        text = "REC ${formatRecordingDuration(elapsedSeconds.value)}",
                        accent = colors.danger
                    )
                } else if (!notice.isNullOrBlank()) {
                    ChatCameraStatusPill(
                        text = notice,
                        accent = colors.accent
                    )
                }
                Text(
                    text = when {
                        cameraUnavailable -> "相机不可用，请返回重试"
                        busy && !recording -> "正在准备相机"
                        holdRecording -> "松手结束，上滑取消"
                        recording -> "轻点结束录制"
                        captureMode == ChatCameraLaunchMode.VIDEO -> "轻点开始录制短视频"
                        else -> "轻点拍照，长按开始录像"
                    },
                    color = overlayPalette.textPrimary,
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.Medium
                )
                // Disabled under the same conditions the activity uses to ignore mode changes.
                ChatCameraModeSegment(
                    mode = captureMode,
                    enabled = !recording && !cameraUnavailable,
                    onSelectMode = onSelectMode
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Matches the 52 dp lens button so the shutter stays centered under
                    // SpaceEvenly.
                    Spacer(modifier = Modifier.size(52.dp))
                    // Busy or unavailable disables tap and long-press start, but not long-press
                    // end.
                    ChatCameraShutterButton(
                        enabled = !busy && !cameraUnavailable,
                        recording = recording,
                        onTap = onTapShutter,
                        onLongPressStart = {
                            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                            onLongPressStart()
                        },
                        onLongPressEnd = onLongPressEnd
                    )
                    // Also disabled while recording, in line with the guard in toggleLensFacing.
                    ChatCameraRoundActionButton(
                        enabled = !busy && !cameraUnavailable && !recording,
                        label = "切换镜头",
                        onClick = onToggleLens
                    ) {
                        CameraLensSwapGlyph(tint = overlayPalette.textPrimary)
                    }
                }
            }
        }
    }
}

@Composable
private fun ChatCameraBackButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The back tint is the overlay text color at 0.96 alpha.
    ListenBondBackButton(
        onBack = onClick,
        modifier = modifier,
        tint = chatCameraOverlayPalette(rememberListenBondColors()).textPrimary.copy(alpha = 0.96f)
    )
}

/**
 * A rounded pill holding a 16 dp icon and a text label. The label turns to the muted color when
 * disabled, and clicks are ignored then.
 */
@Composable
private fun ChatCameraChromeButton(
    enabled: Boolean,
    label: String,
    onClick: () -> Unit,
    icon: @Composable () -> Unit
) {
    val overlayPalette = chatCameraOverlayPalette(rememberListenBondColors())
    Surface(
        modifier = Modifier
            .minimumInteractiveComponentSize()
            .clip(ListenBondShapes.corner18)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick),
        shape = ListenBondShapes.corner18,
        color = overlayPalette.surfaceStrong,
        contentColor = overlayPalette.textPrimary
    ) {
        Row(
            modifier = Modifier
                .border(ListenBondStroke.hairline, overlayPalette.border, ListenBondShapes.corner18)
                .padding(horizontal = ListenBondSpacing.xl, vertical = 9.dp),
            horizontalArrangement = Arrangement.spacedBy(ListenBondSpacing.md),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(modifier = Modifier.size(16.dp), contentAlignment = Alignment.Center) {
                icon()
            }
            Text(
                text = label,
                color = if (enabled) overlayPalette.textPrimary else overlayPalette.textMuted,
                style = MaterialTheme.typography.labelLarge
            )
        }
    }
}

/**
 * A 52 dp circular icon button. Its label is exposed only as the accessibility content
 * description, because nothing visible shows text.
 */
@Composable
private fun ChatCameraRoundActionButton(
    enabled: Boolean,
    label: String,
    onClick: () -> Unit,
    icon: @Composable () -> Unit
) {
    val overlayPalette = chatCameraOverlayPalette(rememberListenBondColors())
    Surface(
        modifier = Modifier
            .size(52.dp)
            .clip(CircleShape)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .semantics {
                role = Role.Button
                contentDescription = label
            },
        shape = CircleShape,
        color = overlayPalette.surfaceStrong,
        contentColor = overlayPalette.textPrimary
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .border(ListenBondStroke.hairline, overlayPalette.border, CircleShape),
            contentAlignment = Alignment.Center
        ) {
            Box(modifier = Modifier.size(20.dp), contentAlignment = Alignment.Center) {
                icon()
            }
        }
    }
}

/**
 * Draws two curved arrows, one pointing each way. Every coordinate is a fraction of the canvas
 * size, so the glyph scales with whatever box it fills.
 */
@Composable
private fun CameraLensSwapGlyph(
    tint: Color,
    modifier: Modifier = Modifier
) {
    Canvas(modifier = modifier.fillMaxSize()) {
        val stroke = 1.8.dp.toPx()
        val topArc = Path().apply {
            moveTo(size.width * 0.18f, size.height * 0.42f)
            // The upper arc runs from the left toward the upper right and ends at (0.74, 0.26),
            // where the two short lines below form its arrowhead.
            quadraticTo(size.width * 0.42f, size.height * 0.12f, size.width * 0.74f, size.height * 0.26f)
        }
        drawPath(
            path = topArc,
            color = tint,
            style = Stroke(width = stroke, cap = StrokeCap.Round)
        )
        drawLine(
            color = tint,
            start = Offset(size.width * 0.62f, size.height * 0.18f),
            end = Offset(size.width * 0.74f, size.height * 0.26f),
            strokeWidth = stroke,
            cap = StrokeCap.Round
        )
        drawLine(
            color = tint,
            start = Offset(size.width * 0.74f, size.height * 0.26f),
            end = Offset(size.width * 0.72f, size.height * 0.10f),
            strokeWidth = stroke,
            cap = StrokeCap.Round
        )

        val bottomArc = Path().apply {
            moveTo(size.width * 0.82f, size.height * 0.58f)
            // The lower arc mirrors the upper one and ends at (0.26, 0.74), where its own two
            // lines form the second arrowhead.
            quadraticTo(size.width * 0.58f, size.height * 0.88f, size.width * 0.26f, size.height * 0.74f)
        }
        drawPath(
            path = bottomArc,
            color = tint,
            style = Stroke(width = stroke, cap = StrokeCap.Round)
        )
        drawLine(
            color = tint,
            start = Offset(size.width * 0.38f, size.height * 0.82f),
            end = Offset(size.width * 0.26f, size.height * 0.74f),
            strokeWidth = stroke,
            cap = StrokeCap.Round
        )
        drawLine(
            color = tint,
            start = Offset(size.width * 0.26f, size.height * 0.74f),
            end = Offset(size.width * 0.28f, size.height * 0.90f),
            strokeWidth = stroke,
            cap = StrokeCap.Round
        )
    }
}

/**
 * The accent color applies only to text starting with "REC". Any other text, including notices,
 * uses the primary overlay text color.
 */
@Composable
private fun ChatCameraStatusPill(
    text: String,
    accent: Color
) {
    val overlayPalette = chatCameraOverlayPalette(rememberListenBondColors())
    Surface(
        shape = ListenBondShapes.full,
        color = overlayPalette.surfaceStrong,
        contentColor = overlayPalette.textPrimary
    ) {
        Text(
            text = text,
            modifier = Modifier
                .border(ListenBondStroke.hairline, overlayPalette.border, ListenBondShapes.full)
                .padding(horizontal = ListenBondSpacing.xl, vertical = ListenBondSpacing.md),
            color = if (text.startsWith("REC")) accent.copy(alpha = 0.98f) else overlayPalette.textPrimary,
            style = MaterialTheme.typography.labelLarge
        )
    }
}

/**
 * Two chips, photo and video. Each is marked selected by comparing it with the current mode, and
 * both share the same enabled flag.
 */
@Composable
private fun ChatCameraModeSegment(
    mode: ChatCameraLaunchMode,
    enabled: Boolean,
    onSelectMode: (ChatCameraLaunchMode) -> Unit
) {
    val overlayPalette = chatCameraOverlayPalette(rememberListenBondColors())
    Surface(
        shape = ListenBondShapes.full,
        color = overlayPalette.surfaceStrong,
        contentColor = overlayPalette.textPrimary
    ) {
        Row(
            modifier = Modifier
                .border(ListenBondStroke.hairline, overlayPalette.border, ListenBondShapes.full)
                .padding(horizontal = 5.dp, vertical = 5.dp),
            horizontalArrangement = Arrangement.spacedBy(ListenBondSpacing.sm),
            verticalAlignment = Alignment.CenterVertically
        ) {
            CameraModeChip(
                label = "拍照",
                selected = mode == ChatCameraLaunchMode.PHOTO,
                enabled = enabled,
                onClick = ChatCameraPhotoModeAction(onSelectMode)
            )
            CameraModeChip(
                label = "视频",
                selected = mode == ChatCameraLaunchMode.VIDEO,
                enabled = enabled,
                onClick = ChatCameraVideoModeAction(onSelectMode)
            )
        }
    }
}

/**
 * Selectable with the Tab role, so accessibility services announce the chosen mode. The disabled
 * state overrides selection for the text color.
 */
@Composable
private fun CameraModeChip(
    label: String,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit
) {
    val overlayPalette = chatCameraOverlayPalette(rememberListenBondColors())
    Surface(
        modifier = Modifier
            .minimumInteractiveComponentSize()
            .clip(ListenBondShapes.full)
            .selectable(
                selected = selected,
                enabled = enabled,
                role = Role.Tab,
                onClick = onClick
            ),
        shape = ListenBondShapes.full,
        color = if (selected) overlayPalette.selectedFill else listenBondTransparentColor(),
        contentColor = overlayPalette.textPrimary
    ) {
        Text(
            text = label,
            modifier = Modifier
                .border(
                    width = if (selected) 1.dp else 0.dp,
                    color = if (selected) {
                        overlayPalette.border.copy(alpha = 0.52f)
                    } else {
                        listenBondTransparentColor()
                    },
                    shape = ListenBondShapes.full
                )
                .padding(horizontal = ListenBondSpacing.xl3, vertical = ListenBondSpacing.lg),
            color = when {
                !enabled -> overlayPalette.textMuted
                selected -> overlayPalette.textPrimary
                else -> overlayPalette.textSecondary
            },
            style = MaterialTheme.typography.labelLarge,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium
        )
    }
}

/**
 * rememberUpdatedState makes the gesture lambdas call the latest callbacks without being rebuilt
 * when they change.
 */
@Composable
private fun ChatCameraShutterButton(
    enabled: Boolean,
    recording: Boolean,
    onTap: () -> Unit,
    onLongPressStart: () -> Unit,
    onLongPressEnd: (Boolean) -> Unit
) {
    val viewConfiguration = LocalViewConfiguration.current
    val currentOnTap by rememberUpdatedState(onTap)
    val currentOnLongPressStart by rememberUpdatedState(onLongPressStart)
    val currentOnLongPressEnd by rememberUpdatedState(onLongPressEnd)
    val colors = rememberListenBondColors()
    val overlayPalette = chatCameraOverlayPalette(colors)
    // The outer ring dims from 0.88 to 0.32 alpha when disabled.
    val outerColor = overlayPalette.textPrimary.copy(alpha = if (enabled) 0.88f else 0.32f)
    // The center turns to the danger color while recording.
    val innerColor = if (recording) colors.danger else overlayPalette.textPrimary.copy(alpha = 0.98f)
    val modifier = Modifier
        .size(96.dp)
        .semantics {
            role = Role.Button
            contentDescription = if (recording) "停止录制" else "拍照，长按录像"
            stateDescription = if (recording) "正在录制" else "准备就绪"
        }
        .holdGestureFilter(
            enabled = true,
            longPressTimeoutMillis = viewConfiguration.longPressTimeoutMillis,
            onTap = {
                if (enabled) {
                    currentOnTap()
                }
            },
            onLongPressStart = {
                if (enabled) {
                    currentOnLongPressStart()
                }
            },
            onLongPressEnd = { cancelled ->
                currentOnLongPressEnd(cancelled)
            }
        )
    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center
    ) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            val stroke = Stroke(width = 4.dp.toPx())
            drawCircle(
                color = outerColor,
                radius = size.minDimension * 0.48f,
                style = stroke
            )
            drawCircle(
                color = innerColor,
                radius = size.minDimension * if (recording) 0.22f else 0.32f,
                style = Fill
            )
        }
    }
}

/**
 * Example: 125 seconds formats as 02:05. Minutes do not wrap into hours, so 3600 seconds shows as
 * 60:00.
 */
private fun formatRecordingDuration(seconds: Long): String {
    val minutes = seconds / 60L
    val remainingSeconds = seconds % 60L
    return "%02d:%02d".format(minutes, remainingSeconds)
}
