package com.pelvania.mobile.records

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.pelvania.mobile.app.LocalMobileSurfaceActive

// Hosts the life screen moment surface and the photo action sheet, runs the pending media action,
// and reports to the caller whether photo interaction currently blocks the surface.
@Composable
fun LifeScreenRoute(
    state: LifeScreenRouteState,
    remoteImageScopeKey: String? = null,
    surfaceOverride: LifeScreenRouteSurface? = null,
    onPickLifeScreenImage: (promptType: String) -> Unit = {},
    onCaptureLifeScreenImage: (promptType: String) -> Unit = {},
    onDeleteLifeScreenPhoto: (promptType: String, photoId: String) -> Unit = { _, _ -> },
    onRetryLifeScreenPhotoUpload: (photoUploadId: String) -> Unit = {},
    onRetryFailedLifeScreenPhotoUploads: () -> Unit = {},
    onStartLifeScreenVoiceRecording: () -> Boolean = { false },
    onStopLifeScreenVoiceRecording: () -> Unit = {},
    onConfirmLifeScreenVoiceDraft: () -> Unit = {},
    onDiscardLifeScreenVoiceDraft: () -> Unit = {},
    onToggleVoicePlayback: (id: String, audioUrl: String, playbackKey: String) -> Unit = { _, _, _ -> },
    playingVoiceKey: String? = null,
    currentAvatarUrl: String? = null,
    counterpartyAvatarUrl: String? = null,
    presentationRelationshipBound: Boolean? = null,
    historicalReadOnly: Boolean = false,
    renderMomentBackground: Boolean = true,
    onInteractionBlockedChanged: (Boolean) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    val hostActive = LocalMobileSurfaceActive.current
    val remoteImageConfig = rememberLifeScreenRemoteImageConfig(remoteImageScopeKey)
    val activeSurface = surfaceOverride ?: state.surface
    // Keyed on the surface, so a chosen prompt survives recreation but resets whenever the active
    // surface changes.
    val photoActionPromptType = rememberSaveable(activeSurface) { mutableStateOf<String?>(null) }
    // The queued action is not saved across recreation and resets with the surface, so a picker or
    // camera never launches on a different surface.
    val pendingMediaAction = remember(activeSurface) { mutableStateOf<LifeScreenMediaAction?>(null) }
    // Effects and the dispose handler call the latest callback without restarting when the caller
    // passes a new lambda.
    val currentOnInteractionBlockedChanged = rememberUpdatedState(onInteractionBlockedChanged)
    val cropDraftPending = false
    val photoInteractionBlocked = lifeScreenPhotoInteractionBlocked(
        actionPromptVisible = photoActionPromptType.value != null,
        mediaActionPending = pendingMediaAction.value != null,
        cropDraftPending = cropDraftPending,
    )
    // Null when no prompt matches the chosen type, which keeps the action sheet hidden.
    val selectedPrompt = state.lifeScreen.prompts.find { it.type == photoActionPromptType.value }
    // Reports blocked only while the host surface is active, and reports again when either input
    // changes.
    LaunchedEffect(photoInteractionBlocked, hostActive) {
        currentOnInteractionBlockedChanged.value(hostActive && photoInteractionBlocked)
    }
    // On a surface change or leaving composition, the caller is told to unblock so it is not left
    // blocked.
    DisposableEffect(activeSurface) {
        onDispose { currentOnInteractionBlockedChanged.value(false) }
    }
    // An inactive host keeps its selection; only an active host on another surface drops it.
    LaunchedEffect(activeSurface, hostActive) {
        if (!hostActive) return@LaunchedEffect
        if (activeSurface != LifeScreenRouteSurface.LIFE_SCREEN) {
            photoActionPromptType.value = null
            pendingMediaAction.value = null
        }
    }
    // Runs the queued action only after the sheet has closed, so the picker or camera opens with
    // no sheet showing.
    LaunchedEffect(photoActionPromptType.value, pendingMediaAction.value, hostActive) {
        if (!hostActive || photoActionPromptType.value != null) return@LaunchedEffect
        val action = pendingMediaAction.value ?: return@LaunchedEffect
        // Cleared before the checks, so an action refused by read-only or blocked state is dropped
        // rather than run later.
        pendingMediaAction.value = null
        if (historicalReadOnly || state.lifeScreen.isInteractionBlocked || !state.lifeScreen.editable) return@LaunchedEffect
        when (action.kind) {
            LifeScreenMediaActionKind.PICK_IMAGE -> onPickLifeScreenImage(action.promptType)
            LifeScreenMediaActionKind.CAPTURE_IMAGE -> onCaptureLifeScreenImage(action.promptType)
        }
    }
    // Read-only mode drops any selection or queued action even while the host is inactive.
    LaunchedEffect(historicalReadOnly, hostActive) {
        if (historicalReadOnly) {
            photoActionPromptType.value = null
            pendingMediaAction.value = null
        }
    }

    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        LifeScreenMomentSurface(
            state = state.lifeScreen,
            renderMomentBackground = renderMomentBackground,
            remoteImageConfig = remoteImageConfig,
            relationshipBound = resolveLifeScreenPresentationRelationshipBound(
                presentationRelationshipBound = presentationRelationshipBound,
                stateRelationshipBound = state.relationshipBound,
            ),
            historicalReadOnly = historicalReadOnly,
            isActiveSurface = hostActive,
            onStartLifeScreenVoiceRecording = onStartLifeScreenVoiceRecording,
            onStopLifeScreenVoiceRecording = onStopLifeScreenVoiceRecording,
            onConfirmLifeScreenVoiceDraft = onConfirmLifeScreenVoiceDraft,
            onDiscardLifeScreenVoiceDraft = onDiscardLifeScreenVoiceDraft,
            onRequestPhotoAction = { promptType -> photoActionPromptType.value = promptType },
            onDeleteLifeScreenPhoto = onDeleteLifeScreenPhoto,
            onRetryLifeScreenPhotoUpload = onRetryLifeScreenPhotoUpload,
            onRetryFailedLifeScreenPhotoUploads = onRetryFailedLifeScreenPhotoUploads,
            onToggleVoicePlayback = onToggleVoicePlayback,
            playingVoiceKey = playingVoiceKey,
            currentAvatarUrl = currentAvatarUrl,
            counterpartyAvatarUrl = counterpartyAvatarUrl,
        )
    }

    if (!hostActive || historicalReadOnly || selectedPrompt == null) return
    // Pick and capture queue an action and close the sheet; the effect above then launches it.
    LifeScreenPhotoActionSheet(
        prompt = selectedPrompt,
        interactionEnabled = !state.lifeScreen.isInteractionBlocked,
        onDismiss = { photoActionPromptType.value = null },
        onPickFromLibrary = {
            pendingMediaAction.value = LifeScreenMediaAction(
                promptType = selectedPrompt.type,
                kind = LifeScreenMediaActionKind.PICK_IMAGE,
            )
            photoActionPromptType.value = null
        },
        onCapturePhoto = {
            pendingMediaAction.value = LifeScreenMediaAction(
                promptType = selectedPrompt.type,
                kind = LifeScreenMediaActionKind.CAPTURE_IMAGE,
            )
            photoActionPromptType.value = null
        },
        onDeletePhoto = selectedPrompt.self.photoId?.let { photoId ->
            {
                // The sheet closes before the delete callback runs.
                photoActionPromptType.value = null
                onDeleteLifeScreenPhoto(selectedPrompt.type, photoId)
            }
        },
    )
}
