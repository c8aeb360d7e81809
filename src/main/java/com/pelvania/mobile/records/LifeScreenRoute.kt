/*
 * Runs the life screen in three layers. The entry composable resolves a ViewModel and passes it to
 * the route content. The route content owns the media launchers, the audio controller, the staged
 * crop draft, server polling and reports of blocked interaction. It feeds a stateless route that
 * draws the moment surface and the photo sheet. Each photo pick or capture records an owner
 * snapshot when it is requested, and the result, error or crop confirmation is applied only while
 * an owner rebuilt from the latest state still matches it. Remote images go through a process-wide
 * bitmap cache, a mutex-guarded map of in-flight loads that waiters share, pooled OkHttp clients,
 * a download with a size cap and sampled decoding.
 */
package com.pelvania.mobile.records

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pelvania.mobile.app.ListenBondPrimaryButton
import com.pelvania.mobile.app.ListenBondSecondaryButton
import com.pelvania.mobile.app.ListenBondSpacing
import com.pelvania.mobile.app.ListenBondTextAction
import com.pelvania.mobile.app.LocalMobileSurfaceActive
import com.pelvania.mobile.app.MobileLifeScreenRouteProjection
import com.pelvania.mobile.app.rememberListenBondColors
import com.pelvania.mobile.auth.NativeAuthSessionStore
import com.pelvania.mobile.auth.buildTlsAuthorityOverride
import com.pelvania.mobile.media.MediaCaptureLauncher
import com.pelvania.mobile.media.MediaPickerLauncher
import com.pelvania.mobile.media.PermissionManager
import com.pelvania.mobile.media.normalizeRemoteMediaCacheIdentity
import com.pelvania.mobile.memory.BoundedImageBitmapCache
import com.pelvania.mobile.memory.ImageMemoryTrimMode
import com.pelvania.mobile.runtime.RuntimeConfigProvider
import com.pelvania.mobile.session.SessionMirrorStore
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.URL
import java.util.concurrent.CancellationException
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

/**
 * Foreground polling interval in milliseconds; 8,000 ms is 8 seconds.
 */
private const val LIFE_SCREEN_FOREGROUND_REFRESH_INTERVAL_MS = 8_000L

/**
 * Entry count for the remote image client pool, here 4.
 */
private const val LIFE_SCREEN_REMOTE_IMAGE_CLIENT_POOL_MAX_ENTRIES = 4

/**
 * Download chunk size: 16 × 1024 = 16,384 bytes.
 */
private const val LIFE_SCREEN_REMOTE_IMAGE_BUFFER_BYTES = 16 * 1024

/**
 * Largest remote image payload accepted: 12 × 1024 × 1024 = 12,582,912 bytes.
 */
private const val LIFE_SCREEN_MAX_REMOTE_IMAGE_BYTES = 12L * 1024 * 1024

/**
 * Byte budget for decoded bitmaps: 24 × 1024 × 1024 = 25,165,824 bytes.
 */
private const val LIFE_SCREEN_REMOTE_IMAGE_MEMORY_CACHE_MAX_BYTES = 24 * 1024 * 1024

/**
 * Process-wide cache of decoded bitmaps, keyed by lifeScreenRemoteImageCacheKey. Bitmaps outlive
 * recomposition and are shared by every screen that uses the same scope and URL identity.
 */
private val lifeScreenRemoteImageMemoryCache = BoundedImageBitmapCache(
    LIFE_SCREEN_REMOTE_IMAGE_MEMORY_CACHE_MAX_BYTES,
)

/**
 * Guards lifeScreenRemoteImageLoads and each entry's waiterCount. In this file every read or write
 * of them happens inside withLock.
 */
private val lifeScreenRemoteImageLoadMutex = Mutex()

/**
 * In-flight loads by cache key. An entry stays here from the first request until its load
 * completes, is cancelled, or loses its last waiter.
 */
private val lifeScreenRemoteImageLoads = LinkedHashMap<String, LifeScreenRemoteImageLoadEntry>()

/**
 * Loads run in this process-wide scope, not in the caller's scope, so one caller leaving does not
 * cancel a load that others still await. The SupervisorJob keeps one failed load from cancelling
 * the others.
 */
private val lifeScreenRemoteImageLoadScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

/**
 * Shared OkHttp clients, looked up by the client key built in downloadLifeScreenRemoteImageBytes.
 */
private val lifeScreenRemoteImageClients = LifeScreenRemoteImageClientPool()

/**
 * Delegates to the bitmap cache's trim with the given mode and returns the Long that trim reports.
 * In-flight loads are not touched.
 */
fun trimLifeScreenRemoteImageMemoryCache(mode: ImageMemoryTrimMode): Long =
    lifeScreenRemoteImageMemoryCache.trim(mode)

/**
 * An explicit presentation value wins, and null falls back to the state's flag. For example,
 * (null, true) gives true and (false, true) gives false.
 */
fun resolveLifeScreenPresentationRelationshipBound(
    presentationRelationshipBound: Boolean?,
    stateRelationshipBound: Boolean,
) = presentationRelationshipBound ?: stateRelationshipBound

