package com.pelvania.mobile.records

import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.PullToRefreshDefaults
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pelvania.mobile.app.ListenBondSpacing
import com.pelvania.mobile.app.ListenBondTextAction
import com.pelvania.mobile.app.LocalMobileSurfaceActive
import com.pelvania.mobile.app.MobileShellBackDispatcher
import com.pelvania.mobile.app.MobileShellBackOwnership
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.chat.rememberChatVoicePlaybackController
import com.pelvania.mobile.media.MediaPickerLauncher
import com.pelvania.mobile.runtime.RuntimeConfigProvider

private const val WORLD_FEED_INITIAL_LOAD_DELAY_MS = 300L

@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
fun WorldFeedScreen(
    accountId: String,
    session: NativeAuthSessionSnapshot,
    modifier: Modifier = Modifier,
    currentProfileName: String? = null,
    partnerActualName: String? = null,
    partnerDisplayName: String? = null,
    partnerAvatarUrl: String? = null,
    onBack: () -> Unit = {},
    onOpenCoReadingRecord: (String) -> Unit = {},
    onBackGestureAvailabilityChanged: (Boolean) -> Unit = {},
    backDispatcher: MobileShellBackDispatcher? = null,
    personalMode: Boolean = false,
    activeRelationshipSpaceId: String? = null,
) {
    val context = LocalContext.current
    // The repository and store are built from the application context, which outlives this
    // activity.
    val application = context.applicationContext
    val runtimeConfig = remember { RuntimeConfigProvider().read() }
    val activity = context as? ComponentActivity
    val isActiveSurface = LocalMobileSurfaceActive.current
    // Callbacks that fire later, like the media picker result, read the current value instead of
    // the one captured when they were created.
    val latestIsActiveSurface = rememberUpdatedState(isActiveSurface)
    // A launcher exists only while this surface is active and hosted by a ComponentActivity. It is
    // rebuilt whenever activity state flips, so an inactive feed never holds one and onAddMedia
    // reports an error instead.
    val mediaPickerLauncher =
        remember(activity, isActiveSurface) {
            if (isActiveSurface && activity != null) {
                MediaPickerLauncher(activity, activity.contentResolver)
            } else {
                null
            }
        }
    val identityKey = remember(accountId, personalMode, activeRelationshipSpaceId) {
        worldFeedIdentityKey(
            accountId = accountId,
            personalMode = personalMode,
            activeRelationshipSpaceId = activeRelationshipSpaceId,
        )
    }
    val viewModelFactory =
        remember(accountId, application, personalMode, activeRelationshipSpaceId, identityKey) {
            // The factory gets identityKey, not the raw accountId, so models built for different
            // modes or spaces stay apart.
            WorldFeedViewModelFactory(
                accountId = identityKey,
                repository = WorldFeedRepository.fromContext(application, personalMode, activeRelationshipSpaceId),
                store = WorldFeedStore.fromContext(application),
            )
        }
    // Keyed on the launcher instance, so a launcher replaced after an activity change is released
    // before its successor is used. The final one is released when the screen leaves.
    DisposableEffect(mediaPickerLauncher) {
        onDispose {
            mediaPickerLauncher?.let(::releaseMediaPickerLauncher)
        }
    }
    // The key carries identityKey, so each account, mode and space combination gets its own model
    // in the same store. Switching spaces never reuses another feed's state.
    val model =
        viewModel<WorldFeedViewModel>(
            key = "world-feed-$identityKey",
            factory = viewModelFactory,
        )
    val chatVoicePlaybackController = rememberChatVoicePlaybackController()
    val feedLifecycleOwner = LocalLifecycleOwner.current
    val pullToRefreshState = rememberPullToRefreshState()
    val listState = rememberLazyListState()
    val state = model.state
    val entries = state.visibleEntries()
    val groupedSections = buildTimelineSections(entries)
    val prefetchTargets =
        remember(entries) {
            buildWorldPrefetchMediaTargets(entries, runtimeConfig)
        }
    // Any open composer, draft exit dialog or delete dialog counts as modal. While one is open,
    // back presses go to handleInternalBack and the shell is told the back gesture is unavailable.
    val feedActive = !state.composerOpen && !model.showDraftExitDialog && model.pendingDeleteEntryId == null
    val internalBackEnabled = !feedActive
    // A new owner per identityKey. The matching effect below unregisters the previous owner when
    // the identity changes.
    val surfaceOwner = remember(identityKey) { Any() }
    // With a shell dispatcher the feed only claims back presses while a modal state is open;
    // otherwise a local BackHandler takes them.
    SideEffect {
        onBackGestureAvailabilityChanged(isActiveSurface && feedActive)
        if (backDispatcher != null) {
            // SideEffect runs after every successful composition, so this re-registers with the
            // current enabled flag. It also replaces the handler, which captures this
            // composition's state.
            backDispatcher.register(
                owner = surfaceOwner,
                enabled = isActiveSurface && internalBackEnabled,
                priority = 300,
                ownership = MobileShellBackOwnership.MODAL_STATE_ONLY,
            ) {
                handleInternalBack(model, state)
            }
        }
    }
    DisposableEffect(backDispatcher, identityKey) {
        onDispose {
            if (backDispatcher != null) {
                backDispatcher.unregister(surfaceOwner)
            } else {
                // Without a dispatcher, the shell's gesture flag would otherwise stay at whatever
                // was last reported.
                onBackGestureAvailabilityChanged(false)
            }
        }
    }
    // Only used when no shell dispatcher exists, so a back press is never handled by both paths.
    if (backDispatcher == null) {
        BackHandler(enabled = isActiveSurface && internalBackEnabled) {
            handleInternalBack(model, state)
        }
    }
    // Background effects receive feedActive, not isActiveSurface, so they also pause while a modal
    // state is open.
    WorldFeedActivityEffects(
        model = model,
        controller = chatVoicePlaybackController,
        owner = feedLifecycleOwner,
        listState = listState,
        timelineSize = groupedSections.size,
        selectedSources = state.selectedSources,
        avatarUrl = session.avatarUrl,
        partnerAvatarUrl = partnerAvatarUrl,
        coverImageUrl = state.coverImageUrl,
        prefetchTargets = prefetchTargets,
        context = application,
        isActiveSurface = feedActive,
    )
    Box(
        modifier =
            modifier
                .fillMaxSize()
                .background(PairWorldPalette.screen),
    ) {
        PullToRefreshBox(
            isRefreshing = model.isRefreshing,
            onRefresh = {
                if (!model.isRefreshing && !model.isLoading) {
                    model.refresh()
                }
            },
            state = pullToRefreshState,
            modifier = Modifier.fillMaxSize(),
            indicator = {
                PullToRefreshDefaults.Indicator(
                    state = pullToRefreshState,
                    isRefreshing = model.isRefreshing,
                    modifier = Modifier.align(Alignment.TopCenter),
                    containerColor = PairWorldPalette.surface,
                    color = PairWorldPalette.tint,
                )
            },
        ) {
            LazyColumn(
                state = listState,
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(bottom = 28.dp),
                verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.None),
            ) {
                worldFeedTimelineItems(
                    model = model,
                    groupedSections = groupedSections,
                    session = session,
                    state = state,
                    personalMode = personalMode,
                    onBack = onBack,
                    latestIsActiveSurface = latestIsActiveSurface,
                    partnerActualName = partnerActualName,
                    partnerDisplayName = partnerDisplayName,
                    currentProfileName = currentProfileName,
                    partnerAvatarUrl = partnerAvatarUrl,
                    controller = chatVoicePlaybackController,
                    onOpenCoReadingRecord = onOpenCoReadingRecord,
                    mediaPickerLauncher = mediaPickerLauncher,
                )
            }
        }

        // Composer and dialogs render only on the active surface. Their open flags live in the
        // model, so they reappear when the surface becomes active again.
        if (isActiveSurface && state.composerOpen) {
            WorldComposerScreen(
                draft = state.composerDraft,
                personalMode = personalMode,
                onClose = model::requestCloseComposer,
                onDraftChange = model::updateDraftText,
                onRemoveMedia = model::removeDraftMedia,
                onAddMedia = {
                    if (mediaPickerLauncher == null) {
                        model.showError("当前设备暂时无法打开相册。")
                    } else {
                        mediaPickerLauncher.pickMultipleMedia(
                            onSelected = { selected ->
                                if (latestIsActiveSurface.value) {
                                    model.addDraftMedia(selected)
                                }
                            },
                        )
                    }
                },
                onPublish = model::publishDraft,
                canPublish = !model.isPublishing,
            )
        }
        if (isActiveSurface && model.showDraftExitDialog) {
            AlertDialog(
                onDismissRequest = model::dismissDraftExitDialog,
                confirmButton = {
                    ListenBondTextAction(onClick = { model.dismissDraftExitDialog() }) {
                        Text("继续编辑")
                    }
                },
                dismissButton = {
                    Row(horizontalArrangement = Arrangement.spacedBy(ListenBondSpacing.Sm)) {
                        ListenBondTextAction(onClick = { model.discardDraft() }, destructive = true) {
                            Text("不保存")
                        }
                        ListenBondTextAction(onClick = { model.saveDraftAndCloseComposer() }) {
                            Text("保存草稿")
                        }
                    }
                },
                title = { Text("放弃这篇动态？") },
                text = { Text("现在退出会丢弃当前草稿，已保存的内容不会受影响。", color = PairWorldPalette.inkMuted) },
                containerColor = PairWorldPalette.surface,
            )
        }
        if (isActiveSurface && model.pendingDeleteEntryId != null) {
            // This searches all entries, not just the visible ones. If the pending id is no longer
            // present, the message falls back to a generic one chosen by personalMode.
            val pendingEntry = state.entries.firstOrNull { it.id == model.pendingDeleteEntryId }
            AlertDialog(
                onDismissRequest = model::dismissDeleteEntryDialog,
                confirmButton = {
                    ListenBondTextAction(onClick = { model.confirmDeleteEntry() }, destructive = true) {
                        Text("移除")
                    }
                },
                dismissButton = {
                    ListenBondTextAction(onClick = { model.dismissDeleteEntryDialog() }) {
                        Text("取消")
                    }
                },
                title = { Text("移除这条动态？") },
                text = {
                    Text(
                        pendingEntry?.let { worldDeleteConfirmationMessage(it, personalMode) }
                            ?: if (personalMode) "移除后只会从我的动态时间流里消失，不会影响已保存内容。" else "移除后只会从你的二人世界时间流里消失，不会影响已保存内容。",
                        color = PairWorldPalette.inkMuted,
                    )
                },
                containerColor = PairWorldPalette.surface,
            )
        }
    }
}
