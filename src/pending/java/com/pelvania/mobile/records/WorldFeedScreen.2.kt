package com.pelvania.mobile.records

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.pelvania.mobile.app.LocalMobileSurfaceActive
import com.pelvania.mobile.chat.ChatVoicePlaybackController
import kotlinx.coroutines.delay

// Back-press handling for the world feed and the side effects that run while
// the feed activity is shown.

// Closes the topmost open dialog or the composer; returns false when nothing was open.
fun handleInternalBack(viewModel: WorldFeedViewModel, state: WorldUiState): Boolean =
    when {
        // One press closes one layer, checked from the topmost: draft dialog, then delete dialog,
        // then composer.
        viewModel.showDraftExitDialog -> {
            viewModel.dismissDraftExitDialog()
            true
        }
        viewModel.pendingDeleteEntryId != null -> {
            viewModel.dismissDeleteEntryDialog()
            true
        }
        state.composerOpen -> {
            viewModel.requestCloseComposer()
            true
        }
        else -> false
    }

@Composable
private fun WorldFeedActivityEffects(
    viewModel: WorldFeedViewModel,
    voicePlaybackController: ChatVoicePlaybackController,
    lifecycleOwner: LifecycleOwner,
    listState: LazyListState,
    timelineSectionCount: Int,
    selectedSources: Set<WorldSourceFilter>,
    sessionAvatarUrl: String,
    partnerAvatarUrl: String,
    coverImageUrl: String,
    prefetchMediaTargets: List<WorldPrefetchMediaTarget>,
    appContext: Context,
    backGestureEnabled: Boolean,
) {
    val isActiveSurface = LocalMobileSurfaceActive.current

    // Wait for the first frame and a short delay before the initial load.
    LaunchedEffect(viewModel, isActiveSurface) {
        if (!isActiveSurface) return@LaunchedEffect
        // Suspends until the first frame is drawn, so loading starts after the screen first
        // renders.
        withFrameNanos { }
        delay(300L)
        // Loads only if nothing has loaded yet and no refresh is running.
        if (viewModel.isLoading && !viewModel.isRefreshing) {
            viewModel.loadInitial()
        }
    }

    // Prefetch the feed's avatars, cover and media shortly after the surface becomes active.
    LaunchedEffect(
        sessionAvatarUrl,
        partnerAvatarUrl,
        coverImageUrl,
        prefetchMediaTargets,
        isActiveSurface,
    ) {
        if (!isActiveSurface) return@LaunchedEffect
        delay(300L)
        prefetchWorldFeedSurfaceAssets(
            appContext,
            sessionAvatarUrl,
            partnerAvatarUrl,
            coverImageUrl,
            prefetchMediaTargets,
        )
    }

    LaunchedEffect(listState, timelineSectionCount, selectedSources, isActiveSurface) {
        if (!isActiveSurface) return@LaunchedEffect
        // Pairing the index with the scroll flag makes this flow emit on every index change, not
        // only when scrolling starts or stops. New section counts or source filters restart the
        // collection.
        snapshotFlow { listState.isScrollInProgress to listState.firstVisibleItemIndex }
            .collect { (isScrolling) -> viewModel.setListScrollInProgress(isScrolling) }
    }

    DisposableEffect(viewModel, isActiveSurface) {
        viewModel.setRealtimeActive(isActiveSurface)
        // Realtime goes off before any re-run sets the new value.
        onDispose {
            viewModel.setRealtimeActive(false)
        }
    }

    // Playback is released as soon as the surface goes inactive. While active, it is released when
    // the effect leaves or its keys change.
    DisposableEffect(voicePlaybackController, isActiveSurface) {
        if (!isActiveSurface) {
            voicePlaybackController.release()
            return@DisposableEffect onDispose {}
        }
        onDispose {
            voicePlaybackController.release()
        }
    }

    // Refresh the feed whenever the lifecycle resumes while the surface is active.
    DisposableEffect(lifecycleOwner, viewModel, isActiveSurface) {
        if (!isActiveSurface) {
            return@DisposableEffect onDispose {}
        }
        val observer =
            LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_RESUME) {
                    // Skip the refresh while a load or refresh is already running.
                    if (!viewModel.isLoading && !viewModel.isRefreshing) {
                        viewModel.refresh()
                    }
                }
            }
        // If the lifecycle is already resumed, adding the observer delivers ON_RESUME at once, so
        // attaching can trigger a refresh.
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }
}