@Composable
fun LifeScreenRoute(
    model: LifeScreenViewModel? = null,
    currentAccountId: String? = null,
    lifeScreenScopeKey: String? = null,
    currentAvatarUrl: String? = null,
    counterpartyAvatarUrl: String? = null,
    surfaceOverride: LifeScreenRouteSurface? = null,
    projection: MobileLifeScreenRouteProjection? = null,
    presentationRelationshipBound: Boolean? = null,
    historicalReadOnly: Boolean = false,
    renderMomentBackground: Boolean = true,
    onInteractionBlockedChanged: (Boolean) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Uses the explicit scope key, or else one derived from the account id, so different accounts
    // or scopes get separate ViewModels in the same store. When a model is passed in, viewModel()
    // is never called.
    val viewModelKey = lifeScreenScopeKey ?: lifeScreenViewModelKey(currentAccountId)
    val routeModel = model ?: viewModel(
        key = viewModelKey,
        factory = LifeScreenViewModel.factory(context),
    )
    // Runs after every successful composition, so the projection is re-attached to the current
    // model's state, including after the model changes.
    SideEffect { projection?.attach(routeModel.state) }
    LifeScreenRouteContent(
        model = routeModel,
        currentAvatarUrl = currentAvatarUrl,
        counterpartyAvatarUrl = counterpartyAvatarUrl,
        surfaceOverride = surfaceOverride,
        lifeScreenScopeKey = viewModelKey,
        presentationRelationshipBound = presentationRelationshipBound,
        historicalReadOnly = historicalReadOnly,
        renderMomentBackground = renderMomentBackground,
        onInteractionBlockedChanged = onInteractionBlockedChanged,
        modifier = modifier,
    )
}

internal fun releaseLifeScreenMediaOnDispose(
    manager: PermissionManager?,
    pickerLauncher: MediaPickerLauncher?,
    captureLauncher: MediaCaptureLauncher?,
) {
    // Any of these is null when the surface was inactive or no activity was available; null ones
    // are skipped.
    manager?.dispose()
    pickerLauncher?.dispose()
    captureLauncher?.dispose()
}

internal fun releaseLifeScreenAudioOnDispose(
    controller: LifeScreenAudioController,
    model: LifeScreenViewModel,
) {
    // Stops playback, clears the lifecycle-paused flag and then disables the recording controls on
    // the model.
    controller.stopPlayback()
    model.setVoicePlaybackPausedByLifecycle(false)
    model.disableVoiceRecordingControls()
}

