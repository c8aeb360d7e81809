/*
 * Runs one co-shoot capture session as a Compose screen. It asks for camera and microphone
 * permission, shows a live camera viewport with countdown, zoom, flash and flip controls, and then
 * shows a looping preview of the recorded clip with cancel and confirm buttons. The parent drives
 * it through captureStatus, captureToken and capturePreviewUri, and results go back only through
 * the onRecorded, onCancel, onConfirm and onRetry callbacks. While the session is active the route
 * requests landscape for recording and portrait for the preview, and it hands the earlier
 * orientation back when it stops. In-progress flags, remembered per slot key and token, block
 * repeated cancels and submissions, and submitConfirmation turns a failed or rejected submission
 * back into an on-screen error.
 */
package com.pelvania.mobile.lifecapsule.coshoot

import android.Manifest
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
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
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.FlashOff
import androidx.compose.material.icons.rounded.FlashOn
import androidx.compose.material.icons.rounded.FlipCameraIos
import androidx.compose.material.icons.rounded.Timer
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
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
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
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
import com.pelvania.mobile.lifecapsule.LifeCapsuleResolvedVideoSource
import com.pelvania.mobile.lifecapsule.LoopingVideoPreview
import com.pelvania.mobile.lifecapsule.deleteLifeCapsuleCapturedVideoFile
import com.pelvania.mobile.lifecapsule.readLifeCapsuleVideoBytes
import com.pelvania.mobile.lifecapsule.resolveLifeCapsuleAppPrivateFileReference
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Picks one of three bodies on each composition: a permission prompt while either permission is
 * missing, the live camera while capturePreviewUri is null, and the recorded preview otherwise.
 * In-progress flags, preview uris and the back-dispatcher owner are remembered per key and
 * captureToken, so a new token starts with clear flags. Camera side, flash, zoom, countdown and
 * the start counter use rememberSaveable and survive recreation.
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
    onConfirm: (ByteArray, String, String?, Int, Long, String, () -> Unit) -> Boolean,
    onRetry: (ByteArray, String, String?, Int, Long, String, () -> Unit) -> Boolean,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val motionProfile = rememberListenBondMotionProfile()
    // findActivity can return null, and then every orientation step below is skipped.
    val activity = remember(context) { context.findActivity() }
    // The session counts as active only while this surface is shown and the parent status is not
    // IDLE. Callbacks read it through latestActiveCaptureSession, so a camera or permission result
    // that arrives after the session ended is dropped.
    val activeCaptureSession = isActiveSurface && captureStatus != CoShootCaptureStatus.IDLE
    val latestActiveCaptureSessionState = rememberUpdatedState(activeCaptureSession)
    val latestActiveCaptureSession by latestActiveCaptureSessionState

    // Holds the orientation the activity requested before the route took over. It is filled only
    // while null, so the effect below can run again without overwriting it with the route's own
    // landscape or portrait value.
    val requestedOrientationBeforeCapture = remember(activity) {
        mutableStateOf<Int?>(null)
    }

    // Holds the orientation this route requested most recently. restoreRouteOrientation compares
    // it with the activity's current request to tell whether another screen has changed the
    // orientation since.
    val lastRequestedCaptureOrientation = remember(activity) {
        mutableStateOf<Int?>(null)
    }

    // Keyed on the activity and on session activity. When a session becomes active it records the
    // prior orientation. Its dispose runs when the session ends, when the activity changes or when
    // the route leaves, and it calls restoreRouteOrientation.
    DisposableEffect(activity, activeCaptureSession) {
        if (activity == null || !activeCaptureSession) {
            onDispose { }
        } else {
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

    // Runs after every successful composition, so the requested orientation follows the current
    // body: coShootCaptureRequestedOrientation while recording and portrait once a preview uri
    // exists. The write to the activity is skipped when the value already matches, but
    // lastRequestedCaptureOrientation is always updated so the restore check sees the route's
    // latest choice.
    SideEffect {
        if (activity != null && activeCaptureSession) {
            val desiredOrientation = if (capturePreviewUri == null) {
                coShootCaptureRequestedOrientation()
            } else {
                // The recorded preview is always shown in portrait.
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
            if (activity.requestedOrientation != desiredOrientation) {
                activity.requestedOrientation = desiredOrientation
            }
            lastRequestedCaptureOrientation.value = desiredOrientation
        }
    }
    // Permissions are checked only once per context to get the starting value. After that, granted
    // changes only through the launcher result below.
    val initialHasPermissions = remember(context) { context.hasCapturePermissions() }
    val permissionState = remember(initialHasPermissions) {
        mutableStateOf(initialHasPermissions)
    }
    var granted by permissionState
    // A result that arrives after the session is no longer active returns early and leaves granted
    // unchanged.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { result ->
        if (!latestActiveCaptureSession) return@rememberLauncherForActivityResult
        // A permission also counts as granted when the live system state reports it.
        val cameraGranted = result[Manifest.permission.CAMERA] == true ||
            context.hasPermission(Manifest.permission.CAMERA)
        val microphoneGranted = result[Manifest.permission.RECORD_AUDIO] == true ||
            context.hasPermission(Manifest.permission.RECORD_AUDIO)
        // Both permissions are needed. For example, camera granted with microphone denied leaves
        // granted false and keeps the permission prompt on screen.
        granted = cameraGranted && microphoneGranted
    }

    // Every increment of this counter is passed to CameraCaptureViewport. It is bumped only when a
    // countdown reaches zero with the camera ready, or when the shutter is tapped with no
    // countdown, and the route has no other way to ask for a recording start.
    val recordingStartToken = rememberSaveable(init = CoShootCaptureRecordingTokenFactory)
    // Readiness, recording, finalizing and progress use plain remember and are fed by viewport
    // callbacks, so after recreation they fall back to false and 0 while the saveable settings
    // below keep their values.
    val cameraReady = remember { mutableStateOf(false) }
    val recording = remember { mutableStateOf(false) }
    val finalizingRecording = remember { mutableStateOf(false) }
    val recordingProgress = remember { mutableStateOf(0f) }
    // Holds a countdown mode index, not seconds. coShootCaptureCountdownSeconds converts it to
    // seconds and coShootCaptureNextCountdownMode moves it to the next mode.
    val countdownSecondsOption = rememberSaveable(init = CoShootCaptureCountdownModeIndexFactory)
    // Holds the seconds left in a running countdown, or null when none is running. The shutter,
    // timer, flip and flash controls are disabled while it is non-null.
    val countdownRemaining = rememberSaveable(init = CoShootCaptureCountdownRemainingFactory)
    val usingFrontCamera = rememberSaveable(init = CoShootCaptureUsingFrontCameraFactory)
    val flashEnabled = rememberSaveable(init = CoShootCaptureFlashEnabledFactory)
    val zoomRatio = rememberSaveable(init = CoShootCaptureZoomRatioFactory)
    val errorText = remember { mutableStateOf<String?>(null) }
    // Remembered per slot key and capture token, so a new capture starts with both flags clear
    // even if the previous one ended in the middle of an action.
    val cancelInProgress = remember(key, captureToken) { mutableStateOf(false) }
    val confirmInProgress = remember(key, captureToken) { mutableStateOf(false) }
    val confirmError = remember { mutableStateOf<String?>(null) }
    val coroutineScope = rememberCoroutineScope()
    val latestCaptureStatus by rememberUpdatedState(captureStatus)
    // Both start from the incoming preview uri. The effect below keeps activePreviewUri on the
    // newest non-blank uri, while persistedPreviewUri keeps the first one seen for this key and
    // token.
    val persistedPreviewUri = remember(key, captureToken) { mutableStateOf(capturePreviewUri) }
    val activePreviewUri = remember(key, captureToken) { mutableStateOf(capturePreviewUri) }

    // A null or blank uri is ignored, so neither value is cleared when the parent drops the
    // preview. For example, if uris a and then b arrive for one token, active ends as b and
    // persisted stays a.
    LaunchedEffect(capturePreviewUri) {
        val capturedPreviewUrl = capturePreviewUri?.takeIf(String::isNotBlank)
        if (capturedPreviewUrl != null) {
            activePreviewUri.value = capturedPreviewUrl
            if (persistedPreviewUri.value.isNullOrBlank()) {
                persistedPreviewUri.value = capturedPreviewUrl
            }
        }
    }
    // The dispose handler below runs after composition has stopped, so it reads these to get the
    // latest values rather than the ones captured when the effect started.
    val latestActivePreviewUri by rememberUpdatedState(activePreviewUri.value)
    val latestPersistedPreviewUri by rememberUpdatedState(persistedPreviewUri.value)

    // Requests both permissions whenever the surface is active without them. A denial leaves
    // granted false, so no key changes and the request does not repeat on its own; the button in
    // the prompt is the way to ask again.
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

    // Each run handles one countdown value. It waits a second and decrements only if the value and
    // the surface are unchanged, and the new value, being a key, starts the next run. For example,
    // a mode worth 3 seconds goes 3, 2, 1, 0 about a second apart, and at 0 the value is cleared
    // and a recording is requested.
    LaunchedEffect(countdownRemaining.value, isActiveSurface) {
        val remaining = countdownRemaining.value ?: return@LaunchedEffect
        // Leaving the surface drops the countdown entirely rather than pausing it.
        if (!isActiveSurface) {
            countdownRemaining.value = null
            return@LaunchedEffect
        }
        if (remaining <= 0) {
            countdownRemaining.value = null
            // If the camera is still not ready when the countdown ends, no recording is requested
            // and an error message is shown instead.
            if (cameraReady.value) {
                recordingStartToken.intValue += 1
            } else {
                errorText.value = "\u76F8\u673A\u8FD8\u5728\u51C6\u5907\uff0c\u8BF7\u7A0D\u540E\u518D\u8BD5\u3002"
            }
            return@LaunchedEffect
        }
        delay(1_000)
        // Decrements only if the value still matches the one this run started with, so a value
        // that changed during the delay is not overwritten.
        if (countdownRemaining.value == remaining && isActiveSurface) {
            countdownRemaining.value = remaining - 1
        }
    }

    // Holds an empty string when there is no preview uri yet, so the cancel actions always get a
    // non-null value.
    val latestOwnedPreviewUriState = rememberUpdatedState(activePreviewUri.value.orEmpty())
    // This local cancel is used by both close buttons, the fallback back handler and the preview.
    // Each call builds a fresh CoShootCaptureCancelAction from the current status and invokes it.
    fun cancelCapture() = CoShootCaptureCancelAction(captureStatus, onCancel, cancelInProgress, latestOwnedPreviewUriState)()

    // An identity object that serves as the owner when registering with the back dispatcher. A new
    // key or token gives a new owner.
    val backDispatcherOwner = remember(key, captureToken) { Any() }
    // Back and close are disabled while the clip is STAGING or UPLOADING, and whenever this
    // surface is not active.
    val captureBackEnabled = isActiveSurface &&
        captureStatus != CoShootCaptureStatus.STAGING &&
        captureStatus != CoShootCaptureStatus.UPLOADING
    // Registers again on every composition, so the dispatcher always holds the current enabled
    // flag and a cancel handler built from the current status.
    SideEffect {
        backDispatcher?.register(
            backDispatcherOwner,
            captureBackEnabled,
            300,
            MobileShellBackOwnership.MODAL_STATE_ONLY,
            CoShootCaptureCancelOnBack(captureStatus, onCancel, cancelInProgress, latestOwnedPreviewUriState),
        )
    }
    // Keyed on the dispatcher, key and token, so the disposable built for the registration owner
    // is replaced whenever any of them changes.
    DisposableEffect(backDispatcher, key, captureToken) {
        CoShootCaptureBackDisposable(backDispatcher, backDispatcherOwner)
    }

    // A FAILED status clears both in-progress flags, which enables cancel and the confirm or retry
    // button on the preview again.
    LaunchedEffect(captureStatus) {
        if (captureStatus == CoShootCaptureStatus.FAILED) {
            cancelInProgress.value = false
            confirmInProgress.value = false
        }
    }

    // The platform BackHandler is composed only when no shell dispatcher is given, and
    // registration above happens only when one is given, so exactly one of the two handles back.
    if (backDispatcher == null) {
        BackHandler(enabled = captureBackEnabled) {
            cancelCapture()
        }
    }

    // Leaving the route without a terminal action cancels the capture.
    DisposableEffect(key, captureToken) {
        onDispose {
            // Skipped when a cancel already ran or the clip is being staged or uploaded, so
            // leaving at that point does not cancel the hand-off. The uri passed is the newest
            // preview uri if set, else the first one, else an empty string.
            if (!cancelInProgress.value &&
                latestCaptureStatus != CoShootCaptureStatus.STAGING &&
                latestCaptureStatus != CoShootCaptureStatus.UPLOADING
            ) {
                cancelInProgress.value = true
                onCancel(latestActivePreviewUri ?: latestPersistedPreviewUri.orEmpty())
            }
        }
    }

    // The outer box fills the route with the media base surface and centres the permission prompt.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(listenBondMediaBaseSurface()),
        contentAlignment = Alignment.Center,
    ) {
        // The close button stays on the permission prompt, so the user can leave without granting
        // access.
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
            // The animated value trails recordingProgress toward each new target. The rail clamps
            // whatever value it receives.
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
                // Arguments are positional. Camera side, flash, zoom and the start counter flow
                // in. The callbacks push zoom, progress, recording start, the finished recording,
                // errors and readiness back. Each callback does nothing once the session is
                // inactive, except the one that receives the finished uri and duration.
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
                        // A recording start clears any error and resets progress to 0 before new
                        // progress values arrive.
                        if (latestActiveCaptureSession) {
                            errorText.value = null
                            recording.value = true
                            recordingProgress.value = 0f
                        }
                    },
                    { uri, durationSeconds ->
                        finalizingRecording.value = true
                        // finalizingRecording is set before launching, so the shutter and
                        // utilities are disabled at once. The work runs in rememberCoroutineScope,
                        // which is cancelled when the route leaves composition.
                        coroutineScope.launch {
                            finishCoShootRecording(uri, durationSeconds, captureToken, latestActiveCaptureSessionState, recording, recordingProgress, context, errorText, finalizingRecording, onRecorded)
                        }
                    },
                    { message ->
                        if (latestActiveCaptureSession) {
                            // An error while recording ends the recording state, empties the
                            // progress rail and puts the message in the error banner.
                            recording.value = false
                            recordingProgress.value = 0f
                            errorText.value = message
                        }
                    },
                    { message -> if (latestActiveCaptureSession) errorText.value = message },
                    { ready -> if (latestActiveCaptureSession) cameraReady.value = ready },
                )
                // The hour caption is hidden while the countdown overlay is on screen.
                if (countdownRemaining.value == null) {
                    CoShootTimeCaptionOverlay(
                        hour = key.hour,
                        modifier = Modifier.fillMaxSize(),
                    )
                }
                // Until the camera reports ready, a panel shows a spinner with a default text.
                // Once errorText is set, the spinner is dropped and the error takes the place of
                // that text.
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
                // Dims the viewport during a countdown and animates each change of the number.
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
                // The start padding is pageHorizontal plus actionLarge plus md, which places the
                // zoom chip beside the close button in the top-start corner.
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
                    // Formats zoom to one decimal with the default locale. For example, 1.0 shows
                    // as 1.0× and 2.34 as 2.3×, and some locales print a comma instead of the
                    // point.
                    Text(
                        text = "%.1f\u00D7".format(zoomRatio.value),
                        modifier = Modifier
                            .semantics {
                                // An accessibility set-progress action that moves zoom straight to
                                // the requested value. It reports failure and changes nothing
                                // while the session is inactive, recording or finalizing.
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
                // Shutter, timer, flip, flash and the progress rail are composed only for the
                // SHORT_EDGE placement; any other placement shows none of them.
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
                                // Flipping also recomputes flash through
                                // coShootFlashEnabledAfterCameraFlip, from the old flash value and
                                // the new camera side.
                                val front = !usingFrontCamera.value
                                usingFrontCamera.value = front
                                flashEnabled.value = coShootFlashEnabledAfterCameraFlip(flashEnabled.value, front)
                            },
                            { flashEnabled.value = !flashEnabled.value },
                            {
                                // A shutter tap does nothing unless the camera is ready, nothing
                                // is recording and no countdown runs. For example, a mode worth 0
                                // seconds bumps the start counter at once, while a mode worth 5
                                // seconds sets countdownRemaining to 5 and leaves the start to the
                                // countdown effect.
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
                                // Moves to the next countdown mode. The timer control is disabled
                                // during recording, saving and countdown, so the mode cannot
                                // change mid-capture through it.
                                countdownSecondsOption.intValue =
                                    coShootCaptureNextCountdownMode(countdownSecondsOption.intValue)
                            },
                            Modifier,
                        )
                        // The rail stays in the row even when hidden, so the controls do not shift
                        // when a recording starts.
                        CoShootCaptureProgressRail(
                            animatedRecordingProgress,
                            recording.value,
                            Modifier,
                        )
                    }
                }
                // Shown below the top controls whenever an error is set, even when the
                // camera-not-ready panel is showing the same text.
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
            // isActiveSurface is provided as LocalMobileSurfaceActive to everything composed
            // inside the preview.
            CompositionLocalProvider(LocalMobileSurfaceActive provides isActiveSurface) {
                // This body is composed only once a preview uri exists. The confirm action is
                // rebuilt on every recomposition from the current status, uris, flags and
                // callbacks.
                CoShootCapturePreview(
                    key,
                    capturePreviewUri,
                    captureStatus,
                    retryAllowed,
                    confirmInProgress.value,
                    confirmError.value,
                    ::cancelCapture,
                    CoShootCaptureConfirmAction(captureStatus, capturePreviewUri, retryAllowed, coroutineScope, latestActiveCaptureSessionState, cancelInProgress, confirmInProgress, confirmError, persistedPreviewUri, context, onRetry, capturePreviewDurationSeconds, captureToken, onConfirm),
                )
            }
        }
    }
}

