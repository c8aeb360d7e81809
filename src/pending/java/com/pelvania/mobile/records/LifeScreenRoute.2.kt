package com.pelvania.mobile.records

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pelvania.mobile.app.LocalMobileSurfaceActive
import com.pelvania.mobile.media.MediaCaptureLauncher
import com.pelvania.mobile.media.MediaPickerLauncher
import com.pelvania.mobile.media.PermissionManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal fun releaseLifeScreenMediaOnDispose(
    manager: PermissionManager?,
    pickerLauncher: MediaPickerLauncher?,
    captureLauncher: MediaCaptureLauncher?,
) {
    manager?.release()
    pickerLauncher?.release()
    captureLauncher?.release()
}

internal fun releaseLifeScreenAudioOnDispose(
    controller: LifeScreenAudioController,
    model: LifeScreenViewModel,
) {
    controller.stopPlayback()
    // Resets the lifecycle-pause flag so a paused state is not carried past this route.
    model.setVoicePlaybackPausedByLifecycle(false)
    model.disableVoiceRecordingControls()
}

internal fun interactionBlockedOnDispose(
    updatedOnInteractionBlockedChanged: State<(Boolean) -> Unit>,
) {
    updatedOnInteractionBlockedChanged.value(false)
}

@Composable
private fun LifeScreenRouteContent(
    model: LifeScreenViewModel,
    currentAvatarUrl: String? = null,
    counterpartyAvatarUrl: String? = null,
    surfaceOverride: LifeScreenRouteSurface? = null,
    lifeScreenScopeKey: String,
    presentationRelationshipBound: Boolean? = null,
    historicalReadOnly: Boolean = false,
    renderMomentBackground: Boolean = true,
    onInteractionBlockedChanged: (Boolean) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val isActiveSurface = LocalMobileSurfaceActive.current
    val updatedSurfaceActive = rememberUpdatedState(isActiveSurface)

    val activity = context as? ComponentActivity
    // This is null when the surface is inactive or the context is not a ComponentActivity. A new
    // instance is built for each scope key, and the effect below releases the old one.
    val permissionManager = remember(activity, isActiveSurface, lifeScreenScopeKey) {
        if (!isActiveSurface || activity == null) {
            null
        } else {
            PermissionManager(activity)
        }
    }
    val photoPickerLauncher = remember(activity, isActiveSurface, lifeScreenScopeKey) {
        if (!isActiveSurface || activity == null) {
            null
        } else {
            MediaPickerLauncher(
                activity = activity,
                contentResolver = activity.contentResolver,
            )
        }
    }
    // Capture needs the permission manager, so this is also null whenever that manager is null.
    val photoLauncher = remember(activity, permissionManager, isActiveSurface, lifeScreenScopeKey) {
        if (!isActiveSurface || activity == null || permissionManager == null) {
            null
        } else {
            MediaCaptureLauncher(
                activity = activity,
                appContext = activity.applicationContext,
                permissionManager = permissionManager,
            )
        }
    }
    val routeState by model.state.collectAsStateWithLifecycle()
    // The photo callbacks and crop confirm run after the picker, camera or overlay returns.
    // Reading these updated holders gives them the route state and read-only flag from that
    // moment, not from when the action started.
    val updatedRouteState = rememberUpdatedState(routeState)
    val updatedHistoricalReadOnly = rememberUpdatedState(historicalReadOnly)
    val audioController =
        rememberLifeScreenAudioController(
            lifeScreenScopeKey,
            context,
            model::showLifeScreenError,
        )
    // Scoped to the key so a crop draft or a local block from one capsule scope never carries into
    // the next.
    var pendingCropDraft by remember(lifeScreenScopeKey) {
        mutableStateOf<PendingLifeScreenCropDraft?>(null)
    }
    var localPhotoInteractionBlocked by remember(lifeScreenScopeKey) {
        mutableStateOf(false)
    }
    val updatedOnInteractionBlockedChanged = rememberUpdatedState(onInteractionBlockedChanged)
    // Capture and pick never block on their own here. Only a pending crop draft, a block reported
    // by the route content, or model navigation blocking counts.
    val routeInteractionBlocked =
        lifeScreenPhotoInteractionBlocked(
            isCaptureBlocked = false,
            isPickBlocked = false,
            hasPendingCropDraft = pendingCropDraft != null,
        ) || localPhotoInteractionBlocked || routeState.lifeScreen.isNavigationBlocked
    // The keys match the inputs of routeInteractionBlocked plus surface activity. An inactive
    // surface always reports false to the parent.
    LaunchedEffect(
        isActiveSurface,
        routeState.lifeScreen.isNavigationBlocked,
        pendingCropDraft != null,
        localPhotoInteractionBlocked,
    ) {
        updatedOnInteractionBlockedChanged.value(isActiveSurface && routeInteractionBlocked)
    }
    DisposableEffect(lifeScreenScopeKey, model) {
        onDispose {
            // Clears the parent's blocked flag so it is not left stuck after this route leaves or
            // the scope changes.
            interactionBlockedOnDispose(updatedOnInteractionBlockedChanged)
        }
    }

    LaunchedEffect(surfaceOverride, isActiveSurface, model, lifeScreenScopeKey) {
        if (!isActiveSurface) return@LaunchedEffect
        model.openLifeScreen()
    }

    LaunchedEffect(
        routeState.surface,
        routeState.lifeScreen.capsuleDate,
        routeState.lifeScreen.editable,
        routeState.lifeScreen.promptConfigurationValid,
        routeState.lifeScreen.promptSnapshotId,
        routeState.lifeScreen.prompts.hashCode(),
        historicalReadOnly,
        isActiveSurface,
        lifeScreenScopeKey,
    ) {
        // A draft belongs to one scope, capsule date, prompt snapshot and prompt type. If a state
        // change means the current owner no longer matches, the draft is dropped rather than
        // uploaded into the wrong prompt.
        pendingCropDraft?.let { draft ->
            val ownerMatches = lifeScreenPhotoCaptureOwnerMatches(
                expectedOwner = draft.owner,
                actualOwner = currentLifeScreenPhotoCaptureOwner(
                    scopeKey = lifeScreenScopeKey,
                    routeState = updatedRouteState.value,
                    historicalReadOnly = updatedHistoricalReadOnly.value,
                    promptType = draft.owner.promptType,
                ),
                surfaceActive = updatedSurfaceActive.value,
            )
            if (!ownerMatches) {
                pendingCropDraft = null
            }
        }
        // The crop overlay is not shown in these states, so a leftover local block would never be
        // cleared otherwise.
        if (historicalReadOnly || !isActiveSurface) {
            localPhotoInteractionBlocked = false
        }
    }
    LaunchedEffect(routeState.lifeScreen.capsuleDate) {
        audioController.stopPlayback()
    }
    LaunchedEffect(isActiveSurface) {
        if (!isActiveSurface) {
            audioController.stopPlayback()
        }
    }
    LaunchedEffect(
        routeState.surface,
        routeState.lifeScreen.capsuleDate,
        routeState.lifeScreen.editable,
        routeState.lifeScreen.voice.ownDraft != null,
        historicalReadOnly,
        isActiveSurface,
        model,
        lifeScreenScopeKey,
    ) {
        // Any change to these keys cancels the running loop and re-checks the conditions. For
        // example, a new own voice draft stops polling until that draft is gone.
        if (!isActiveSurface) return@LaunchedEffect
        if (
            historicalReadOnly ||
            routeState.surface != LifeScreenRouteSurface.LIFE_SCREEN ||
            routeState.lifeScreen.editable != true ||
            routeState.lifeScreen.voice.ownDraft != null
        ) {
            return@LaunchedEffect
        }

        // Poll the server every 8 seconds while the capsule is editable and has no own voice draft.
        delay(8_000L)
        while (true) {
            // Joining makes each 8-second wait start after the previous refresh finishes, so
            // refreshes never overlap.
            model.refreshLifeScreenFromServer(syncMedia = true).join()
            delay(8_000L)
        }
    }
    // Runs when any helper is replaced as well as on leaving, so the discarded instances are
    // released.
    DisposableEffect(
        permissionManager,
        photoPickerLauncher,
        photoLauncher,
        lifeScreenScopeKey,
    ) {
        onDispose {
            releaseLifeScreenMediaOnDispose(
                manager = permissionManager,
                pickerLauncher = photoPickerLauncher,
                captureLauncher = photoLauncher,
            )
        }
    }
    DisposableEffect(lifeScreenScopeKey, model) {
        onDispose { releaseLifeScreenAudioOnDispose(audioController, model) }
    }

    // Keyed on the scope key so the coroutine scope and the route content restart with it.
    key(lifeScreenScopeKey) {
        val coroutineScope = rememberCoroutineScope()
        LifeScreenRoute(
            routeState = routeState,
            lifeScreenScopeKey = lifeScreenScopeKey,
            surfaceOverride = surfaceOverride,
            onPickPhoto = { promptType ->
                val owner = ownerForPrompt(
                    scopeKey = lifeScreenScopeKey,
                    routeState = updatedRouteState,
                    historicalReadOnly = updatedHistoricalReadOnly,
                    promptType = promptType,
                )
                val launcher = photoPickerLauncher
                if (launcher == null) {
                    reportLifeScreenMediaError(
                        model = model,
                        surfaceActive = updatedSurfaceActive,
                        scopeKey = lifeScreenScopeKey,
                        routeState = updatedRouteState,
                        historicalReadOnly = updatedHistoricalReadOnly,
                        owner = owner,
                        message = "当前设备暂时无法打开照片选择器。",
                    )
                } else {
                    launcher.pickImage(
                        onResult = pickedImageCallback(
                            promptType = promptType,
                            owner = owner,
                            surfaceActive = updatedSurfaceActive,
                            lifeScreenScopeKey = lifeScreenScopeKey,
                            routeState = updatedRouteState,
                            historicalReadOnly = updatedHistoricalReadOnly,
                            cropDraftState = { pendingCropDraft },
                            pendingCropDraftState = { pendingCropDraft = it },
                            model = model,
                        ),
                    )
                }
            },
            onCapturePhoto = { promptType ->
                val owner = ownerForPrompt(
                    scopeKey = lifeScreenScopeKey,
                    routeState = updatedRouteState,
                    historicalReadOnly = updatedHistoricalReadOnly,
                    promptType = promptType,
                )
                val launcher = photoLauncher
                if (launcher == null) {
                    reportLifeScreenMediaError(
                        model = model,
                        surfaceActive = updatedSurfaceActive,
                        scopeKey = lifeScreenScopeKey,
                        routeState = updatedRouteState,
                        historicalReadOnly = updatedHistoricalReadOnly,
                        owner = owner,
                        message = "当前设备暂时无法使用相机。",
                    )
                } else {
                    launcher.capturePhoto(
                        onResult = capturedPhotoCallback(
                            promptType = promptType,
                            owner = owner,
                            surfaceActive = updatedSurfaceActive,
                            lifeScreenScopeKey = lifeScreenScopeKey,
                            routeState = updatedRouteState,
                            historicalReadOnly = updatedHistoricalReadOnly,
                            cropDraftState = { pendingCropDraft },
                            pendingCropDraftState = { pendingCropDraft = it },
                            model = model,
                        ),
                    )
                }
            },
            onDeletePhoto = { promptType, photoTaskId ->
                model.deleteLifeScreenPhoto(promptType, photoTaskId)
            },
            onRetryPhotoUpload = { taskId ->
                model.retryLifeScreenPhotoUpload(taskId)
            },
            onRetryAllPhotoUploads = {
                routeState.lifeScreen.retryableLocalPhotoTaskIds.forEach { taskId ->
                    model.retryLifeScreenPhotoUpload(taskId)
                }
            },
            onStartVoiceRecording = {
                if (permissionManager == null) {
                    // Returning false tells the caller recording did not start.
                    model.showLifeScreenError("当前设备暂时无法开始录音。")
                    false
                } else if (!permissionManager.hasMicrophonePermission()) {
                    // Recording does not start here. The permission result goes to
                    // microphonePermissionResult, and this call still returns false.
                    permissionManager.ensureMicrophonePermission(
                        result = microphonePermissionResult(updatedSurfaceActive, model),
                    )
                    false
                } else {
                    // Playback is stopped first so it does not run during the recording.
                    audioController.stopPlayback()
                    model.startLifeScreenVoiceRecording()
                    true
                }
            },
            onStopVoiceRecording = {
                coroutineScope.launch {
                    // Launched in the scope remembered under the scope key, so the stop is
                    // cancelled if the scope changes or the route leaves composition.
                    stopVoiceRecordingTask(model)
                }
            },
            onUploadVoicePostcard = {
                audioController.stopPlayback()
                model.uploadLifeScreenVoicePostcard()
            },
            onDiscardVoiceDraft = {
                audioController.stopPlayback()
                model.discardLifeScreenVoiceDraft()
            },
            onToggleVoicePlayback = { key, userId, localPath ->
                audioController.toggle(key, userId, localPath)
            },
            playingKey = audioController.playingKey,
            currentAvatarUrl = currentAvatarUrl,
            counterpartyAvatarUrl = counterpartyAvatarUrl,
            presentationRelationshipBound = presentationRelationshipBound,
            historicalReadOnly = historicalReadOnly,
            renderMomentBackground = renderMomentBackground,
            onPhotoInteractionBlockedChanged = { blocked ->
                localPhotoInteractionBlocked = blocked
            },
            modifier = modifier,
        )

        // The overlay appears only where the crop-draft effect keeps drafts valid: on an active,
        // editable surface.
        if (isActiveSurface && !historicalReadOnly) {
            val pendingDraft = pendingCropDraft
            if (pendingDraft != null) {
                val draft = pendingDraft.draft

                // Confirm is disabled while the capsule is loading.
                LifeScreenCropOverlay(
                    draft = draft,
                    enabled = !routeState.lifeScreen.loading,
                    onCancel = { pendingCropDraft = null },
                    onConfirm = { croppedDraft ->
                        val pendingOwner = pendingDraft.owner
                        val actualOwner = ownerForPrompt(
                            scopeKey = lifeScreenScopeKey,
                            routeState = updatedRouteState,
                            historicalReadOnly = updatedHistoricalReadOnly,
                            promptType = pendingOwner.promptType,
                        )
                        pendingCropDraft = null
                        if (
                            lifeScreenPhotoCaptureOwnerMatches(
                                expectedOwner = pendingOwner,
                                actualOwner = actualOwner,
                                surfaceActive = updatedSurfaceActive.value,
                            ) &&
                            lifeScreenPhotoCaptureOwnerCanStage(actualOwner)
                        ) {
                            // The capsule date and snapshot id recorded when the photo was picked
                            // take precedence. The cropped draft's own values are used only where
                            // the owner's are null.
                            val draftProductDate = pendingOwner.capsuleDate ?: croppedDraft.productDate
                            val draftPromptSnapshotId = pendingOwner.promptSnapshotId
                                ?: croppedDraft.promptSnapshotId
                            model.uploadLifeScreenPhoto(
                                croppedDraft.copy(
                                    productDate = draftProductDate,
                                    promptSnapshotId = draftPromptSnapshotId,
                                ),
                            )
                        }
                    },
                )
            }
        }
    }
}