internal fun interactionBlockedOnDispose(
    updatedOnInteractionBlockedChanged: State<(Boolean) -> Unit>,
) {
    // Reports unblocked through the latest callback, so the host does not keep a blocked flag from
    // content that has left composition.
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
    // Callbacks created earlier, such as result handlers and error reporting, read this to see the
    // current active flag rather than the one present when they were created.
    val updatedSurfaceActive = rememberUpdatedState(isActiveSurface)

    // The media helpers need a ComponentActivity. With any other context they stay null, and media
    // actions report an error instead.
    val activity = context as? ComponentActivity
    // Recreated whenever the activity, the active flag or the scope key changes. The
    // DisposableEffect below, keyed on the same values, disposes the instances it replaces.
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
    // Depends on the permission manager, so it is null whenever that is null and is recreated
    // together with it.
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
    // Lifecycle-aware collection, so state stops being collected while the lifecycle is below
    // STARTED.
    val routeState by model.state.collectAsStateWithLifecycle()
    // These holders let effects and callbacks that outlive this composition pass rebuild owners
    // from the latest state and mode.
    val updatedRouteState = rememberUpdatedState(routeState)
    val updatedHistoricalReadOnly = rememberUpdatedState(historicalReadOnly)
    // Remembered per scope key and context; playback errors are shown through the model.
    val audioController =
        rememberLifeScreenAudioController(
            lifeScreenScopeKey,
            context,
            model::showLifeScreenError,
        )
    // Kept as a MutableState so that result handlers and stageLifeScreenCropDraft can write it
    // from outside composition. It resets to null when the scope key changes.
    val pendingCropDraftState = remember(lifeScreenScopeKey) {
        mutableStateOf<PendingLifeScreenCropDraft?>(null)
    }
    var pendingCropDraft by pendingCropDraftState
    // Mirrors the inner route's blocked report, which covers its action sheet and any pending
    // media action.
    var localPhotoInteractionBlocked by remember(lifeScreenScopeKey) {
        mutableStateOf(false)
    }
    val updatedOnInteractionBlockedChanged = rememberUpdatedState(onInteractionBlockedChanged)
    // The first two flags are false here because the sheet and the pending action live in the
    // inner route and arrive through localPhotoInteractionBlocked.
    val routeInteractionBlocked =
        lifeScreenPhotoInteractionBlocked(
            actionPromptVisible = false,
            mediaActionPending = false,
            cropDraftPending = pendingCropDraft != null,
        ) || localPhotoInteractionBlocked || routeState.lifeScreen.isNavigationBlocked
    // The keys are the inputs of routeInteractionBlocked, so the host is told again whenever any
    // of them changes. An inactive surface always reports false.
    LaunchedEffect(
        isActiveSurface,
        routeState.lifeScreen.isNavigationBlocked,
        pendingCropDraft != null,
        localPhotoInteractionBlocked,
    ) {
        updatedOnInteractionBlockedChanged.value(isActiveSurface && routeInteractionBlocked)
    }
    // Fires when the scope key or the model changes, as well as when the content leaves
    // composition.
    DisposableEffect(lifeScreenScopeKey, model) {
        onDispose {
            interactionBlockedOnDispose(updatedOnInteractionBlockedChanged)
        }
    }

    // Reopens the life screen when the surface becomes active or when the override, model or scope
    // changes. Inactive surfaces skip the call.
    LaunchedEffect(surfaceOverride, isActiveSurface, model, lifeScreenScopeKey) {
        if (!isActiveSurface) return@LaunchedEffect
        model.openLifeScreen()
    }

    // The keys cover every input to the capture owner, with the prompt list folded into its hash
    // code. A staged crop draft is therefore checked again whenever the capsule, prompts,
    // editability, surface or mode changes.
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
        // The draft is dropped when the owner rebuilt from the latest state no longer matches the
        // one recorded at capture, for example after the capsule date has moved on.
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
        // When the inner route can no longer show its sheet, this clears its last blocked report
        // so that a stale true does not keep the host blocked.
        if (historicalReadOnly || !isActiveSurface) {
            localPhotoInteractionBlocked = false
        }
    }
    // Stops any voice playback when the capsule date changes; it also runs once on first
    // composition.
    LaunchedEffect(routeState.lifeScreen.capsuleDate) {
        audioController.stopPlayback()
    }
    // Leaving the active surface stops playback; becoming active again does not restart it.
    LaunchedEffect(isActiveSurface) {
        if (!isActiveSurface) {
            audioController.stopPlayback()
        }
    }
    // The effect restarts whenever a key changes, which cancels any running loop. For example, the
    // loop ends as soon as an own voice draft appears.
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
        if (!isActiveSurface) return@LaunchedEffect
        // Polling runs only for an editable capsule on the life screen surface, outside historical
        // read-only mode, with no own voice draft.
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
        // Each refresh is joined before the next delay, so refreshes from this loop never overlap
        // and the 8 s gap starts after each one finishes. The loop ends only when the effect is
        // cancelled.
        while (true) {
            model.refreshLifeScreenFromServer(syncMedia = true).join()
            delay(8_000L)
        }
    }
    // Disposes the previous launchers whenever any of them or the scope key changes, and disposes
    // all of them when the content leaves composition.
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
    // Stops audio and resets the voice controls when the scope or model changes or when the
    // content leaves composition.
    DisposableEffect(lifeScreenScopeKey, model) {
        onDispose { releaseLifeScreenAudioOnDispose(audioController, model) }
    }

    // Keyed on the scope key so the coroutine scope and the route content restart with it.
    key(lifeScreenScopeKey) {
        // Work launched from callbacks in this scope is cancelled when the scope key changes or
        // this block leaves composition.
        val coroutineScope = rememberCoroutineScope()
        LifeScreenRoute(
            state = routeState,
            remoteImageScopeKey = lifeScreenScopeKey,
            surfaceOverride = surfaceOverride,
            onPickLifeScreenImage = { promptType ->
                val owner = ownerForPrompt(
                    scopeKey = lifeScreenScopeKey,
                    routeState = updatedRouteState,
                    historicalReadOnly = updatedHistoricalReadOnly,
                    promptType = promptType,
                )
                val launcher = photoPickerLauncher
                if (launcher == null) {
                    // The owner is captured before launching, and the error is shown only while
                    // that owner is still current.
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
                    // The handler receives the owner recorded now together with live state
                    // holders, so it can compare the two when the result arrives later.
                    launcher.pickImage(
                        onResult = LifeScreenAlbumResultHandler(
                            promptType,
                            owner,
                            updatedSurfaceActive,
                            lifeScreenScopeKey,
                            updatedRouteState,
                            updatedHistoricalReadOnly,
                            pendingCropDraftState,
                            model,
                        ),
                    )
                }
            },
            onCaptureLifeScreenImage = { promptType ->
                val owner = ownerForPrompt(
                    scopeKey = lifeScreenScopeKey,
                    routeState = updatedRouteState,
                    historicalReadOnly = updatedHistoricalReadOnly,
                    promptType = promptType,
                )
                val launcher = photoLauncher
                if (launcher == null) {
                    // Same rule as on the picker path: the error is not shown once the owner is
                    // stale.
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
                        onResult = LifeScreenCameraResultHandler(
                            promptType,
                            owner,
                            updatedSurfaceActive,
                            lifeScreenScopeKey,
                            updatedRouteState,
                            updatedHistoricalReadOnly,
                            pendingCropDraftState,
                            model,
                        ),
                    )
                }
            },
            onDeleteLifeScreenPhoto = { promptType, photoTaskId ->
                model.deleteLifeScreenPhoto(promptType, photoTaskId)
            },
            onRetryLifeScreenPhotoUpload = { taskId ->
                model.retryLifeScreenPhotoUpload(taskId)
            },
            onRetryFailedLifeScreenPhotoUploads = {
                routeState.lifeScreen.retryableLocalPhotoTaskIds.forEach { taskId ->
                    model.retryLifeScreenPhotoUpload(taskId)
                }
            },
            onStartLifeScreenVoiceRecording = {
                if (permissionManager == null) {
                    // Returning false tells the caller that recording did not start.
                    model.showLifeScreenError("当前设备暂时无法开始录音。")
                    false
                } else if (!permissionManager.hasMicrophonePermission()) {
                    // Requests the permission and returns false. Recording is not started in this
                    // call while the request is outstanding.
                    permissionManager.ensureMicrophonePermission(
                        onResult = LifeScreenMicPermissionHandler(updatedSurfaceActive, model),
                    )
                    false
                } else {
                    // Playback is stopped before recording starts, so the two never run together
                    // from this path.
                    audioController.stopPlayback()
                    model.startLifeScreenVoiceRecording()
                    true
                }
            },
            onStopLifeScreenVoiceRecording = {
                coroutineScope.launch {
                    // Runs in the coroutine scope keyed on the scope key, so it is cancelled along
                    // with that scope.
                    stopLifeScreenVoiceRecordingAndJoin(model)
                }
            },
            onConfirmLifeScreenVoiceDraft = {
                audioController.stopPlayback()
                model.uploadLifeScreenVoicePostcard()
            },
            onDiscardLifeScreenVoiceDraft = {
                audioController.stopPlayback()
                model.discardLifeScreenVoiceDraft()
            },
            onToggleVoicePlayback = { key, userId, localPath ->
                audioController.toggle(key, userId, localPath)
            },
            playingVoiceKey = audioController.playingKey,
            currentAvatarUrl = currentAvatarUrl,
            counterpartyAvatarUrl = counterpartyAvatarUrl,
            presentationRelationshipBound = presentationRelationshipBound,
            historicalReadOnly = historicalReadOnly,
            renderMomentBackground = renderMomentBackground,
            onInteractionBlockedChanged = { blocked ->
                localPhotoInteractionBlocked = blocked
            },
            modifier = modifier,
        )

        // The crop overlay appears only on an active surface outside historical read-only mode.
        if (isActiveSurface && !historicalReadOnly) {
            val pendingDraft = pendingCropDraft
            if (pendingDraft != null) {
                val draft = pendingDraft.draft

                // Confirming is disabled while the life screen is loading. On confirm, the draft
                // is cleared before validation, so the overlay always closes; the upload happens
                // only if the owner still matches and is allowed to stage.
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
                            // The recorded owner's capsule date and snapshot id override the
                            // cropped draft's values, and a null on the owner keeps the draft's
                            // own value.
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

private fun readCropDraft(state: androidx.compose.runtime.MutableState<PendingLifeScreenCropDraft?>): PendingLifeScreenCropDraft? {
    return state.value
}

private fun writeCaptureFlag(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setCropDraft(state: androidx.compose.runtime.MutableState<PendingLifeScreenCropDraft?>, draft: PendingLifeScreenCropDraft?) {
    state.value = draft
}

private fun readCaptureFlag(state: androidx.compose.runtime.MutableState<Boolean>): Boolean {
    return state.value
}

/**
 * Rebuilds the owner for a prompt from the values held in the State objects at the time of the
 * call.
 */
private fun ownerForPrompt(
    scopeKey: String,
    routeState: androidx.compose.runtime.State<LifeScreenRouteState>,
    historicalReadOnly: androidx.compose.runtime.State<Boolean>,
    promptType: String,
): LifeScreenPhotoCaptureOwner {
    return currentLifeScreenPhotoCaptureOwner(
        scopeKey,
        routeState.value,
        historicalReadOnly.value,
        promptType,
    )
}

/**
 * Compares a recorded owner with one rebuilt for its prompt type. promptId is passed on as the
 * scope key, forceTestMode as the historical read-only flag, and photoCaptureActive as the
 * surface-active flag.
 */
private fun isCurrentPhotoCaptureOwner(
    photoCaptureActive: androidx.compose.runtime.State<Boolean>,
    promptId: String,
    state: androidx.compose.runtime.State<LifeScreenRouteState>,
    forceTestMode: androidx.compose.runtime.State<Boolean>,
    owner: LifeScreenPhotoCaptureOwner,
): Boolean {
    return lifeScreenPhotoCaptureOwnerMatches(
        owner,
        ownerForPrompt(promptId, state, forceTestMode, owner.promptType),
        photoCaptureActive.value,
    )
}

/**
 * Called when a picked or captured draft is ready. The draft is dropped silently unless its owner
 * is still current and lifeScreenPhotoCaptureOwnerCanStage allows staging.
 */
internal fun stageLifeScreenCropDraft(
    currentSurfaceActive: androidx.compose.runtime.State<Boolean>,
    currentLifeScreenScopeKey: String,
    currentRouteState: androidx.compose.runtime.State<LifeScreenRouteState>,
    currentHistoricalReadOnly: androidx.compose.runtime.State<Boolean>,
    pendingCropDraftState: androidx.compose.runtime.MutableState<PendingLifeScreenCropDraft?>,
    captureOwner: LifeScreenPhotoCaptureOwner,
    selectedDraft: LifeScreenPhotoDraft,
) {
    val owner = captureOwner
    val draft = selectedDraft
    if (
        isCurrentPhotoCaptureOwner(currentSurfaceActive, currentLifeScreenScopeKey, currentRouteState, currentHistoricalReadOnly, owner) &&
        lifeScreenPhotoCaptureOwnerCanStage(owner)
    ) {
        // The owner's capsule date and snapshot id take precedence over the draft's own values.
        setCropDraft(
            pendingCropDraftState,
            PendingLifeScreenCropDraft(
                owner,
                draft.copy(
                    productDate = owner.capsuleDate ?: draft.productDate,
                    promptSnapshotId = owner.promptSnapshotId ?: draft.promptSnapshotId,
                ),
            ),
        )
    }
}

/**
 * Drops the message once the owner is stale, so errors from an earlier capsule or scope are not
 * shown.
 */
internal fun reportLifeScreenMediaError(
    model: LifeScreenViewModel,
    surfaceActive: androidx.compose.runtime.State<Boolean>,
    scopeKey: String,
    routeState: androidx.compose.runtime.State<LifeScreenRouteState>,
    historicalReadOnly: androidx.compose.runtime.State<Boolean>,
    owner: LifeScreenPhotoCaptureOwner,
    message: String,
) {
    if (isCurrentPhotoCaptureOwner(surfaceActive, scopeKey, routeState, historicalReadOnly, owner)) {
        model.showLifeScreenError(message)
    }
}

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
    onToggleVoicePlayback: (id: String, audioUrl: String?, playbackKey: String?) -> Unit = { _, _, _ -> },
    playingVoiceKey: String? = null,
    currentAvatarUrl: String? = null,
    counterpartyAvatarUrl: String? = null,
    presentationRelationshipBound: Boolean? = null,
    historicalReadOnly: Boolean = false,
    renderMomentBackground: Boolean = true,
    onInteractionBlockedChanged: (Boolean) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // An inactive host reports unblocked, runs no pending action and shows no sheet.
    val hostActive = LocalMobileSurfaceActive.current
    val remoteImageConfig = rememberLifeScreenRemoteImageConfig(remoteImageScopeKey)
    // The override wins over the state's surface. When the surface changes, both the selected
    // prompt and the pending action are reset through their remember keys.
    val activeSurface = surfaceOverride ?: state.surface
    // The selected prompt type survives configuration change through rememberSaveable; the pending
    // action is held only in memory.
    val photoActionPromptType = rememberSaveable(activeSurface) { mutableStateOf<String?>(null) }
    val pendingMediaAction = remember(activeSurface) { mutableStateOf<LifeScreenMediaAction?>(null) }
    val currentOnInteractionBlockedChanged = rememberUpdatedState(onInteractionBlockedChanged)
    // Always false here, because crop drafts are tracked by the outer route content.
    val cropDraftPending = false
    val photoInteractionBlocked = lifeScreenPhotoInteractionBlocked(
        actionPromptVisible = photoActionPromptType.value != null,
        mediaActionPending = pendingMediaAction.value != null,
        cropDraftPending = cropDraftPending,
    )
    // Null when no prompt type is selected or when no prompt matches it.
    val selectedPrompt = state.lifeScreen.prompts.find { it.type == photoActionPromptType.value }
    LaunchedEffect(photoInteractionBlocked, hostActive) {
        currentOnInteractionBlockedChanged.value(hostActive && photoInteractionBlocked)
    }
    DisposableEffect(activeSurface) {
        onDispose { currentOnInteractionBlockedChanged.value(false) }
    }
    // Leaving the life screen surface clears both the selection and the pending action.
    LaunchedEffect(activeSurface, hostActive) {
        if (!hostActive) return@LaunchedEffect
        if (activeSurface != LifeScreenRouteSurface.LIFE_SCREEN) {
            photoActionPromptType.value = null
            pendingMediaAction.value = null
        }
    }
    // A pending action runs only after the sheet's prompt type is cleared, so the sheet is gone
    // before the picker or camera opens. The action is cleared before the checks, so each one runs
    // at most once, and a blocked, read-only or non-editable state discards it.
    LaunchedEffect(photoActionPromptType.value, pendingMediaAction.value, hostActive) {
        if (!hostActive || photoActionPromptType.value != null) return@LaunchedEffect
        val action = pendingMediaAction.value ?: return@LaunchedEffect
        pendingMediaAction.value = null
        if (historicalReadOnly || state.lifeScreen.isInteractionBlocked || !state.lifeScreen.editable) return@LaunchedEffect
        when (action.kind) {
            LifeScreenMediaActionKind.PICK_IMAGE -> onPickLifeScreenImage(action.promptType)
            LifeScreenMediaActionKind.CAPTURE_IMAGE -> onCaptureLifeScreenImage(action.promptType)
        }
    }
    // Switching into read-only mode drops any selection or pending action. This runs even while
    // the host is inactive.
    LaunchedEffect(historicalReadOnly, hostActive) {
        if (historicalReadOnly) {
            photoActionPromptType.value = null
            pendingMediaAction.value = null
        }
    }

    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // onManagePhoto opens the sheet by selecting a prompt type. The relationship flag passed
        // down uses the presentation override when one is given.
        LifeScreenMomentSurface(
            state = state.lifeScreen,
            renderBackground = renderMomentBackground,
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
            onManagePhoto = { promptType -> photoActionPromptType.value = promptType },
            onDeletePhoto = onDeleteLifeScreenPhoto,
            onRetryPhotoUpload = onRetryLifeScreenPhotoUpload,
            onRetryFailedPhotoUploads = onRetryFailedLifeScreenPhotoUploads,
            onToggleVoicePlayback = onToggleVoicePlayback,
            playingVoiceKey = playingVoiceKey,
            currentAvatarUrl = currentAvatarUrl,
            counterpartyAvatarUrl = counterpartyAvatarUrl,
        )
    }

    // Early return: the sheet is left out when the host is inactive, read-only or has no matching
    // prompt.
    if (!hostActive || historicalReadOnly || selectedPrompt == null) return
    LifeScreenPhotoActionSheet(
        state = selectedPrompt,
        enabled = !state.lifeScreen.isInteractionBlocked,
        onDismiss = { photoActionPromptType.value = null },
        onPickImage = {
            pendingMediaAction.value = LifeScreenMediaAction(
                promptType = selectedPrompt.type,
                kind = LifeScreenMediaActionKind.PICK_IMAGE,
            )
            photoActionPromptType.value = null
        },
        onCaptureImage = {
            pendingMediaAction.value = LifeScreenMediaAction(
                promptType = selectedPrompt.type,
                kind = LifeScreenMediaActionKind.CAPTURE_IMAGE,
            )
            photoActionPromptType.value = null
        },
        onDeleteImage = selectedPrompt.self.photoId?.let { photoId ->
            {
                // The sheet closes before the delete is requested.
                photoActionPromptType.value = null
                onDeleteLifeScreenPhoto(selectedPrompt.type, photoId)
            }
        },
    )
}

private fun MutableState<String>.readStringState(): String = value

private fun MutableState<LifeScreenMediaAction>.readMediaActionState(): LifeScreenMediaAction = value

// Photo sheet for a prompt: offers deletion once an image is uploaded, otherwise picking or capturing one.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun LifeScreenPhotoActionSheet(
    state: LifeScreenPromptUiState,
    enabled: Boolean,
    onDismiss: () -> Unit,
    onPickImage: () -> Unit,
    onCaptureImage: () -> Unit,
    onDeleteImage: (() -> Unit)?,
) {
    val colors = rememberListenBondColors()

    // Dismissing the sheet and pressing the close action both call onDismiss, which clears the
    // selected prompt type in the route.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = colors.backgroundTop,
        contentColor = colors.textPrimary,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = ListenBondSpacing.pageHorizontal, vertical = ListenBondSpacing.md),
            verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.xl),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.xs),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = state.shortLabel,
                        color = MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.Medium,
                        style = MaterialTheme.typography.labelSmall,
                    )
                    Text(
                        text = state.question,
                        color = colors.textPrimary,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.titleMedium,
                    )
                }
                ListenBondTextAction(
                    onClick = onDismiss,
                    content = { Text(ListenBondStrings.close) },
                )
            }
            // An uploaded prompt shows only a delete button, and only when a photo id exists.
            // Otherwise the sheet offers pick and capture.
            if (state.self.uploaded) {
                onDeleteImage?.let { onClick ->
                    ListenBondSecondaryButton(
                        onClick = onClick,
                        enabled = enabled,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text(ListenBondStrings.deleteImage, color = colors.textPrimary)
                    }
                }
            } else {
                ListenBondPrimaryButton(
                    onClick = onPickImage,
                    enabled = enabled,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(ListenBondStrings.uploadImage)
                }
                ListenBondSecondaryButton(
                    onClick = onCaptureImage,
                    enabled = enabled,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(ListenBondStrings.takePhoto)
                }
            }
        }
    }
}