// Small state accessors used by the capture route and its submit and cancel paths.
internal fun readDurationSeconds(state: MutableState<Int?>): Int? = state.value

internal fun readPreviewSeconds(state: MutableState<Int?>): Int? = state.value

private fun isCloseButtonVisible(state: MutableState<Boolean>): Boolean = state.value

private fun setCloseButtonVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readIntCounter(state: MutableIntState): Int = state.intValue

private fun isRecording(state: MutableState<Boolean>): Boolean = state.value

private fun setRecording(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun isRetryPending(state: MutableState<Boolean>): Boolean = state.value

internal fun setRetryPending(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun isRetakeOffered(state: MutableState<Boolean>): Boolean = state.value

internal fun setRetakeOffered(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readZoomLevel(state: MutableState<Float>): Float = state.value

internal fun setZoomLevel(state: MutableState<Float>, value: Float) {
    state.value = value
}

private fun readFrameCount(state: MutableIntState): Int = state.intValue

private fun readSelectedTab(state: MutableState<Int?>): Int? = state.value

private fun isPreviewReady(state: MutableState<Boolean>): Boolean = state.value

private fun setPreviewReady(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isMuted(state: MutableState<Boolean>): Boolean = state.value

private fun setMuted(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readPlaybackProgress(state: MutableState<Float>): Float = state.value

internal fun setPlaybackProgress(state: MutableState<Float>, value: Float) {
    state.value = value
}

private fun readStatusMessage(state: MutableState<String?>): String? = state.value

internal fun isTerminalAction(state: MutableState<Boolean>): Boolean = state.value

private fun setTerminalAction(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isConfirmationInProgress(state: MutableState<Boolean>): Boolean = state.value

private fun setConfirmationInProgress(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readDraftText(state: MutableState<String?>): String? = state.value

private fun readPendingUri(state: MutableState<String?>): String? = state.value

private fun readRecordedUri(state: MutableState<String?>): String? = state.value

private fun readDismissMessage(state: State<String>): String = state.value

private fun isCaptureSessionActive(state: State<Boolean>): Boolean = state.value

private fun setConfirmationError(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun coShootCaptureCloseIcon(): ImageVector = Icons.Rounded.Close

// Puts back the orientation saved before capture, unless something else changed it since this route set it.
private fun restoreRouteOrientation(
    activity: android.app.Activity,
    previousOrientation: Int?,
    lastOwnedOrientation: MutableState<Int?>,
) {
    // previousOrientation!! cannot throw here, because the check returns true only when
    // previousOrientation is non-null.
    if (coShootCaptureShouldRestoreOrientation(previousOrientation, activity.requestedOrientation, lastOwnedOrientation.value)) {
        activity.requestedOrientation = coShootCaptureRestoredOrientation(previousOrientation!!)
    }
}

/**
 * Does nothing when a terminal action has already started or the clip is STAGING or UPLOADING.
 * Otherwise it marks the action terminal before calling onDismiss, so a second call made during or
 * after onDismiss returns early. onDismiss receives the current value of currentDismissMessage.
 */
internal fun cancelCapture(
    status: CoShootCaptureStatus,
    onDismiss: (String) -> Unit,
    terminalAction: MutableState<Boolean>,
    currentDismissMessage: State<String>,
) {
    if (isTerminalAction(terminalAction)) {
        return
    }
    if (status == CoShootCaptureStatus.STAGING || status == CoShootCaptureStatus.UPLOADING) {
        return
    }
    setTerminalAction(terminalAction, true)
    onDismiss(readDismissMessage(currentDismissMessage))
}

/**
 * The guards run in this order: the session must be active, a recorded uri must exist, retry must
 * be allowed when retry is asked for, and no terminal action or confirmation may be running. Both
 * flags are set synchronously before launching, so a second tap in the same frame stops at the
 * guard.
 */
internal fun submitConfirmation(
    recordedUri: String?,
    retryAvailable: Boolean,
    scope: CoroutineScope,
    latestCaptureSessionActive: State<Boolean>,
    terminalAction: MutableState<Boolean>,
    confirmationInProgress: MutableState<Boolean>,
    confirmationError: MutableState<String?>,
    pendingUri: MutableState<String?>,
    context: Context,
    onRetry: (ByteArray, String, String?, Int, Long, String, () -> Unit) -> Boolean,
    capturePreviewDurationSeconds: Int,
    captureToken: Long,
    onConfirm: (ByteArray, String, String?, Int, Long, String, () -> Unit) -> Boolean,
    retry: Boolean,
) {
    if (!isCaptureSessionActive(latestCaptureSessionActive)) {
        return
    }
    val uri = recordedUri ?: return
    if (retry && !retryAvailable) {
        return
    }
    if (isTerminalAction(terminalAction) || isConfirmationInProgress(confirmationInProgress)) {
        return
    }
    setTerminalAction(terminalAction, true)
    setConfirmationInProgress(confirmationInProgress, true)
    setConfirmationError(confirmationError, null)
    val cleanupStarted = AtomicBoolean(false)
    // Cleanup targets the pending uri when it is non-blank, otherwise the uri being submitted. For
    // example, a blank pending uri and a uri of x make the cleanup delete x.
    val temporaryPreviewUri = readPendingUri(pendingUri)
        ?.takeIf { it.isNotBlank() }
        ?: uri
    // Deletes the temporary preview file at most once.
    val cleanupPreviewAfterStaging = {
        if (cleanupStarted.compareAndSet(false, true)) {
            deleteLifeCapsuleCapturedVideoFile(context, temporaryPreviewUri)
        }
    }
    // The session is checked again inside the coroutine and after the submission. If it has ended,
    // the flags are left as they are and no error is shown.
    scope.launch {
        if (!isCaptureSessionActive(latestCaptureSessionActive)) {
            return@launch
        }
        // Thrown exceptions become a failed Result, but cancellation propagates, so a cancelled
        // scope ends this coroutine without touching the flags.
        val accepted = runCoShootCaptureConfirmation {
            coShootCaptureSubmission(context, uri, retry, onRetry, capturePreviewDurationSeconds, captureToken, cleanupPreviewAfterStaging, onConfirm, latestCaptureSessionActive)
        }
        if (!isCaptureSessionActive(latestCaptureSessionActive)) {
            return@launch
        }
        // A thrown error clears both flags so the user can try again, and coShootCaptureReadError
        // chooses the message shown on the preview.
        accepted.exceptionOrNull()?.let { error ->
            setTerminalAction(terminalAction, false)
            setConfirmationInProgress(confirmationInProgress, false)
            setConfirmationError(confirmationError, coShootCaptureReadError(error))
            return@launch
        }
        // getOrThrow cannot throw here because a failure has already returned. A false result
        // clears both flags and shows a fixed message, while a true result leaves both flags set
        // and the buttons disabled.
        if (!accepted.getOrThrow()) {
            setTerminalAction(terminalAction, false)
            setConfirmationInProgress(confirmationInProgress, false)
            setConfirmationError(confirmationError, "当前拍摄槽已不可用，请返回后重新打开。")
        }
    }
}

@Composable
private fun CoShootCaptureCloseButton(
    onClick: () -> Unit,
    enabled: Boolean,
    modifier: Modifier = Modifier,
) {
    // A 48 dp circular close button, padded clear of the status bar.
    Surface(
        modifier = modifier
            .statusBarsPadding()
            .padding(ListenBondSpacing.md)
            .size(48.dp),
        shape = CircleShape,
        color = MaterialTheme.colorScheme.inverseSurface.copy(alpha = 0.86f),
    ) {
        IconButton(
            onClick = onClick,
            modifier = Modifier
                .fillMaxSize()
                .semantics {},
            enabled = enabled,
        ) {
            Icon(
                imageVector = coShootCaptureCloseIcon(),
                contentDescription = "关闭拍摄",
            )
        }
    }
}

@Composable
private fun CoShootCaptureControls(
    landscape: Boolean,
    usingFrontCamera: Boolean,
    flashEnabled: Boolean,
    recording: Boolean,
    finalizingRecording: Boolean,
    countdownRemainingSeconds: Int?,
    cameraReady: Boolean,
    countdownModeIndex: Int,
    onFlipCamera: () -> Unit,
    onToggleFlash: () -> Unit,
    onCapture: () -> Unit,
    onToggleTimer: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The utility order comes from coShootCaptureControlLayout and is remembered for as long as
    // this composable stays in composition.
    val layout = remember { coShootCaptureControlLayout() }
    if (landscape) {
        // Landscape: a fixed strip with the shutter centred and the utilities
        // stacked at the top and bottom edges.
        Box(modifier = modifier.size(84.dp, 336.dp)) {
            Column(
                modifier = Modifier.align(Alignment.TopCenter),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.sm),
            ) {
                // Utilities before the shutter stack at the top of the 84 × 336 dp strip, and
                // those after it stack at the bottom edge.
                layout.utilitiesAboveShutter.forEach { utility ->
                    CoShootCaptureControlsRenderUtility(
                        countdownModeIndex,
                        recording,
                        finalizingRecording,
                        countdownRemainingSeconds,
                        onToggleTimer,
                        usingFrontCamera,
                        onFlipCamera,
                        flashEnabled,
                        onToggleFlash,
                        utility,
                    )
                }
            }
            CoShootCaptureControlsShutterButton(
                isReady = cameraReady,
                isCapturing = recording,
                isSaving = finalizingRecording,
                pendingCountdown = countdownRemainingSeconds,
                onClick = onCapture,
                modifier = Modifier.align(Alignment.Center),
            )
            Column(
                modifier = Modifier.align(Alignment.BottomCenter),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.sm),
            ) {
                layout.utilitiesBelowShutter.forEach { utility ->
                    CoShootCaptureControlsRenderUtility(
                        countdownModeIndex,
                        recording,
                        finalizingRecording,
                        countdownRemainingSeconds,
                        onToggleTimer,
                        usingFrontCamera,
                        onFlipCamera,
                        flashEnabled,
                        onToggleFlash,
                        utility,
                    )
                }
            }
        }
    } else {
        // The non-landscape form is one row: the utilities before the shutter, then the shutter,
        // then the utilities after it, with xl3 spacing between them.
        Row(
            modifier = modifier,
            horizontalArrangement = Arrangement.spacedBy(ListenBondSpacing.xl3),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            layout.utilitiesAboveShutter.forEach { utility ->
                CoShootCaptureControlsRenderUtility(
                    countdownModeIndex,
                    recording,
                    finalizingRecording,
                    countdownRemainingSeconds,
                    onToggleTimer,
                    usingFrontCamera,
                    onFlipCamera,
                    flashEnabled,
                    onToggleFlash,
                    utility,
                )
            }
            CoShootCaptureControlsShutterButton(
                isReady = cameraReady,
                isCapturing = recording,
                isSaving = finalizingRecording,
                pendingCountdown = countdownRemainingSeconds,
                onClick = onCapture,
            )
            layout.utilitiesBelowShutter.forEach { utility ->
                CoShootCaptureControlsRenderUtility(
                    countdownModeIndex,
                    recording,
                    finalizingRecording,
                    countdownRemainingSeconds,
                    onToggleTimer,
                    usingFrontCamera,
                    onFlipCamera,
                    flashEnabled,
                    onToggleFlash,
                    utility,
                )
            }
        }
    }
}

@Composable
private fun CoShootCaptureProgressRail(
    progress: Float,
    visible: Boolean,
    modifier: Modifier = Modifier,
) {
    // Progress outside 0 to 1 is clamped before use as a height fraction. For example, 0.5 fills
    // 88 dp of the 176 dp rail from the bottom, and 1.3 fills all of it.
    val clampedProgress = progress.coerceIn(0f, 1f)
    // Alpha hides the rail without removing it from layout, so its 4 × 176 dp space stays
    // reserved.
    Box(
        modifier = modifier
            .width(4.dp)
            .height(176.dp)
            .alpha(if (visible) 1f else 0f)
            .clip(ListenBondShapes.full)
            .background(MaterialTheme.colorScheme.inverseOnSurface.copy(alpha = 0.24f))
            .then(
                // Progress semantics are exposed only while the rail is shown.
                if (visible) {
                    Modifier.semantics {
                        contentDescription = "拍摄进度"
                        progressBarRangeInfo = ProgressBarRangeInfo(
                            current = clampedProgress,
                            range = 0f..1f,
                        )
                    }
                } else {
                    Modifier
                },
            ),
    ) {
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .fillMaxHeight(clampedProgress)
                .background(MaterialTheme.colorScheme.primary),
        )
    }
}

@Composable
private fun CoShootCaptureControlsShutterButton(
    isReady: Boolean,
    isCapturing: Boolean,
    isSaving: Boolean,
    pendingCountdown: Int?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The shutter is enabled only when the camera is ready and no recording, saving or countdown
    // is under way.
    val enabled = isReady && !isCapturing && !isSaving && pendingCountdown == null
    Button(
        onClick = onClick,
        enabled = enabled,
        shape = CircleShape,
        colors = ButtonDefaults.buttonColors(
            containerColor = MaterialTheme.colorScheme.primary,
            contentColor = MaterialTheme.colorScheme.onPrimary,
            disabledContainerColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.24f),
            disabledContentColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f),
        ),
        modifier = modifier
            .size(72.dp)
            .semantics {
                contentDescription = "开始合拍拍摄"
            },
    ) {
        Box(
            modifier = Modifier.size(58.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = "拍",
                style = MaterialTheme.typography.titleMedium,
            )
        }
    }
}

@Composable
private fun CoShootCaptureControlsRenderUtility(
    countdownSeconds: Int,
    isCapturing: Boolean,
    isSaving: Boolean,
    pendingCountdown: Int?,
    onTimerClick: () -> Unit,
    isFrontCamera: Boolean,
    onFlipClick: () -> Unit,
    isFlashOn: Boolean,
    onFlashClick: () -> Unit,
    utility: CoShootCaptureUtility,
) {
    // The countdownSeconds parameter carries the mode index from the caller.
    // coShootCaptureCountdownSeconds turns it into seconds, and the timer shows as active only
    // when that number is above zero. Any utility value not listed here renders nothing.
    when (utility) {
        CoShootCaptureUtility.TIMER -> {
            // The label is part of the spoken description, which is why CoShootCaptureControlIcon
            // drops the badge text from semantics.
            val selectedCountdownDescription =
                "倒计时${coShootCaptureCountdownLabel(countdownSeconds)}，点击切换"
            val countdownLabel = coShootCaptureCountdownLabel(countdownSeconds)
            CoShootCaptureControlIcon(
                icon = Icons.Rounded.Timer,
                contentDescription = selectedCountdownDescription,
                stateBadge = countdownLabel,
                enabled = !isCapturing && !isSaving && pendingCountdown == null,
                active = coShootCaptureCountdownSeconds(countdownSeconds) > 0,
                onClick = onTimerClick,
            )
        }

        CoShootCaptureUtility.FLIP_CAMERA -> {
            CoShootCaptureControlIcon(
                icon = Icons.Rounded.FlipCameraIos,
                contentDescription = if (isFrontCamera) {
                    "切换后置摄像头"
                } else {
                    "切换前置摄像头"
                },
                enabled = !isCapturing && !isSaving && pendingCountdown == null,
                onClick = onFlipClick,
            )
        }

        // Flash is disabled on the front camera, and the description then gives its own message in
        // place of an on or off action.
        CoShootCaptureUtility.FLASH -> {
            CoShootCaptureControlIcon(
                icon = if (isFlashOn) Icons.Rounded.FlashOn else Icons.Rounded.FlashOff,
                contentDescription = when {
                    isFrontCamera -> "前置摄像头不支持闪光灯"
                    isFlashOn -> "关闭闪光灯"
                    else -> "打开闪光灯"
                },
                enabled = !isFrontCamera &&
                    !isCapturing &&
                    !isSaving &&
                    pendingCountdown == null,
                active = isFlashOn,
                onClick = onFlashClick,
            )
        }

        else -> Unit
    }
}

/**
 * Returns true only when an orientation was saved before capture and the activity still requests
 * the one this route last set. For example, with PORTRAIT saved, the route last setting LANDSCAPE
 * and the current request LANDSCAPE, it restores. If another screen has set a different value
 * since, it returns false and that value is left alone.
 */
fun coShootCaptureShouldRestoreOrientation(
    previousOrientation: Int?,
    currentOrientation: Int,
    lastRouteOrientation: Int?,
): Boolean {
    return previousOrientation != null && lastRouteOrientation == currentOrientation
}

@Composable
private fun CoShootCaptureControlIcon(
    icon: ImageVector,
    contentDescription: String,
    stateBadge: String? = null,
    enabled: Boolean,
    active: Boolean = false,
    onClick: () -> Unit,
) {
    // A non-blank badge switches to a taller rounded container with the badge under the icon.
    // Otherwise the control is a plain round icon button of actionLarge size.
    val badgeVisible = !stateBadge.isNullOrBlank()
    val buttonModifier = if (badgeVisible) {
        Modifier
            .widthIn(min = 64.dp)
            .heightIn(min = 68.dp)
    } else {
        Modifier.size(ListenBondSizing.actionLarge)
    }
    val containerShape = if (badgeVisible) {
        ListenBondShapes.corner28
    } else {
        ListenBondShapes.full
    }
    val actionContainerColor = if (active) {
        MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.96f)
    } else {
        MaterialTheme.colorScheme.inverseSurface.copy(alpha = 0.84f)
    }
    Surface(
        modifier = buttonModifier,
        shape = containerShape,
        color = actionContainerColor,
    ) {
        if (badgeVisible) {
            Column(
                modifier = Modifier,
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                IconButton(
                    onClick = onClick,
                    modifier = Modifier
                        .size(ListenBondSizing.actionLarge)
                        .semantics {
                            // The description is set on the IconButton and the Icon has none, so
                            // it is announced with the button rather than with the image.
                            this.contentDescription = contentDescription
                        },
                    enabled = enabled,
                ) {
                    Icon(
                        imageVector = icon,
                        contentDescription = null,
                        tint = if (active) {
                            MaterialTheme.colorScheme.onPrimaryContainer
                        } else {
                            MaterialTheme.colorScheme.inverseOnSurface
                        },
                    )
                }
                // requireNotNull cannot fail here, because this branch runs only when
                // badgeVisible, which needs a non-blank badge. Its semantics are cleared because,
                // for the timer, the description already contains the same label.
                Text(
                    text = requireNotNull(stateBadge),
                    modifier = Modifier
                        .padding(top = ListenBondSpacing.xxs)
                        .clearAndSetSemantics { },
                    color = if (active) {
                        MaterialTheme.colorScheme.onPrimaryContainer
                    } else {
                        MaterialTheme.colorScheme.inverseOnSurface
                    },
                    fontSize = ListenBondTypeScale.font9,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                )
            }
        } else {
            IconButton(
                onClick = onClick,
                modifier = Modifier
                    .fillMaxSize()
                    .semantics { this.contentDescription = contentDescription },
                enabled = enabled,
            ) {
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    tint = if (active) {
                        MaterialTheme.colorScheme.onPrimaryContainer
                    } else {
                        MaterialTheme.colorScheme.inverseOnSurface
                    },
                )
            }
        }
    }
}

/**
 * Walks the ContextWrapper chain through baseContext until it meets an Activity. It returns null
 * when the chain ends at a context that is not an activity.
 */
private fun android.content.Context.findActivity(): android.app.Activity? {
    var current = this
    while (current is android.content.ContextWrapper) {
        if (current is android.app.Activity) return current
        current = current.baseContext
    }
    return current as? android.app.Activity
}

// Capture preview: a looping frame with its hour caption, an optional error banner,
// and the cancel and confirm controls.

@Composable
private fun CoShootCapturePreview(
    key: CoShootSlotKey,
    previewUri: String,
    captureStatus: CoShootCaptureStatus,
    retryAllowed: Boolean,
    confirmationInProgress: Boolean,
    confirmationError: String?,
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
) {
    // The clip plays in a full-width 16:9 frame centred on screen, with the hour caption drawn
    // over it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(listenBondMediaBaseSurface()),
        contentAlignment = Alignment.TopStart,
    ) {
        Box(
            modifier = Modifier
                .align(Alignment.Center)
                .fillMaxWidth()
                .aspectRatio(16f / 9f)
                .clip(ListenBondShapes.corner14),
            contentAlignment = Alignment.Center,
        ) {
            // Plays with sound, since muted is false.
            LoopingVideoPreview(
                source = LifeCapsuleResolvedVideoSource(previewUri),
                muted = false,
                modifier = Modifier.fillMaxSize(),
            )
            CoShootTimeCaptionOverlay(key.hour, Modifier.fillMaxSize())
        }
        // A submission error appears above the button row, 96 dp above the navigation bar inset.
        confirmationError?.let { message ->
            Surface(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .navigationBarsPadding()
                    .padding(bottom = 96.dp),
                shape = ListenBondShapes.corner12,
                color = MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.94f),
            ) {
                Text(
                    text = message,
                    modifier = Modifier.padding(
                        horizontal = ListenBondSpacing.lg,
                        vertical = ListenBondSpacing.sm,
                    ),
                    color = MaterialTheme.colorScheme.onErrorContainer,
                    fontSize = ListenBondTypeScale.font11,
                    textAlign = TextAlign.Center,
                )
            }
        }

        Row(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(
                    horizontal = ListenBondSpacing.pageHorizontal,
                    vertical = ListenBondSpacing.xl3,
                ),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Surface(
                modifier = Modifier.size(56.dp),
                shape = CircleShape,
                color = MaterialTheme.colorScheme.inverseSurface.copy(alpha = 0.86f),
            ) {
                // Cancel is disabled while a confirmation runs, so this button cannot cancel an
                // active submission.
                IconButton(
                    onClick = onCancel,
                    modifier = Modifier
                        .fillMaxSize()
                        .semantics { contentDescription = "取消" },
                    enabled = !confirmationInProgress,
                ) {
                    Icon(
                        imageVector = Icons.Rounded.Close,
                        contentDescription = null,
                    )
                }
            }
            // Enabled only when no confirmation is running. With status FAILED it also needs
            // retryAllowed, so a failed clip without retry cannot be submitted again from here.
            FilledTonalIconButton(
                onClick = onConfirm,
                modifier = Modifier
                    .size(56.dp)
                    .semantics {
                        // The spoken label uses a separate wording for FAILED. Both wordings
                        // include the slot date and the hour formatted as two digits with :00, so
                        // hour 7 gives 07:00.
                        contentDescription = if (captureStatus == CoShootCaptureStatus.FAILED) {
                            "重试上传${key.date} ${String.format("%02d:00", key.hour)}拍摄"
                        } else {
                            "确认${key.date} ${String.format("%02d:00", key.hour)}拍摄"
                        }
                    },
                enabled = !confirmationInProgress &&
                    (captureStatus != CoShootCaptureStatus.FAILED || retryAllowed),
            ) {
                // While a confirmation runs, a small spinner takes the place of the check icon.
                if (confirmationInProgress) {
                    CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp)
                } else {
                    Icon(
                        imageVector = Icons.Rounded.Check,
                        contentDescription = null,
                        modifier = Modifier.size(26.dp),
                    )
                }
            }
        }
    }
}

