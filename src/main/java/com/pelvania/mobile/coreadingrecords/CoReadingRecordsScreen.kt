/*
 * Hosts the co-reading records screen as a Compose route: it gets a view model keyed by account,
 * collects its state while the surface is active and started, and renders it through
 * CoReadingModernContent. A playback controller is bound while the surface is active and polled
 * every 250 ms, and its snapshot is mirrored into the view model and a local error message. Which
 * detail is open is decided either by the shell, when onDetailRouteRequested is given, or by the
 * view model, and effects keep the two in step. An initial record id is loaded once per distinct
 * value and reported back through onInitialRecordConsumed.
 */
package com.pelvania.mobile.coreadingrecords

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.pelvania.mobile.app.LocalMobileSurfaceActive
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private const val CO_READING_SKIP_MS = 15_000L

@Composable
fun CoReadingRecordsRoute(
    accountId: String?,
    initialRecordId: String? = null,
    detailRouteId: String? = null,
    onDetailRouteRequested: ((String?) -> Boolean)? = null,
    onInitialRecordConsumed: (String) -> Unit = CoReadingRecordsRouteCallback1,
    onLoadDebugSample: (() -> Unit)? = null,
    onChromeVisibilityChanged: (Boolean) -> Unit = CoReadingRecordsRouteCallback2,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val isActiveSurface = LocalMobileSurfaceActive.current
    // Blank or whitespace-only ids become null, so "  " is treated the same as no account.
    val playbackAccountId = accountId?.trim()?.takeIf { it.isNotEmpty() }
    // Keys both the view model and the remembered route flags below, so switching accounts gives a
    // fresh instance and resets the consumed id and load flag.
    val accountKey = playbackAccountId ?: "signed-out"
    val viewModel = androidx.lifecycle.viewmodel.compose.viewModel<CoReadingRecordsViewModel>(
        key = "co-reading-records:$accountKey",
        factory = CoReadingRecordsViewModel.factory(context),
    )
    val lifecycleOwner = androidx.lifecycle.compose.LocalLifecycleOwner.current
    // Seeded with the current value so the first frame renders without waiting for collection,
    // which later writes into this same holder.
    val uiStateState = remember(viewModel) { mutableStateOf(viewModel.state.value) }
    var uiState by uiStateState
    // Collection runs only on the active surface; repeatOnLifecycle cancels it below STARTED and
    // restarts it on return.
    LaunchedEffect(viewModel, isActiveSurface, lifecycleOwner) {
        if (!isActiveSurface) return@LaunchedEffect
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            collectCoReadingRecordsState(viewModel, uiStateState)
        }
    }
    val playbackController = rememberCoReadingPlaybackController()
    // A new list state per tab, so each tab switch starts at the top instead of keeping the
    // previous tab's scroll.
    val contentListState = remember(uiState.selectedTab) { LazyListState() }
    val coroutineScope = rememberCoroutineScope()
    val playbackErrorMessageState = remember { mutableStateOf<String?>(null) }
    var playbackErrorMessage by playbackErrorMessageState
    // Updated-state holders let the long-running effects below read the latest values without
    // being restarted.
    val latestUiState = rememberUpdatedState(uiState)
    val latestChromeVisibilityChanged = rememberUpdatedState(onChromeVisibilityChanged)
    val latestInitialRecordConsumed = rememberUpdatedState(onInitialRecordConsumed)
    // When a detail route callback is supplied, the shell owns which record detail is shown.
    val routeBacked = onDetailRouteRequested != null
    // In route-backed mode the shell's route id wins, even before the view model has caught up.
    val routedSelectedRecordId = if (routeBacked) detailRouteId else uiState.selectedRecordId
    val routedDetailVisible = routedSelectedRecordId != null
    val requestedInitialRecordId = initialRecordId?.trim()?.takeIf { it.isNotEmpty() }
    var consumedInitialRecordId by remember(accountKey) { mutableStateOf<String?>(null) }
    var didLoadRoute by remember(accountKey) { mutableStateOf(false) }
    // Becomes null once this id has been consumed, so the load effect does not reload it on
    // recomposition.
    val routedInitialRecordId = requestedInitialRecordId
        ?.takeIf { it != consumedInitialRecordId }

    // In route-backed mode this only asks the shell to clear the route; the effect keyed on
    // detailRouteId then closes the view model's detail.
    fun closeRoutedDetail() {
        if (routeBacked) {
            onDetailRouteRequested?.invoke(null)
        } else {
            viewModel.closeDetail()
        }
        playbackErrorMessage = null
    }

    // Chrome is hidden while a detail is visible, and reported only from the active surface.
    LaunchedEffect(isActiveSurface, routedDetailVisible) {
        if (isActiveSurface) {
            latestChromeVisibilityChanged.value(!routedDetailVisible)
        }
    }

    // Pulls the view model toward the shell's route: opens the routed record if it differs, or
    // closes the detail when the route is cleared.
    LaunchedEffect(detailRouteId, isActiveSurface, routeBacked) {
        if (!routeBacked || !isActiveSurface) return@LaunchedEffect
        when {
            detailRouteId != null && uiState.selectedRecordId != detailRouteId -> {
                viewModel.openDetail(detailRouteId)
            }
            detailRouteId == null && uiState.selectedRecordId != null -> {
                viewModel.closeDetail()
            }
        }
    }

    // Clearing the consumed id when the request goes away lets the same id be requested again
    // later.
    LaunchedEffect(requestedInitialRecordId) {
        if (requestedInitialRecordId == null) {
            consumedInitialRecordId = null
        }
    }

    // Rebinding follows changes of controller, view model or active flag; the dispose handler is
    // given the active flag seen at setup.
    DisposableEffect(playbackController, viewModel, isActiveSurface) {
        if (isActiveSurface) {
            playbackController.bind()
        }
        CoReadingRecordsRouteOnDispose(isActiveSurface, playbackController)
    }

    LaunchedEffect(viewModel, accountKey, routedInitialRecordId, isActiveSurface) {
        if (!isActiveSurface) return@LaunchedEffect
        // After the first load, this effect only reloads when a new, not yet consumed initial id
        // appears.
        if (didLoadRoute && routedInitialRecordId == null) return@LaunchedEffect
        // join waits for the load to finish before marking it done; if the surface goes inactive
        // first, the effect is cancelled, didLoadRoute stays false and the next activation loads
        // again.
        viewModel.load(routedInitialRecordId).join()
        didLoadRoute = true
        // Example: initialRecordId "r1" loads "r1", sets consumed to "r1" and notifies the caller;
        // routedInitialRecordId becomes null, so the restarted effect returns early.
        routedInitialRecordId?.let {
            consumedInitialRecordId = it
            latestInitialRecordConsumed.value(it)
        }
    }

    // Poll the playback controller and mirror its snapshot into the view model.
    LaunchedEffect(playbackController, viewModel, isActiveSurface) {
        if (!isActiveSurface) return@LaunchedEffect
        var lastControllerError: String? = null
        while (true) {
            val playbackSnapshot = playbackController.refreshSnapshot()
            // A controller error counts only when the snapshot belongs to this account.
            val controllerError = playbackSnapshot.errorMessage
                ?.takeIf { coReadingPlaybackAccountMatches(playbackSnapshot, playbackAccountId) }
            // The message is written only when the controller error changes, so a locally set
            // message, such as the unavailable-record one, survives later ticks.
            if (controllerError != lastControllerError) {
                playbackErrorMessage = controllerError
                lastControllerError = controllerError
            }
            syncCoReadingPlaybackSnapshot(
                snapshot = playbackSnapshot,
                accountId = playbackAccountId,
                state = latestUiState.value,
                viewModel = viewModel,
            )
            // The loop ends only when the effect is cancelled, by deactivation or a key change.
            delay(250)
        }
    }

    // Shows the routed selection immediately instead of waiting for the view model to follow.
    val displayedUiState = if (routeBacked) {
        uiState.copy(selectedRecordId = routedSelectedRecordId)
    } else {
        uiState
    }

    CoReadingRecordsContent(
        state = displayedUiState,
        viewerAccountId = accountId,
        playbackErrorMessage = playbackErrorMessage,
        onSelectTab = {
            playbackController.stop(playbackAccountId)
            viewModel.stopPlayback()
            viewModel.selectTab(it)
            playbackErrorMessage = null
        },
        onOpenDetail = {
            if (shouldStopCoReadingPlaybackForOpeningDetail(uiState.playingRecordId, it)) {
                // Stops the playing record only when the helper decides that opening this detail
                // must stop it.
                playbackController.stop(playbackAccountId, uiState.playingRecordId)
                viewModel.stopPlayback()
            }
            if (routeBacked) {
                onDetailRouteRequested?.invoke(it)
            } else {
                viewModel.openDetail(it)
            }
        },
        onCloseDetail = { closeRoutedDetail() },
        onTogglePlayback = { record ->
            val stateBeforeClick = viewModel.state.value
            val recordPlaybackStatus = stateBeforeClick.playbackStatus
                .takeIf { stateBeforeClick.playingRecordId == record.id }
                ?: CoReadingRecordPlaybackStatus.IDLE
            if (recordPlaybackStatus == CoReadingRecordPlaybackStatus.PLAYING) {
                // Pausing then syncs at once from a fresh snapshot against the pre-click state
                // rather than waiting for the next poll.
                playbackController.pause(playbackAccountId, record.id)
                viewModel.pausePlayback(record.id)
                syncCoReadingPlaybackSnapshot(
                    snapshot = playbackController.refreshSnapshot(),
                    accountId = playbackAccountId,
                    state = stateBeforeClick,
                    viewModel = viewModel,
                )
            } else if (
                recordPlaybackStatus == CoReadingRecordPlaybackStatus.PREPARING ||
                recordPlaybackStatus == CoReadingRecordPlaybackStatus.HYDRATING_DETAIL
            ) {
                // Clicks while the record is preparing or hydrating its detail are ignored, so
                // playback is not started twice.
                return@CoReadingRecordsContent
            } else if (!record.canOpen) {
                // Set locally, so the polling loop does not clear it unless the controller error
                // changes.
                playbackErrorMessage = "该共读作品已不可用。"
            } else {
                // Starting a different record first stops the one that was playing.
                if (stateBeforeClick.playingRecordId != null && stateBeforeClick.playingRecordId != record.id) {
                    playbackController.stop(playbackAccountId, stateBeforeClick.playingRecordId)
                    viewModel.stopPlayback()
                }
                playbackErrorMessage = null
                // Playback runs in the composition's scope and gets the error state holder, so it
                // can report failures after this click handler returns.
                coroutineScope.launch {
                    playCoReadingRecord(
                        viewModel = viewModel,
                        record = record,
                        playbackAccountId = playbackAccountId,
                        playbackController = playbackController,
                        playbackErrorMessage = playbackErrorMessageState,
                    )
                }
            }
        },
        onSeekDetail = { record, positionMs ->
            viewModel.seekTo(positionMs)
            playbackController.seekTo(playbackAccountId, record.id, positionMs)
        },
        onDeleteAction = { record, _ ->
            if (uiState.playingRecordId == record.id) {
                // Deleting the playing record stops its playback before the delete is requested.
                playbackController.stop(playbackAccountId, record.id)
                viewModel.stopPlayback(record.id)
            }
            viewModel.deleteRecord(record.id)
        },
        onLoadDebugSample = onLoadDebugSample?.let { loadDebugSample ->
            {
            loadDebugSample()
            // Reloads the list so the debug sample shows up.
            viewModel.load()
            }
        },
        listState = contentListState,
        onRefresh = {
            coroutineScope.launch { scrollCoReadingRecordsToTop(contentListState) }
            viewModel.refresh()
        },
        onLoadMore = { viewModel.loadNextPage() },
        onRetry = { viewModel.retry() },
        modifier = modifier,
    )
}