/**
 * Works in two stages. A successful payload is mapped into a draft tagged with the source override
 * and the prompt type, then passed to onReady; failures of the incoming result are handled in the
 * second block.
 */
internal fun handleLifeScreenImageResult(
  result: Result<JSONObject>,
  promptType: String,
  source: String,
  onReady: (LifeScreenPhotoDraft) -> Unit,
  onError: (String) -> Unit,
) {
  result.mapCatching { payload ->
    LifeScreenPhotoDraft.fromPickerPayload(
      payload = payload,
      sourceOverride = source,
    ).copy(promptType = promptType)
  }.onSuccess(onReady)
    .onFailure { error ->
      if (result.isFailure) return@onFailure
      // Reached only when mapping the payload failed, because the guard above skips incoming
      // failures. Reports the trimmed message, or a fixed default when that message is blank.
      onError(error.message?.trim().orEmpty().ifEmpty { "\u6682\u65f6\u6ca1\u80fd\u51c6\u5907\u597d\u8fd9\u5f20\u7167\u7247\u3002" })
    }

  // Failures whose message contains "cancel" in any case, such as "User Cancelled", are ignored.
  // Any other failure reports its trimmed message or the same default.
  result.exceptionOrNull()?.let { error ->
    val message = error.message?.trim().orEmpty()
    if (message.contains("cancel", ignoreCase = true)) return
    onError(message.ifEmpty { "\u6682\u65f6\u6ca1\u80fd\u51c6\u5907\u597d\u8fd9\u5f20\u7167\u7247\u3002" })
  }
}