/**
 * Maps a submission error to a user message by searching its message for 32 MB,
 * case-insensitively, which matches the size-limit failures thrown by readCoShootCaptureBytes. Any
 * other error, including one with no message, gets the other fixed message.
 */
private fun coShootCaptureReadError(error: Throwable): String =
    if (error.message?.contains("32 MB", ignoreCase = true) == true) {
        "拍摄视频不能超过 32 MB。"
    } else {
        "无法读取刚刚拍摄的视频，请重试。"
    }

/**
 * Wraps a suspending block in a Result. Exceptions become failures, but CancellationException is
 * rethrown so coroutine cancellation is not reported as a failed submission. Throwables that are
 * not Exceptions are not caught.
 */
internal suspend fun <T> runCoShootCaptureConfirmation(
    block: suspend () -> T,
): Result<T> = try {
    Result.success(block())
} catch (error: CancellationException) {
    throw error
} catch (error: Exception) {
    Result.failure(error)
}

/**
 * Returns the trimmed preview uri only when status is IDLE and the uri is not empty after
 * trimming, otherwise null. For example, IDLE with " a.mp4 " gives "a.mp4", and UPLOADING with
 * "a.mp4" gives null.
 */
internal fun coShootTemporaryPreviewUriForDispose(
    captureStatus: CoShootCaptureStatus,
    originalPreviewUri: String?,
): String? {
    val normalized = originalPreviewUri?.trim().orEmpty()
    return normalized.takeIf { captureStatus == CoShootCaptureStatus.IDLE && it.isNotEmpty() }
}

