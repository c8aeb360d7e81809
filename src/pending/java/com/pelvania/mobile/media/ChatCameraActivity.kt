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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import com.pelvania.mobile.app.ListenBondTheme
import com.pelvania.mobile.app.ListenBondThemeSystemBars
import com.pelvania.mobile.swipeback.SwipeBackActivityDelegate
import com.pelvania.mobile.swipeback.SwipeBackActivityTransitions
import java.io.File
import java.util.concurrent.Executor

class ChatCameraActivity : ComponentActivity() {
    private lateinit var swipeBackDelegate: SwipeBackActivityDelegate
    private lateinit var mainExecutor: Executor
    private lateinit var previewView: PreviewView

    private var cameraProvider: ProcessCameraProvider? = null
    private var lensFacing by mutableStateOf(CameraSelector.LENS_FACING_BACK)
    private var captureMode by mutableStateOf(ChatCameraLaunchMode.PHOTO)
    private var cameraBusy by mutableStateOf(true)
    private var cameraUnavailable by mutableStateOf(false)
    private var recording by mutableStateOf(false)
    private var holdRecording by mutableStateOf(false)
    private var recordingStartedAtEpochMs by mutableLongStateOf(0L)
    private var notice by mutableStateOf<String?>(null)

    private var imageCapture: ImageCapture? = null
    private var videoCapture: VideoCapture<Recorder>? = null
    private var activeRecording: Recording? = null
    private var pendingVideoFile: File? = null
    private var discardPendingCapture = false
    private var deliveredResult = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        swipeBackDelegate = SwipeBackActivityDelegate(
            this,
            { closeWithoutResult() },
            { closeWithoutResult(withTransition = false) },
            { closeWithoutResult(withTransition = false) },
        )
        mainExecutor = ContextCompat.getMainExecutor(this)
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
                    cameraBusy = cameraBusy,
                    cameraUnavailable = cameraUnavailable,
                    recording = recording,
                    holdRecording = holdRecording,
                    recordingStartedAtEpochMs = recordingStartedAtEpochMs.takeIf { it > 0L },
                    notice = notice,
                    onClose = ::closeWithoutResult,
                    onModeChange = { mode ->
                        if (!recording && !cameraUnavailable) {
                            captureMode = mode
                            notice = null
                        }
                    },
                    onToggleLens = ::toggleLensFacing,
                    onTapCapture = ::handleTapCapture,
                    onStartHoldCapture = ::startHoldVideoCapture,
                    onFinishHoldCapture = ::finishHoldVideoCapture,
                )
            }
        }

        swipeBackDelegate.attach()
        bindCamera()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The recording is closed before the pending file below is deleted.
        runCatching { activeRecording?.close() }
        activeRecording = null
        // Only an undelivered video is deleted, since a delivered file now belongs to the caller.
        val pendingFile = pendingVideoFile?.takeUnless { deliveredResult }
        pendingVideoFile = null
        pendingFile?.delete()
        runCatching { cameraProvider?.unbindAll() }
        cameraProvider = null
    }

    private fun bindCamera() {
        // Capture and lens toggling stay blocked until the provider listener has finished.
        cameraBusy = true
        cameraUnavailable = false
        imageCapture = null
        videoCapture = null

        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            cameraBusy = false
            cameraUnavailable = true
            notice = "当前设备没有可用相机，请返回重试"
            return
        }

        val providerFuture = ProcessCameraProvider.getInstance(this)
        providerFuture.addListener(
            {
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
        val provider = cameraProvider ?: return
        // The lens is read once here, because lensFacing is overwritten below with the lens that
        // is actually bound.
        val requestedLensFacing = lensFacing
        val fallbackLensFacing = if (requestedLensFacing == CameraSelector.LENS_FACING_BACK) {
            CameraSelector.LENS_FACING_FRONT
        } else {
            CameraSelector.LENS_FACING_BACK
        }
        // Prefer the requested lens and fall back to the opposite one.
        val effectiveLensFacing = listOf(requestedLensFacing, fallbackLensFacing).firstOrNull { facing ->
            val candidate = CameraSelector.Builder().requireLensFacing(facing).build()
            runCatching { provider.hasCamera(candidate) }.getOrDefault(false)
        } ?: error("当前设备没有可用的指定镜头")
        val lensSwitched = effectiveLensFacing != requestedLensFacing
        // The bound lens is stored so toggleLensFacing computes the next lens from the one really
        // in use.
        lensFacing = effectiveLensFacing
        val preview = Preview.Builder().build().also {
            it.setSurfaceProvider(previewView.surfaceProvider)
        }
        val nextImageCapture = ImageCapture.Builder()
            .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
            .build()
        val nextVideoCapture = VideoCapture.withOutput(
            Recorder.Builder()
                .setQualitySelector(QualitySelector.from(Quality.HD))
                .build(),
        )
        val selector = CameraSelector.Builder().requireLensFacing(effectiveLensFacing).build()

        // The previous lens's use cases are cleared before the new set is bound.
        provider.unbindAll()
        provider.bindToLifecycle(this, selector, preview, nextImageCapture, nextVideoCapture)

        // These are assigned only after binding succeeds; if it fails they stay null from
        // bindCamera, and capture attempts report that the camera is not ready.
        imageCapture = nextImageCapture
        videoCapture = nextVideoCapture
        cameraBusy = false
        cameraUnavailable = false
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
        if (recording || cameraBusy) return
        val nextLensFacing = if (lensFacing == CameraSelector.LENS_FACING_BACK) {
            CameraSelector.LENS_FACING_FRONT
        } else {
            CameraSelector.LENS_FACING_BACK
        }
        // Availability is checked before rebinding, so a missing lens keeps the current binding
        // and only shows a notice.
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
        lensFacing = nextLensFacing
        bindCamera()
    }

    private fun handleTapCapture() {
        if (cameraBusy) return
        // A tap during a recording stops it and keeps the video.
        if (recording) {
            stopActiveRecording(discardResult = false)
            return
        }
        when (captureMode) {
            ChatCameraLaunchMode.VIDEO -> startVideoCapture(holdToRecord = false)
            else -> takePhoto()
        }
    }

    private fun startHoldVideoCapture() {
        if (cameraBusy || recording) return
        // This is set before starting so that a release arriving before the Start event still
        // reaches stopActiveRecording.
        holdRecording = true
        startVideoCapture(holdToRecord = true)
    }

    private fun finishHoldVideoCapture(discardResult: Boolean) {
        // Releases are ignored when no hold recording was started, for example while a tap-started
        // recording runs.
        if (!holdRecording) return
        holdRecording = false
        stopActiveRecording(discardResult)
    }

    private fun takePhoto() {
        val capture = imageCapture ?: run {
            notice = "相机还没准备好"
            return
        }
        val outputFile = createCaptureFile(".jpg")
        val outputOptions = ImageCapture.OutputFileOptions.Builder(outputFile).build()
        // Further taps are blocked until one of the callbacks below runs.
        cameraBusy = true
        notice = null
        capture.takePicture(
            outputOptions,
            mainExecutor,
            object : ImageCapture.OnImageSavedCallback {
                override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
                    cameraBusy = false
                    deliverCapture(
                        outputFile = outputFile,
                        kind = "image",
                        mimeType = "image/jpeg",
                    )
                }

                override fun onError(exception: ImageCaptureException) {
                    cameraBusy = false
                    // A failed save leaves no file behind.
                    outputFile.delete()
                    // The exception message is shown when it has text, otherwise the default
                    // notice.
                    notice = exception.message?.trim()?.takeIf { it.isNotEmpty() } ?: "这次拍照没有成功，再试一次"
                }
            },
        )
    }

    private fun startVideoCapture(holdToRecord: Boolean) {
        val capture = videoCapture ?: run {
            holdRecording = false
            notice = "相机还没准备好"
            return
        }
        val outputFile = createCaptureFile(".mp4")
        // Only one pending video is kept, so an earlier undelivered file is deleted before it is
        // replaced.
        pendingVideoFile?.delete()
        pendingVideoFile = outputFile
        discardPendingCapture = false
        // This stays true until the Start event, so taps and lens switches are ignored while the
        // recorder starts up.
        cameraBusy = true
        val audioPermissionGranted = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.RECORD_AUDIO,
        ) == PackageManager.PERMISSION_GRANTED
        notice = if (audioPermissionGranted) {
            null
        } else {
            "未开启麦克风，将录制无声视频"
        }

        var pendingRecording = capture.output
            .prepareRecording(
                this,
                FileOutputOptions.Builder(outputFile).build(),
            )
        // Audio is enabled only when RECORD_AUDIO is granted; otherwise the video is recorded
        // without sound and the notice above says so.
        if (audioPermissionGranted) {
            pendingRecording = pendingRecording.withAudioEnabled()
        }
        activeRecording = pendingRecording.start(mainExecutor, { event ->
                when (event) {
                    is VideoRecordEvent.Start -> {
                        cameraBusy = false
                        recording = true
                        // A tap-started recording clears holdRecording here, so a later
                        // finishHoldVideoCapture does nothing.
                        holdRecording = holdToRecord
                        recordingStartedAtEpochMs = System.currentTimeMillis()
                    }

                    is VideoRecordEvent.Finalize -> {
                        // Finalize arrives once per recording, whether it ended in a normal stop,
                        // a discard or an error, so every recording flag is reset here before the
                        // file is handled.
                        recording = false
                        cameraBusy = false
                        holdRecording = false
                        recordingStartedAtEpochMs = 0L
                        activeRecording = null
                        // pendingVideoFile may already be null if it was cleared elsewhere, and
                        // this call's own outputFile is then the file to resolve.
                        val resolvedFile = pendingVideoFile ?: outputFile
                        pendingVideoFile = null
                        // This flag is set by stopActiveRecording or closeWithoutResult before
                        // stop(), so the finished file is deleted instead of being returned.
                        if (discardPendingCapture) {
                            resolvedFile.delete()
                            discardPendingCapture = false
                            return@start
                        }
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
        // The flag is set before stop() so that the Finalize event, which arrives later on
        // mainExecutor, sees the caller's choice.
        discardPendingCapture = discardResult
        val recording = activeRecording
        // With no active recording no Finalize will follow, so a discarded pending file is removed
        // here directly.
        if (recording == null) {
            if (discardResult) {
                pendingVideoFile?.delete()
                pendingVideoFile = null
            }
            return
        }
        runCatching {
            recording.stop()
        }
    }

    private fun deliverCapture(
        outputFile: File,
        kind: String,
        mimeType: String,
    ) {
        // A photo whose save completes after the screen was closed still lands here, and the
        // discard flag deletes it rather than returning it.
        if (discardPendingCapture) {
            discardPendingCapture = false
            outputFile.delete()
            return
        }
        // This marks the file as handed over to the caller, so onDestroy leaves it in place.
        deliveredResult = true
        setResult(
            RESULT_OK,
            ChatCameraContract.createSuccessResult(
                capturedFile = outputFile,
                capturedKind = kind,
                mimeType = mimeType,
            ),
        )
        finishWithMotion()
    }

    private fun closeWithoutResult(withTransition: Boolean = true) {
        // Setting the flag first also covers a photo that is still being saved, because
        // deliverCapture checks it when the save completes.
        discardPendingCapture = true
        if (recording || holdRecording) {
            stopActiveRecording(discardResult = true)
        }
        setResult(RESULT_CANCELED)
        finishWithMotion(withTransition = withTransition)
    }

    private fun finishWithMotion(withTransition: Boolean = true) {
        finish()
        if (withTransition) {
            SwipeBackActivityTransitions.applyFinishTransition(this)
        }
    }

    private fun createCaptureFile(extension: String): File {
        val cacheDir = java.io.File(cacheDir, "captures")
        if (!cacheDir.exists()) {
            cacheDir.mkdirs()
        }
        // createTempFile gives each capture a unique name under cache/captures.
        return java.io.File.createTempFile("pelvania-chat-camera-", extension, cacheDir)
    }
}