internal suspend fun decodeImageBitmap(bytes: ByteArray): ImageBitmap? {
  // Decoding is CPU-bound, so it runs on the Default dispatcher rather than the caller's.
  return withContext(Dispatchers.Default) {
    decodeSampledImageBitmap(bytes)
  }
}

@Composable
internal fun rememberLifeScreenRemoteImageConfig(scopeKey: String? = null): LifeScreenRemoteImageConfig {
  val context = LocalContext.current
  // Built once per context and scope key. Each value is read at that moment, so a token or host
  // that changes later is not seen until a key changes.
  return remember(context, scopeKey) {
    val appContext = context.applicationContext
    // Each part is read under its own runCatching, so a failure leaves only that field null.
    val authorityHost = runCatching {
      com.pelvania.mobile.pelvaniaRuntimeConfigProvider()
        .read()
        .apiAuthorityHost
    }.getOrNull()
    // The CA bytes come from app assets; a missing asset gives null.
    val certificateBytes = runCatching {
      appContext.assets.open("pelvania_caddy_root_ca.pem").use { stream ->
        stream.readBytes()
      }
    }.getOrNull()
    // The token is trimmed; a blank or missing token gives null, and any other gets the "Bearer "
    // prefix.
    val authorization = runCatching {
      NativeAuthSessionStore(SessionMirrorStore.fromContext(appContext))
        .read()
        ?.accessToken
        ?.trim()
        ?.takeIf { token -> token.isNotEmpty() }
        ?.let { token -> "Bearer $token" }
    }.getOrNull()
    // Blank scope keys become null, which the cache key then maps to "unscoped".
    LifeScreenRemoteImageConfig(
      authorityHost = authorityHost,
      debugCaPem = certificateBytes,
      authorizationHeader = authorization,
      scopeKey = scopeKey?.trim()?.takeIf { value -> value.isNotEmpty() },
    )
  }
}