/**
 * True only when camera and microphone are both granted; either one alone gives false.
 */
private fun Context.hasCapturePermissions(): Boolean =
    hasPermission(Manifest.permission.CAMERA) &&
        hasPermission(Manifest.permission.RECORD_AUDIO)

private fun Context.hasPermission(permission: String): Boolean =
    ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

/**
 * Recording always requests fixed landscape.
 */
fun coShootCaptureRequestedOrientation(): Int =
    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE

/**
 * Returns the saved orientation unchanged.
 */
fun coShootCaptureRestoredOrientation(previousOrientation: Int): Int =
    previousOrientation

/**
 * Reads the whole clip into memory on the IO dispatcher, with a size limit of 33,554,432 bytes,
 * which is 32 × 1024 × 1024.
 */
internal suspend fun readCoShootCaptureBytes(
    context: Context,
    uriString: String,
): ByteArray = withContext(Dispatchers.IO) {
    val uri = Uri.parse(uriString)
    // The scheme is trimmed and lowercased with Locale.ROOT, so FILE and file match. A bare path
    // has no scheme and takes the file branch.
    val scheme = uri.scheme?.trim()?.lowercase(Locale.ROOT).orEmpty()
    // Plain paths and file URIs are resolved to app-private files.
    if (scheme == "file" || scheme.isEmpty()) {
        val file = resolveLifeCapsuleAppPrivateFileReference(context, uriString)
            ?: throw IllegalStateException("无法读取刚刚拍摄的视频。")
        // The file length is checked before reading, and require throws IllegalArgumentException
        // carrying the size message.
        require(file.length() <= 33_554_432L) { "拍摄视频不能超过 32 MB。" }
        file.inputStream().use(::readLifeCapsuleVideoBytes)
    } else {
        // For other schemes the size comes from an asset file descriptor, which is closed right
        // away. When none is returned the size is null and the check passes.
        val size = context.contentResolver.openAssetFileDescriptor(uri, "r")
            ?.use { descriptor -> descriptor.length }
        check(size == null || size <= 33_554_432L) { "拍摄视频不能超过 32 MB。" }
        // A null stream becomes an IllegalStateException with the read-failure message, and use
        // closes the stream after reading.
        val stream = context.contentResolver.openInputStream(uri)
            ?: throw IllegalStateException("无法读取刚刚拍摄的视频。")
        stream.use(::readLifeCapsuleVideoBytes)
    }
}
