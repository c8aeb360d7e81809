package com.pelvania.mobile.lifecapsule.coshoot

import android.Manifest
import android.content.pm.ActivityInfo
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.unit.dp
import com.pelvania.mobile.app.ListenBondShapes
import com.pelvania.mobile.app.ListenBondSizing
import com.pelvania.mobile.app.ListenBondSpacing
import com.pelvania.mobile.app.ListenBondTypeScale
import com.pelvania.mobile.app.LocalMobileSurfaceActive
import com.pelvania.mobile.app.MobileShellBackDispatcher
import com.pelvania.mobile.app.MobileShellBackOwnership
import com.pelvania.mobile.app.listenBondContentChangeTransform
import com.pelvania.mobile.app.listenBondControlAnimationSpec
import com.pelvania.mobile.app.listenBondMediaBaseSurface
import com.pelvania.mobile.app.listenBondOnMediaTextColor
import com.pelvania.mobile.app.rememberListenBondMotionProfile
import com.pelvania.mobile.lifecapsule.CameraCaptureViewport
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Records, previews and submits one capture for the slot `key`. `captureToken` ties callbacks to
 * this capture, and the route never sends `onCancel` twice or after a confirm was accepted.
 */
@Composable
fun CoShootCaptureRoute(
    key: CoShootSlotKey,
    captureStatus: CoShootCaptureStatus,
    captureToken: Long,
    capturePreviewUri: String?,
    capturePreviewDurationSeconds: Int,
    retryAllowed: Boolean,
    isActiveSurface: Boolean,
    backDispatcher: MobileShellBackDispatcher? = null,
    onRecorded: (String, Int, Long) -> Boolean,
    onCancel: (String) -> Unit,
    onConfirm: (ByteArray, String, String, Int, Long, String, () -> Unit) -> Boolean,
    onRetry: (ByteArray, String, String, Int, Long, String, () -> Unit) -> Boolean,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val motionProfile = rememberListenBondMotionProfile()
    val activity = remember(context) { context.findActivity() }
    // Orientation, permission results and viewport callbacks act only while the route is visible
    // and the status is not IDLE.
    val activeCaptureSession = isActiveSurface && captureStatus != CoShootCaptureStatus.IDLE
    val latestActiveCaptureSession by rememberUpdatedState(activeCaptureSession)

    // The activity's own requested orientation from before the session, handed back when the
    // session ends.
    val requestedOrientationBeforeCapture = remember(activity) {
        mutableStateOf<Int?>(null)
    }

    // The orientation this route last requested, passed to the restore step alongside the saved
    // original.
    val lastRequestedCaptureOrientation = remember(activity) {
        mutableStateOf<Int?>(null)
    }

    DisposableEffect(activity, activeCaptureSession) {
        if (activity == null || !activeCaptureSession) {
            onDispose { }
        } else {
            // Kept from the first session only; if the effect restarts while the capture
            // orientation is set, re-reading it would save the capture orientation as the
            // original.
            if (requestedOrientationBeforeCapture.value == null) {
                requestedOrientationBeforeCapture.value = activity.requestedOrientation
            }
            onDispose {
                restoreRouteOrientation(
                    activity = activity,
                    previousOrientation = requestedOrientationBeforeCapture.value,
                    lastOwnedOrientation = lastRequestedCaptureOrientation,
                )
            }
        }
    }

    SideEffect {
        if (activity != null && activeCaptureSession) {
            val desiredOrientation = if (capturePreviewUri == null) {
                coShootCaptureRequestedOrientation()
            } else {
                // The recorded preview is always shown in portrait.
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
            // Skipped when already set, so recomposition repeats no request.
            if (activity.requestedOrientation != desiredOrientation) {
                activity.requestedOrientation = desiredOrientation
            }
            lastRequestedCaptureOrientation.value = desiredOrientation
        }
    }
    // If the context changes, the permission state is re-read from the system rather than kept.
    val initialHasPermissions = remember(context) { context.hasCapturePermissions() }
    val permissionState = remember(initialHasPermissions) {
        mutableStateOf(initialHasPermissions)
    }
    var granted by permissionState
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { result ->
        if (!latestActiveCaptureSession) return@rememberLauncherForActivityResult
        // A permission also counts as granted when the live system state reports it.
        val cameraGranted = result[Manifest.permission.CAMERA] == true ||
            context.hasPermission(Manifest.permission.CAMERA)
        val microphoneGranted = result[Manifest.permission.RECORD_AUDIO] == true ||
            context.hasPermission(Manifest.permission.RECORD_AUDIO)
        granted = cameraGranted && microphoneGranted
    }

    // Recording starts when this value changes in the viewport, not from its value, so each start
    // adds one. Saveable so it is not reset to 0 across recreation.
    val recordingStartToken = rememberSaveable { mutableIntStateOf(0) }
    val cameraReady = remember { mutableStateOf(false) }
    val recording = remember { mutableStateOf(false) }
    val finalizingRecording = remember { mutableStateOf(false) }
    val recordingProgress = remember { mutableStateOf(0f) }
    val countdownSecondsOption = rememberSaveable { mutableIntStateOf(0) }
    val countdownRemaining = rememberSaveable { mutableStateOf<Int?>(null) }
    val usingFrontCamera = rememberSaveable { mutableStateOf(false) }
    val flashEnabled = rememberSaveable { mutableStateOf(false) }
    val zoomRatio = rememberSaveable { mutableStateOf(1f) }
    val errorText = remember { mutableStateOf<String?>(null) }
    val cancelInProgress = remember { mutableStateOf(false) }
    val confirmInProgress = remember { mutableStateOf(false) }
    val confirmError = remember { mutableStateOf<String?>(null) }
    val coroutineScope = rememberCoroutineScope()
    val latestCaptureStatus by rememberUpdatedState(captureStatus)
    // Keyed by slot and token so a new capture starts fresh. This copy keeps the first non-blank
    // preview URI; the next one follows the latest.
    val persistedPreviewUri = remember(key, captureToken) { mutableStateOf(capturePreviewUri) }
    val activePreviewUri = remember(key, captureToken) { mutableStateOf(capturePreviewUri) }

    LaunchedEffect(capturePreviewUri) {
        val capturedPreviewUrl = capturePreviewUri?.takeIf(String::isNotBlank)
        if (capturedPreviewUrl != null) {
            activePreviewUri.value = capturedPreviewUrl
            if (persistedPreviewUri.value.isNullOrBlank()) {
                persistedPreviewUri.value = capturedPreviewUrl
            }
        }
    }
    // Disposal and back callbacks outlive this composition, so they read these holders for current
    // values.
    val latestActivePreviewUri by rememberUpdatedState(activePreviewUri.value)
    val latestPersistedPreviewUri by rememberUpdatedState(persistedPreviewUri.value)

    // Asks again whenever the surface becomes active without permission. A grant changes
    // `granted`, restarts this effect, and stops the asking.
    LaunchedEffect(isActiveSurface, granted) {
        if (isActiveSurface && !granted) {
            permissionLauncher.launch(
                arrayOf(
                    Manifest.permission.CAMERA,
                    Manifest.permission.RECORD_AUDIO,
                ),
            )
        }
    }

    // Each run waits one second and steps down by one. With 3 it shows 3, 2, 1, then at 0 starts
    // recording, about 3 s after the tap. Leaving the surface drops the countdown.
    LaunchedEffect(countdownRemaining.value, isActiveSurface) {
        val remaining = countdownRemaining.value ?: return@LaunchedEffect
        if (!isActiveSurface) {
            countdownRemaining.value = null
            return@LaunchedEffect
        }
        if (remaining <= 0) {
            countdownRemaining.value = null
            if (cameraReady.value) {
                recordingStartToken.intValue += 1
            } else {
                // The countdown ends with an error message instead of recording when the camera is
                // not ready.
                errorText.value = "\u76F8\u673A\u8FD8\u5728\u51C6\u5907\uff0c\u8BF7\u7A0D\u540E\u518D\u8BD5\u3002"
            }
            return@LaunchedEffect
        }
        delay(1_000)
        // Only steps down if nothing else changed or cleared the countdown during the delay.
        if (countdownRemaining.value == remaining && isActiveSurface) {
            countdownRemaining.value = remaining - 1
        }
    }

    // No cancel during STAGING or UPLOADING, and `cancelInProgress` stops a second `onCancel`. An
    // empty string is sent when there is no preview URI.
    fun cancelCapture() {
        if (cancelInProgress.value ||
            captureStatus == CoShootCaptureStatus.STAGING ||
            captureStatus == CoShootCaptureStatus.UPLOADING
        ) {
            return
        }
        cancelInProgress.value = true
        onCancel(latestActivePreviewUri.orEmpty())
    }

    // A fresh owner per slot and token, so a new capture's registration is kept apart from the old
    // one's.
    val backDispatcherOwner = remember(key, captureToken) { Any() }
    val captureBackEnabled = isActiveSurface &&
        captureStatus != CoShootCaptureStatus.STAGING &&
        captureStatus != CoShootCaptureStatus.UPLOADING
    // Registered again on every composition so the enabled flag follows the status. A repeat
    // registration with the same owner carries the new flag.
    SideEffect {
        backDispatcher?.register(
            backDispatcherOwner,
            captureBackEnabled,
            300,
            MobileShellBackOwnership.MODAL_STATE_ONLY,
        ) {
            cancelCapture()
        }
    }
    // Drops the registration when the dispatcher, slot or token changes, or the route leaves.
    DisposableEffect(backDispatcher, key, captureToken) {
        onDispose {
            backDispatcher?.unregister(backDispatcherOwner)
        }
    }

    // A failed submit clears both flags so the user can cancel or confirm again.
    LaunchedEffect(captureStatus) {
        if (captureStatus == CoShootCaptureStatus.FAILED) {
            cancelInProgress.value = false
            confirmInProgress.value = false
        }
    }

    // Without a shell dispatcher, the system back handler does the same cancel.
    if (backDispatcher == null) {
        BackHandler(enabled = captureBackEnabled) {
            cancelCapture()
        }
    }

    // Leaving the route without a terminal action cancels the capture.
    DisposableEffect(key, captureToken) {
        // Runs on leaving or on a new slot or token. It reads the latest status, so a capture that
        // is staging or uploading is not cancelled.
        onDispose {
            if (!cancelInProgress.value &&
                latestCaptureStatus != CoShootCaptureStatus.STAGING &&
                latestCaptureStatus != CoShootCaptureStatus.UPLOADING
            ) {
                cancelInProgress.value = true
                // Falls back to the first saved preview URI when no active one is held.
                onCancel(latestActivePreviewUri ?: latestPersistedPreviewUri.orEmpty())
            }
        }
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(listenBondMediaBaseSurface()),
        contentAlignment = Alignment.Center,
    ) {
        // Until both camera and microphone are granted, only the close button, a message and a
        // retry button are shown.
        if (!granted) {
            CoShootCaptureCloseButton(
                ::cancelCapture,
                captureBackEnabled,
                Modifier.align(Alignment.TopStart),
            )
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.md),
            ) {
                Text(
                    text = "\u9700\u8981\u76F8\u673A\u548C\u9EA6\u514B\u98CE\u6743\u9650\u624D\u80FD\u62CD\u6444",
                    color = listenBondOnMediaTextColor(),
                )
                Button(
                    onClick = {
                        permissionLauncher.launch(
                            arrayOf(
                                Manifest.permission.CAMERA,
                                Manifest.permission.RECORD_AUDIO,
                            ),
                        )
                    },
                ) {
                    Text("\u6388\u6743")
                }
            }
        } else if (capturePreviewUri == null) {
            val displayedRecordingProgress = recordingProgress.value
            val animatedRecordingProgress by animateFloatAsState(
                targetValue = displayedRecordingProgress,
                animationSpec = listenBondControlAnimationSpec(motionProfile),
                label = "coshoot-recording-progress",
            )
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(listenBondMediaBaseSurface()),
                contentAlignment = Alignment.Center,
            ) {
                CameraCaptureViewport(
                    Modifier.fillMaxSize(),
                    usingFrontCamera.value,
                    flashEnabled.value,
                    "0.5",
                    zoomRatio.value,
                    { ratio -> if (latestActiveCaptureSession) zoomRatio.value = ratio },
                    recordingStartToken.intValue,
                    2_000L,
                    isActiveSurface,
                    false,
                    { progress ->
                        if (latestActiveCaptureSession) recordingProgress.value = progress.coerceIn(0f, 1f)
                    },
                    {
                        if (latestActiveCaptureSession) {
                            errorText.value = null
                            recording.value = true
                            recordingProgress.value = 0f
                        }
                    },
                    { uri, durationSeconds ->
                        finalizingRecording.value = true
                        coroutineScope.launch {
                            onRecorded(uri, durationSeconds, captureToken)
                            if (latestActiveCaptureSession) {
                                recording.value = false
                                recordingProgress.value = 0f
                            }
                            finalizingRecording.value = false
                        }
                    },
                    { message ->
                        if (latestActiveCaptureSession) {
                            recording.value = false
                            recordingProgress.value = 0f
                            errorText.value = message
                        }
                    },
                    { message -> if (latestActiveCaptureSession) errorText.value = message },
                    { ready -> if (latestActiveCaptureSession) cameraReady.value = ready },
                )
                if (countdownRemaining.value == null) {
                    CoShootTimeCaptionOverlay(
                        hour = key.hour,
                        modifier = Modifier.fillMaxSize(),
                    )
                }
                // A spinner shows while the camera opens. Once an error message is set, the
                // message replaces the spinner.
                if (!cameraReady.value) {
                    Surface(
                        modifier = Modifier.align(Alignment.Center),
                        shape = ListenBondShapes.corner16,
                        color = MaterialTheme.colorScheme.inverseSurface.copy(alpha = 0.86f),
                    ) {
                        Row(
                            modifier = Modifier.padding(ListenBondSpacing.lg, ListenBondSpacing.md),
                            horizontalArrangement = Arrangement.spacedBy(ListenBondSpacing.sm),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            if (errorText.value == null) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(20.dp),
                                    color = MaterialTheme.colorScheme.inverseOnSurface,
                                    strokeWidth = 2.dp,
                                )
                            }
                            Text(
                                text = errorText.value ?: "\u6B63\u5728\u6253\u5F00\u76F8\u673A\u2026",
                                color = MaterialTheme.colorScheme.inverseOnSurface,
                                style = MaterialTheme.typography.labelLarge,
                            )
                        }
                    }
                }
                if (countdownRemaining.value != null) {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(listenBondMediaBaseSurface().copy(alpha = 0.42f)),
                        contentAlignment = Alignment.Center,
                    ) {
                        AnimatedContent(
                            targetState = countdownRemaining.value,
                            transitionSpec = { listenBondContentChangeTransform(motionProfile) },
                            label = "coshoot-countdown",
                        ) { remaining ->
                            Text(
                                text = remaining?.toString().orEmpty(),
                            )
                        }
                    }
                }
                CoShootCaptureCloseButton(
                    ::cancelCapture,
                    captureBackEnabled,
                    Modifier.align(Alignment.TopStart),
                )
                Surface(
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .statusBarsPadding()
                        .padding(
                            start = ListenBondSpacing.pageHorizontal + ListenBondSizing.actionLarge +
                                ListenBondSpacing.md,
                            top = ListenBondSpacing.md,
                        ),
                    shape = ListenBondShapes.full,
                    color = MaterialTheme.colorScheme.inverseSurface.copy(alpha = 0.82f),
                ) {
                    Text(
                        text = "%.1f\u00D7".format(zoomRatio.value),
                        modifier = Modifier
                            .semantics {
                                // Accessibility action for zoom. It is refused while recording,
                                // while finalizing, or outside an active session.
                                setProgress { target ->
                                    if (!latestActiveCaptureSession || recording.value || finalizingRecording.value) {
                                        false
                                    } else {
                                        zoomRatio.value = target
                                        true
                                    }
                                }
                            }
                            .padding(ListenBondSpacing.md, ListenBondSpacing.sm),
                        color = MaterialTheme.colorScheme.inverseOnSurface,
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
                if (coShootCaptureControlPlacement() == CoShootCaptureControlPlacement.SHORT_EDGE) {
                    Row(
                        modifier = Modifier
                            .align(Alignment.CenterEnd)
                            .padding(end = ListenBondSpacing.md),
                        horizontalArrangement = Arrangement.spacedBy(ListenBondSpacing.md),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        CoShootCaptureControls(
                            true,
                            usingFrontCamera.value,
                            flashEnabled.value,
                            recording.value,
                            finalizingRecording.value,
                            countdownRemaining.value,
                            cameraReady.value,
                            countdownSecondsOption.intValue,
                            {
                                // Flips the lens, then lets `coShootFlashEnabledAfterCameraFlip`
                                // decide whether flash stays on for the new lens.
                                val front = !usingFrontCamera.value
                                usingFrontCamera.value = front
                                flashEnabled.value = coShootFlashEnabledAfterCameraFlip(flashEnabled.value, front)
                            },
                            { flashEnabled.value = !flashEnabled.value },
                            {
                                // A tap is ignored unless the camera is ready, nothing is
                                // recording and no countdown runs. An option giving 0 seconds
                                // starts at once.
                                if (cameraReady.value && !recording.value && countdownRemaining.value == null) {
                                    errorText.value = null
                                    val countdownSeconds =
                                        coShootCaptureCountdownSeconds(countdownSecondsOption.intValue)
                                    if (countdownSeconds > 0) {
                                        countdownRemaining.value = countdownSeconds
                                    } else {
                                        recordingStartToken.intValue += 1
                                    }
                                }
                            },
                            {
                                countdownSecondsOption.intValue =
                                    coShootCaptureNextCountdownMode(countdownSecondsOption.intValue)
                            },
                            Modifier,
                        )
                        CoShootCaptureProgressRail(
                            animatedRecordingProgress,
                            recording.value,
                            Modifier,
                        )
                    }
                }
                errorText.value?.let { error ->
                    Surface(
                        modifier = Modifier
                            .align(Alignment.TopCenter)
                            .statusBarsPadding()
                            .padding(
                                start = ListenBondSpacing.pageHorizontal,
                                top = 56.dp,
                                end = ListenBondSpacing.pageHorizontal,
                            ),
                        shape = ListenBondShapes.corner12,
                        color = MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.94f),
                    ) {
                        Text(
                            text = error,
                            modifier = Modifier.padding(ListenBondSpacing.lg, ListenBondSpacing.sm),
                            color = MaterialTheme.colorScheme.onErrorContainer,
                            fontSize = ListenBondTypeScale.font11,
                        )
                    }
                }
            }
        } else {
            CompositionLocalProvider(LocalMobileSurfaceActive provides isActiveSurface) {
                CoShootCapturePreview(
                    key,
                    capturePreviewUri,
                    captureStatus,
                    retryAllowed,
                    confirmInProgress.value,
                    confirmError.value,
                    ::cancelCapture,
                ) {
                    // Ignored once a cancel or a submit is in progress, so double taps submit only
                    // once.
                    if (latestActiveCaptureSession && !cancelInProgress.value && !confirmInProgress.value) {
                        confirmInProgress.value = true
                        confirmError.value = null
                        // A failed capture is resubmitted through `onRetry` only when retry is
                        // allowed; otherwise `onConfirm` runs.
                        val submit = if (captureStatus == CoShootCaptureStatus.FAILED && retryAllowed) {
                            onRetry
                        } else {
                            onConfirm
                        }
                        coroutineScope.launch {
                            // The whole recording is read into memory off the main thread. If no
                            // stream opens, `bytes` is null and `submit` is never called.
                            val previewUri = Uri.parse(capturePreviewUri)
                            val bytes = withContext(Dispatchers.IO) {
                                context.contentResolver.openInputStream(previewUri)?.use { it.readBytes() }
                            }
                            val accepted = bytes != null && submit(
                                bytes,
                                capturePreviewUri,
                                context.contentResolver.getType(previewUri).orEmpty(),
                                capturePreviewDurationSeconds,
                                captureToken,
                                persistedPreviewUri.value ?: capturePreviewUri,
                            ) { confirmInProgress.value = false }
                            // An accepted submit sets `cancelInProgress` so that later back, close
                            // or disposal sends no `onCancel`. A rejected one allows confirming
                            // again.
                            if (accepted) {
                                cancelInProgress.value = true
                            } else {
                                confirmInProgress.value = false
                            }
                        }
                    }
                }
            }
        }
    }
}