// The scope and the URL are joined with a NUL character so they cannot run into each other.
internal fun lifeScreenRemoteImageCacheKey(
  url: String,
  scopeKey: String?,
): String {
  // For example, scope " a " and url " p/1.jpg" give "a", NUL, "p/1.jpg". A null or blank scope
  // gives "unscoped", NUL, "p/1.jpg".
  val cleanScope = scopeKey?.trim()?.takeIf { value -> value.isNotEmpty() } ?: "unscoped"
  return "$cleanScope\u0000${url.trim()}"
}

// Concurrent requests for the same cache key share a single loader job and wait on its deferred.
internal suspend fun loadRemoteImageBitmap(
  url: String,
  config: LifeScreenRemoteImageConfig,
): ImageBitmap? {
  // A blank URL returns null without touching the cache.
  val normalizedUrl = url.trim().takeIf { it.isNotEmpty() } ?: return null
  // When the normalized identity is non-null it replaces the URL in the key, so URLs with the same
  // identity share one cache entry. The download still uses the full URL.
  val content = normalizeRemoteMediaCacheIdentity(normalizedUrl)
  val cacheKey = lifeScreenRemoteImageCacheKey(
    url = content ?: normalizedUrl,
    scopeKey = config.scopeKey,
  )
  // Fast path that reads the cache without taking the mutex.
  lifeScreenRemoteImageMemoryCache.get(cacheKey)?.let { cachedBitmap ->
    return cachedBitmap
  }

  val loadRequest = lifeScreenRemoteImageLoadMutex.withLock {
    // Checked again under the lock, because a load may have finished between the fast path and
    // acquiring the lock.
    lifeScreenRemoteImageMemoryCache.get(cacheKey)?.let { cachedBitmap ->
      return@withLock LifeScreenRemoteImageLoadRequest(cached = cachedBitmap)
    }
    // Joining an existing load only raises its waiter count; no second download starts.
    lifeScreenRemoteImageLoads[cacheKey]?.let { existing ->
      existing.waiterCount += 1
      return@withLock LifeScreenRemoteImageLoadRequest(entry = existing)
    }
    val created = LifeScreenRemoteImageLoadEntry(
      deferred = CompletableDeferred(),
      waiterCount = 1,
    )
    // The entry is registered before the loader starts, so any later request for this key joins
    // it. The loader takes the same mutex only when it finishes, so launching while holding the
    // lock just makes the loader wait for it.
    lifeScreenRemoteImageLoads[cacheKey] = created
    created.loaderJob = lifeScreenRemoteImageLoadScope.launch {
      loadRemoteImageBitmapIntoEntry(
        cacheKey = cacheKey,
        normalizedUrl = normalizedUrl,
        config = config,
        entry = created,
      )
    }
    LifeScreenRemoteImageLoadRequest(entry = created)
  }
  loadRequest.cached?.let { cachedBitmap ->
    return cachedBitmap
  }

  val entry = loadRequest.entry ?: return null
  // The finally block releases this waiter whether the await succeeds, fails or is cancelled. When
  // this was the last waiter of an unfinished load, that release cancels the load.
  try {
    return entry.deferred.await()
  } finally {
    releaseRemoteImageWaiter(cacheKey = cacheKey, entry = entry)
  }
}