@Composable
private fun CoReadingRecordsContent(
    state: CoReadingRecordsUiState,
    viewerAccountId: String?,
    playbackErrorMessage: String?,
    onSelectTab: (CoReadingRecordsTab) -> Unit,
    onOpenDetail: (String) -> Unit,
    onCloseDetail: () -> Unit,
    onTogglePlayback: (CoReadingRecord) -> Unit,
    onSeekDetail: (CoReadingRecord, Long) -> Unit,
    onDeleteAction: (CoReadingRecord, CoReadingRecordDeleteAction) -> Unit,
    onLoadDebugSample: (() -> Unit)?,
    listState: LazyListState,
    onRefresh: () -> Unit,
    onLoadMore: () -> Unit,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Forwards every argument unchanged.
    CoReadingModernContent(
        state = state,
        viewerAccountId = viewerAccountId,
        playbackErrorMessage = playbackErrorMessage,
        onSelectTab = onSelectTab,
        onOpenDetail = onOpenDetail,
        onCloseDetail = onCloseDetail,
        onTogglePlayback = onTogglePlayback,
        onSeekDetail = onSeekDetail,
        onDeleteAction = onDeleteAction,
        onLoadDebugSample = onLoadDebugSample,
        listState = listState,
        onRefresh = onRefresh,
        onLoadMore = onLoadMore,
        onRetry = onRetry,
        modifier = modifier,
    )
}

@Composable
private fun rememberCoReadingPlaybackController(): CoReadingPlaybackController {
    val appContext = LocalContext.current.applicationContext
    // Holds the application context rather than the current activity context, and keeps one
    // controller per application context.
    return remember(appContext) { CoReadingPlaybackController(appContext) }
}