// Fetches and decodes an image into a shared entry; releasing the last waiter cancels an unfinished load.
internal suspend fun loadRemoteImageBitmapIntoEntry(
    cacheKey: String,
    normalizedUrl: String,
    config: LifeScreenRemoteImageConfig,
    entry: LifeScreenRemoteImageLoadEntry
) {
    // Null stands for any failed download or decode, and waiters then receive null.
    var loadedImage: ImageBitmap? = null
    try {
        loadedImage = withContext(Dispatchers.IO) {
            downloadLifeScreenRemoteImageBytes(normalizedUrl, config)
                ?.let { bytes -> decodeSampledImageBitmap(bytes) }
        }
    } catch (error: CancellationException) {
        // NonCancellable lets the cleanup run to the end even though this coroutine is already
        // cancelled.
        withContext(NonCancellable) {
            lifeScreenRemoteImageLoadMutex.withLock {
                // Identity check: releaseRemoteImageWaiter may already have removed this entry, or
                // a newer load may hold the same key. That newer entry must not be removed or
                // cancelled here.
                if (lifeScreenRemoteImageLoads[cacheKey] === entry) {
                    lifeScreenRemoteImageLoads.remove(cacheKey)
                    entry.deferred.cancel(error)
                }
            }
        }
        return
    } catch (error: Exception) {
        // Other errors count as a missing image and are not passed on to the waiters.
        loadedImage = null
    }

    // Success and failure both end here. The entry is removed, only a decoded image is cached, and
    // waiters receive the image or null. If the key no longer maps to this entry, nothing is
    // cached or completed.
    withContext(NonCancellable) {
        lifeScreenRemoteImageLoadMutex.withLock {
            if (lifeScreenRemoteImageLoads[cacheKey] === entry) {
                lifeScreenRemoteImageLoads.remove(cacheKey)
                loadedImage?.let { lifeScreenRemoteImageMemoryCache.put(cacheKey, it) }
                @Suppress("UNCHECKED_CAST")
                (entry.deferred as CompletableDeferred<ImageBitmap?>).complete(loadedImage)
            }
        }
    }
}

/**
 * Each call to loadRemoteImageBitmap that gets an entry calls this exactly once, from its finally
 * block.
 */
internal suspend fun releaseRemoteImageWaiter(cacheKey: String, entry: LifeScreenRemoteImageLoadEntry) {
    lifeScreenRemoteImageLoadMutex.withLock {
        // Floored at zero, so an extra release cannot make the count negative.
        entry.waiterCount = (entry.waiterCount - 1).coerceAtLeast(0)
        // For example, two waiters share a load. When the first cancels (2→1), the load goes on.
        // When the second cancels (1→0) before completion, the map entry, the loader job and the
        // deferred are all cancelled or dropped. A completed entry is only decremented.
        if (entry.waiterCount == 0 && !entry.deferred.isCompleted) {
            if (lifeScreenRemoteImageLoads[cacheKey] === entry) {
                lifeScreenRemoteImageLoads.remove(cacheKey)
            }
            entry.loaderJob?.cancel()
            entry.deferred.cancel(CancellationException("No active Life Screen image consumers."))
        }
    }
}

internal suspend fun downloadLifeScreenRemoteImageBytes(
    rawUrl: String,
    config: LifeScreenRemoteImageConfig
): ByteArray? = withContext(Dispatchers.IO) {
    // A malformed URL gives null.
    val url = runCatching { URL(rawUrl) }.getOrNull() ?: return@withContext null
    val override = buildTlsAuthorityOverride(url, config.authorityHost)
    // Clients are shared per target, TLS override and trusted debug CA.
    val clientKey = buildString {
        // The parts are joined with '|'. A null override appears as "null" and a missing CA as 0,
        // and different CA bytes give different hash codes, so they get different clients.
        append(url.protocol).append('|')
        append(url.authority).append('|')
        append(override).append('|')
        append(config.authorityHost.orEmpty()).append('|')
        append(config.debugCaPem?.contentHashCode() ?: 0)
    }
    // A new client is created only when this key has no pooled client.
    val client = lifeScreenRemoteImageClients.getOrCreate(clientKey) {
        createLifeScreenRemoteImageClient(
            url = url,
            override = override,
            config = config,
            hostHeaderValue = override?.hostHeaderValue
        )
    }
    val request = Request.Builder()
        .url(url)
        .apply {
            val apiHost = config.authorityHost?.trim()?.takeIf { it.isNotEmpty() }
            // Without a configured API host every URL counts as the API's, as before.
            val sameApiHost = override != null || apiHost == null ||
                url.host.equals(apiHost, ignoreCase = true) || url.authority.equals(apiHost, ignoreCase = true)
            // With a configured API host, a URL on a different host with no override is fetched
            // without the Authorization header.
            if (sameApiHost) config.authorizationHeader?.let { header("Authorization", it) }
        }
        .get()
        .build()
    try {
        // use closes the response, which releases the connection on every return path.
        executeLifeScreenRemoteImageCall(client, request).use { response ->
            val body = response.body ?: return@use null
            // A declared length above 12,582,912 bytes (12 MiB) is refused before reading. An
            // unknown length is -1 and passes, which leaves the limit to the read loop.
            if (!response.isSuccessful || body.contentLength() > 12_582_912L) return@use null
            body.byteStream().use { input ->
                val output = ByteArrayOutputStream()
                // Reads in 16,384-byte chunks.
                val buffer = ByteArray(16_384)
                var total = 0L
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    total += read
                    // For example, an unbounded stream read in full 16 KiB chunks reaches exactly
                    // 12 MiB after 768 chunks; the 769th pushes the total over and the download
                    // returns null.
                    if (total > 12_582_912L) return@use null
                    output.write(buffer, 0, read)
                }
                output.toByteArray()
            }
        }
    } catch (cause: CancellationException) {
        // Cancellation is rethrown so the coroutine still stops; every other failure yields null.
        throw cause
    } catch (_: Exception) {
        null
    }
}

/**
 * Bridges OkHttp's asynchronous enqueue into a suspending call that returns the response.
 */
private suspend fun executeLifeScreenRemoteImageCall(client: OkHttpClient, request: Request): Response =
    suspendCancellableCoroutine { continuation ->
        val call = client.newCall(request)
        // Cancelling the coroutine also cancels the HTTP call.
        continuation.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, error: IOException) {
                // Resumes only while the continuation is active; after cancellation the error is
                // ignored.
                if (continuation.isActive) continuation.resumeWithException(error)
            }

            override fun onResponse(call: Call, response: Response) {
                if (continuation.isActive) {
                    continuation.resumeWith(Result.success(response))
                } else {
                    // A response that arrives after cancellation is closed here, since nothing
                    // will read it.
                    response.close()
                }
            }
        })
    }

/**
 * By default each side is capped at about 1,600 px.
 */
internal fun decodeSampledImageBitmap(bytes: ByteArray, maxDimensionPx: Int = 1600): ImageBitmap? {
    return try {
        // The first pass reads only the dimensions and allocates no pixels.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        // Data that cannot be decoded leaves the width or height at zero or below, which returns
        // null.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        val options = BitmapFactory.Options().apply {
            inSampleSize = sampledBitmapScale(bounds.outWidth, bounds.outHeight, maxDimensionPx)
            // RGB_565 uses 2 bytes per pixel and drops alpha, so a 1000×750 bitmap needs 1,500,000
            // bytes.
            inPreferredConfig = Bitmap.Config.RGB_565
        }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)?.asImageBitmap()
    } catch (_: OutOfMemoryError) {
        null
    } catch (_: Exception) {
        null
    }
}

/**
 * Halves both sides until neither exceeds the limit and returns the matching power of two. For
 * example, 4000×3000 with a limit of 1600 becomes 2000×1500 at scale 2, then 1000×750 at scale 4,
 * so it returns 4. An image already within the limit returns 1.
 */
private fun sampledBitmapScale(width: Int, height: Int, maxDimensionPx: Int): Int {
    var scale = 1
    var widthScale = width
    var heightScale = height
    while (widthScale > maxDimensionPx || heightScale > maxDimensionPx) {
        scale *= 2
        widthScale /= 2
        heightScale /= 2
    }
    return scale.coerceAtLeast(1)
}

@Composable
private fun rememberLifeScreenAudioController(
    key: Any? = null,
    context: Context,
    onPlaybackError: (String) -> Unit
): LifeScreenAudioController {
    // The error callback is read through updated state, so a new lambda on each recomposition does
    // not recreate the controller.
    val latestOnPlaybackError = rememberUpdatedState(onPlaybackError)
    return remember(key, context) {
        LifeScreenAudioController(context) { message ->
            latestOnPlaybackError.value(message)
        }
    }
}

/**
 * Applies the same token rules as the remote image config, but reads the session again on each
 * call; any failure yields null.
 */
internal fun lifeScreenAuthorizationHeader(context: Context): String? {
    return runCatching {
        val sessionSnapshot = NativeAuthSessionStore(
            SessionMirrorStore.fromContext(context.applicationContext)
        ).read()
        sessionSnapshot?.accessToken
            ?.trim()
            ?.takeIf { token -> token.isNotEmpty() }
            ?.let { token -> "Bearer $token" }
    }.getOrNull()
}

/**
 * True when any of the three sources blocks photo interaction.
 */
fun lifeScreenPhotoInteractionBlocked(
    actionPromptVisible: Boolean,
    mediaActionPending: Boolean,
    cropDraftPending: Boolean
): Boolean {
    return actionPromptVisible || mediaActionPending || cropDraftPending
}
