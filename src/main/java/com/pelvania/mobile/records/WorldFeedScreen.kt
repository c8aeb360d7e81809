/*
 * Draws the shared-world feed: a pull-to-refresh timeline of entries grouped into day sections,
 * with a cover header, optional filter block, a full-screen composer, and confirmation dialogs.
 * WorldFeedScreen gets a WorldFeedViewModel keyed by account, personal mode and relationship
 * space. It groups the model's visible entries with buildTimelineSections and hands them to
 * worldFeedTimelineItems. Back presses go to handleInternalBack, through either the shell
 * dispatcher or a local BackHandler. WorldFeedActivityEffects runs the loading, prefetch, scroll,
 * realtime, voice and resume-refresh effects. The LocalMobileSurfaceActive flag gates these
 * effects, avatar and media loading, and video playback throughout.
 */
package com.pelvania.mobile.records

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.VideoView
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.PullToRefreshDefaults
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.pelvania.mobile.R
import com.pelvania.mobile.app.ListenBondInteractionFeedback
import com.pelvania.mobile.app.ListenBondShapes
import com.pelvania.mobile.app.ListenBondSpacing
import com.pelvania.mobile.app.ListenBondStroke
import com.pelvania.mobile.app.ListenBondTextAction
import com.pelvania.mobile.app.LocalMobileSurfaceActive
import com.pelvania.mobile.app.MobileShellBackDispatcher
import com.pelvania.mobile.app.MobileShellBackOwnership
import com.pelvania.mobile.app.listenBondOnMediaControlBorder
import com.pelvania.mobile.app.listenBondOnMediaControlSurface
import com.pelvania.mobile.app.listenBondPressable
import com.pelvania.mobile.app.listenBondTransparentColor
import com.pelvania.mobile.app.rememberListenBondColors
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.avatar.rememberNetworkAvatarImage
import com.pelvania.mobile.chat.ChatMediaImagePreview
import com.pelvania.mobile.chat.ChatMediaVideoPreview
import com.pelvania.mobile.chat.ChatVoicePlaybackController
import com.pelvania.mobile.chat.rememberChatVoicePlaybackController
import com.pelvania.mobile.chat.resolveChatMediaRemoteHostHeader
import com.pelvania.mobile.media.MediaPickerLauncher
import com.pelvania.mobile.runtime.RuntimeConfigProvider
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.Unit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject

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
    val application = context.applicationContext
    // The runtime config is read once per composition position and reused for the prefetch targets
    // below.
    val runtimeConfig = remember { com.pelvania.mobile.pelvaniaRuntimeConfigProvider().read() }
    // Null when the context is not a ComponentActivity. In that case no media picker can be built,
    // and adding draft media reports an error instead.
    val activity = context as? ComponentActivity
    val isActiveSurface = LocalMobileSurfaceActive.current
    // Picker callbacks arrive asynchronously, so they read this holder to see whether the surface
    // is active now, not when the picker was opened.
    val latestIsActiveSurface = rememberUpdatedState(isActiveSurface)
    // Rebuilt whenever the activity or the active flag changes. An inactive surface always gets
    // null, so nothing can open the picker from a hidden feed.
    val mediaPickerLauncher =
        remember(activity, isActiveSurface) {
            if (isActiveSurface && activity != null) {
                MediaPickerLauncher(activity, activity.contentResolver)
            } else {
                null
            }
        }
    // One string for the account, the personal/shared mode and the active space. The ViewModel
    // key, the factory and the back-dispatcher owner all depend on it.
    val identityKey = remember(accountId, personalMode, activeRelationshipSpaceId) {
        worldFeedIdentityKey(
            accountId = accountId,
            personalMode = personalMode,
            activeRelationshipSpaceId = activeRelationshipSpaceId,
        )
    }
    // The repository is built for the same mode and space as the identity key. The factory is
    // therefore rebuilt whenever any of them changes.
    val viewModelFactory =
        remember(accountId, application, personalMode, activeRelationshipSpaceId, identityKey) {
            WorldFeedViewModelFactory(
                identityKey = identityKey,
                repository = WorldFeedRepository.fromContext(application, personalMode, activeRelationshipSpaceId),
                store = WorldFeedStore.fromContext(application),
            )
        }
    // Keyed on the launcher instance. When a new launcher replaces the old one, or the screen
    // leaves composition, the disposal returned for the previous launcher runs.
    DisposableEffect(mediaPickerLauncher) {
        WorldFeedScreenReleaseLauncher(mediaPickerLauncher)
    }
    // Because the key includes the identity key, switching account, mode or space yields a
    // separate ViewModel instead of reusing the state of the previous feed.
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
    // The filtered entries and their day grouping are recomputed on every recomposition. Only the
    // prefetch target list is memoised, keyed on the entries list.
    val entries = state.visibleEntries()
    val groupedSections = buildTimelineSections(entries)
    val prefetchTargets =
        remember(entries) {
            buildWorldPrefetchMediaTargets(entries, runtimeConfig)
        }
    // The feed counts as active only with no composer, no draft-exit dialog and no pending delete.
    // For example, an open delete dialog makes feedActive false and internal back handling true.
    val feedActive = !state.composerOpen && !model.showDraftExitDialog && model.pendingDeleteEntryId == null
    val internalBackEnabled = !feedActive
    // A fresh token per identity key. The dispatcher registration below and its later release
    // refer to the same owner object.
    val surfaceOwner = remember(identityKey) { Any() }
    // With a shell dispatcher the feed only claims back presses while a modal state is open;
    // otherwise a local BackHandler takes them.
    SideEffect {
        // The shell's own back gesture is offered only while this surface is active and nothing
        // modal is open.
        onBackGestureAvailabilityChanged(isActiveSurface && feedActive)
        if (backDispatcher != null) {
            // Registration is repeated after every successful composition, so the enabled flag and
            // the handler always see the latest model state.
            backDispatcher.register(
                owner = surfaceOwner,
                enabled = isActiveSurface && internalBackEnabled,
                priority = 300,
                ownership = MobileShellBackOwnership.MODAL_STATE_ONLY,
                handler = WorldFeedScreenHandleBackRequest(model, state),
            )
        }
    }
    // Re-keyed on dispatcher and identity, so a change of either releases the old owner's
    // registration before the next one is made.
    DisposableEffect(backDispatcher, identityKey) {
        WorldFeedScreenReleaseBackDispatcher(backDispatcher, surfaceOwner, onBackGestureAvailabilityChanged)
    }
    // Without a shell dispatcher, a local BackHandler applies the same enabled rule and the same
    // handleInternalBack order.
    if (backDispatcher == null) {
        BackHandler(enabled = isActiveSurface && internalBackEnabled) {
            handleInternalBack(model, state)
        }
    }
    WorldFeedActivityEffects(
        viewModel = model,
        voicePlaybackController = chatVoicePlaybackController,
        lifecycleOwner = feedLifecycleOwner,
        listState = listState,
        timelineSectionCount = groupedSections.size,
        selectedSources = state.selectedSources,
        sessionAvatarUrl = session.avatarUrl.orEmpty(),
        partnerAvatarUrl = partnerAvatarUrl.orEmpty(),
        coverImageUrl = state.coverImageUrl.orEmpty(),
        prefetchMediaTargets = prefetchTargets,
        appContext = application,
        backGestureEnabled = feedActive,
    )
    Box(
        modifier =
            modifier
                .fillMaxSize()
                .background(PairWorldPalette.screen),
    ) {
        // The refresh indicator follows model.isRefreshing, so it stays visible until the model
        // clears that flag.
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
                verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.none),
            ) {
                // All list content, including header, filters, error card, empty or loading state
                // and day sections, is emitted by this LazyListScope extension.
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

        // The composer is only shown while the surface is active. It returns as soon as the
        // surface is active again if the model still has composerOpen set.
        if (isActiveSurface && state.composerOpen) {
            WorldComposerScreen(
                draft = state.composerDraft,
                personalMode = personalMode,
                onClose = model::requestCloseComposer,
                onTextChange = model::updateDraftText,
                onRemoveMedia = model::removeDraftMedia,
                onAddMedia = {
                    if (mediaPickerLauncher == null) {
                        // Reached when the surface is inactive or there is no ComponentActivity.
                        model.showError("当前设备暂时无法打开相册。")
                    } else {
                        mediaPickerLauncher.pickMultipleMedia(
                            onResult = { selected ->
                                if (latestIsActiveSurface.value) {
                                    // Successful payloads are mapped to draft media and appended.
                                    // A failure whose message is "picker cancelled" is treated as
                                    // a silent cancel. Any other failure shows its message, or a
                                    // generic fallback when the message is null.
                                    selected.fold(
                                        onSuccess = { model.appendDraftMedia(it.map(::worldDraftMediaFromPickerPayload)) },
                                        onFailure = { if (it.message != "picker cancelled") model.showError(it.message ?: "选中的媒体暂时不可用。") },
                                    )
                                }
                            },
                        )
                    }
                },
                onPublish = model::publishDraft,
                publishEnabled = !model.isPublishing,
            )
        }
        // Three choices: the dismiss request and the confirm button both just close this dialog
        // and keep editing, the danger action discards the draft, and the last action keeps the
        // draft while closing the composer.
        if (isActiveSurface && model.showDraftExitDialog) {
            AlertDialog(
                onDismissRequest = DismissDraftExitDialogAction(model),
                confirmButton = {
                    ListenBondTextAction(onClick = DismissDraftExitDialogAction(model)) {
                        Text("继续编辑")
                    }
                },
                dismissButton = {
                    Row(horizontalArrangement = Arrangement.spacedBy(ListenBondSpacing.sm)) {
                        ListenBondTextAction(onClick = DiscardDraftAndCloseComposerAction(model), danger = true) {
                            Text("不保存")
                        }
                        ListenBondTextAction(onClick = KeepDraftAndCloseComposerAction(model), content = worldFeedScreenLambda1)
                    }
                },
                title = { Text("放弃这篇动态？") },
                text = worldFeedScreenLambda10,
                containerColor = PairWorldPalette.surface,
            )
        }
        if (isActiveSurface && model.pendingDeleteEntryId != null) {
            // Looked up in the full entry list, not the filtered visible list, so an entry hidden
            // by the current filter still gets its specific message. If the id is not found, a
            // generic text for the current mode is shown.
            val pendingEntry = state.entries.firstOrNull { it.id == model.pendingDeleteEntryId }
            AlertDialog(
                onDismissRequest = DismissDeleteEntryDialogAction(model),
                confirmButton = {
                    ListenBondTextAction(onClick = ConfirmDeleteEntryAction(model), danger = true, content = worldFeedScreenLambda11)
                },
                dismissButton = {
                    ListenBondTextAction(onClick = DismissDeleteEntryDialogAction(model), content = worldFeedScreenLambda12)
                },
                title = worldFeedScreenLambda13,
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

// The feed's list: header, the filter block while expanded, then the error card, the loading or
// empty state, and one item per day section.
private fun LazyListScope.worldFeedTimelineItems(
    model: WorldFeedViewModel,
    groupedSections: List<WorldTimelineSection>,
    session: NativeAuthSessionSnapshot,
    state: WorldUiState,
    personalMode: Boolean,
    onBack: () -> Unit,
    latestIsActiveSurface: State<Boolean>,
    partnerActualName: String?,
    partnerDisplayName: String?,
    currentProfileName: String?,
    partnerAvatarUrl: String?,
    controller: ChatVoicePlaybackController,
    onOpenCoReadingRecord: (String) -> Unit,
    mediaPickerLauncher: MediaPickerLauncher?,
) {
    // The header lambda is built once per list build and shared by the single keyed header item.
    val header = WorldFeedHeaderItemContent(session, state, personalMode, model, onBack, mediaPickerLauncher, latestIsActiveSurface)
    item(key = "world-header") { header(this) }
    // The filter block exists only while expanded, so collapsing removes its item from the list
    // entirely.
    if (model.filtersExpanded) {
        val filters = WorldFeedFilterBlockItem(state, partnerActualName.orEmpty(), partnerDisplayName.orEmpty(), personalMode, model)
        item(key = "world-filters") { filters(this) }
    }
    if (model.errorMessage != null) {
        val error = WorldFeedErrorItem(personalMode, model)
        item(key = "world-error") { error(this) }
    }
    // Only when there are no day sections does one state item appear. It shows the loading card
    // while isLoading and the empty-state card otherwise, under the same key.
    if (groupedSections.isEmpty()) {
        val loading = WorldFeedLoadingItem(personalMode)
        val empty = WorldFeedEmptyItem(state, personalMode)
        item(key = "world-state") { if (model.isLoading) loading(this) else empty(this) }
    }
    val timelineItem = WorldFeedTimelineItem(
        groupedSections, currentProfileName.orEmpty(), partnerActualName.orEmpty(), partnerDisplayName.orEmpty(),
        session, partnerAvatarUrl.orEmpty(), controller, model, onOpenCoReadingRecord,
    )
    // Each section's key is its yyyyMMdd date string. Sections are grouped by that string, so keys
    // are unique within the list.
    items(
        count = groupedSections.size,
        key = WorldFeedItemKeys({ _, section -> section.key }, groupedSections),
        contentType = WorldFeedContentTypes(groupedSections),
    ) { index -> timelineItem(this, index) }
}

// Back-press handling for the world feed and the side effects that run while
// the feed activity is shown.

// Closes the topmost open dialog or the composer; returns false when nothing was open.
fun handleInternalBack(viewModel: WorldFeedViewModel, state: WorldUiState): Boolean =
    when {
        // Checked from the innermost layer outward: if the draft-exit dialog and the composer are
        // both flagged open, back dismisses only the dialog, and a second press closes the
        // composer.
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

/**
 * Every effect here restarts or is disposed when the surface-active flag changes, so a hidden feed
 * stops loading, collecting, realtime and playback work. Becoming active starts that work again.
 */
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
        withFrameNanos { }
        delay(300L)
        // Re-checked after the wait, because a refresh or a completed load in the meantime makes
        // the initial load unnecessary.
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
        // Any change to a URL or to the target list restarts this effect and cancels the pending
        // delay. Rapid changes therefore prefetch only once, after 300 ms without further change.
        delay(300L)
        prefetchWorldFeedSurfaceAssets(
            appContext,
            sessionAvatarUrl,
            partnerAvatarUrl,
            coverImageUrl,
            prefetchMediaTargets,
        )
    }

    // Restarted when the section count or source filter changes, so collection begins again
    // against the rebuilt list.
    LaunchedEffect(listState, timelineSectionCount, selectedSources, isActiveSurface) {
        if (!isActiveSurface) return@LaunchedEffect
        // Pairing with the first visible index makes the flow emit on index changes too. Only the
        // scrolling flag is passed on to the model.
        snapshotFlow { listState.isScrollInProgress to listState.firstVisibleItemIndex }
            .collect { (isScrolling) -> viewModel.setListScrollInProgress(isScrolling) }
    }

    LaunchedEffect(listState, timelineSectionCount, selectedSources, isActiveSurface) {
        if (!isActiveSurface) return@LaunchedEffect
        // Uses the same restart keys as the scroll effect, so a new filter or section count starts
        // a fresh near-end watch.
        snapshotFlow(ListNearEnd(listState)).collect(LoadMoreCollector(viewModel))
    }

    DisposableEffect(viewModel, isActiveSurface) {
        // Realtime is switched on or off on every change of the active flag. The returned
        // disposable handles the ViewModel leaving or the flag flipping again.
        viewModel.setRealtimeActive(isActiveSurface)
        RealtimeDisposable(viewModel)
    }

    DisposableEffect(voicePlaybackController, isActiveSurface) {
        if (!isActiveSurface) {
            // Becoming inactive releases any voice playback at once. The empty disposable means
            // nothing further runs when this effect is later disposed.
            voicePlaybackController.release()
            return@DisposableEffect WorldFeedActivityEffectsEmptyDispose()
        }
        // While active, the returned disposable releases the controller when the surface goes
        // inactive or the screen leaves composition.
        WorldFeedActivityEffectsVoiceRelease(voicePlaybackController)
    }

    // Refresh the feed whenever the lifecycle resumes while the surface is active.
    DisposableEffect(lifecycleOwner, viewModel, isActiveSurface) {
        if (!isActiveSurface) {
            return@DisposableEffect WorldFeedActivityEffectsEmptyDispose()
        }
        val observer =
            LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_RESUME) {
                    // A resume during an initial load or a refresh does not queue another refresh.
                    if (!viewModel.isLoading && !viewModel.isRefreshing) {
                        viewModel.refresh()
                    }
                }
            }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The observer is removed through the returned disposable, so it never outlives the active
        // surface or this lifecycle owner.
        WorldFeedActivityEffectsObserverRemoval(lifecycleOwner, observer)
    }
}

/**
 * Fixed height of the cover area. The avatar and filter toggle are overlaid on it, not placed
 * below it.
 */
private val PairWorldCoverHeight = 320.dp

// Cover panel with the profile avatar and the filter toggle overlaid at its bottom end.
@Composable
internal fun PairWorldHeader(
    profileName: String,
    profileAvatarUrl: String,
    coverImageUrl: String,
    coverImageLocalPath: String,
    personalMode: Boolean,
    filtersExpanded: Boolean,
    onBack: () -> Unit,
    onOpenComposer: () -> Unit,
    onToggleFilters: () -> Unit,
    onPickCoverImage: () -> Unit
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.sm)
    ) {
        // The cover panel fills the whole 320 dp box. The column below is drawn on top of it,
        // anchored bottom-end with end and bottom padding.
        Box(modifier = Modifier.fillMaxWidth().height(PairWorldCoverHeight)) {
            HeaderCoverPanel(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .fillMaxSize()
                        .align(Alignment.TopCenter),
                coverImageUrl = coverImageUrl,
                coverImageLocalPath = coverImageLocalPath,
                personalMode = personalMode,
                onBack = onBack,
                onOpenComposer = onOpenComposer,
                onPickCoverImage = onPickCoverImage
            )
            Column(
                modifier =
                    Modifier
                        .align(Alignment.BottomEnd)
                        .padding(end = ListenBondSpacing.xl, bottom = ListenBondSpacing.lg),
                verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.sm),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // A transparent circle with a hairline muted border forms a thin ring around the
                // 64 dp avatar.
                Surface(
                    shape = CircleShape,
                    color = listenBondTransparentColor(),
                    border = BorderStroke(ListenBondStroke.hairline, PairWorldPalette.onMediaMuted)
                ) {
                    HeaderProfileAvatar(
                        displayName = profileName,
                        avatarUrl = profileAvatarUrl,
                        size = 64.dp,
                        modifier = Modifier.padding(ListenBondSpacing.xxs)
                    )
                }
                FilterToggleButton(
                    expanded = filtersExpanded,
                    onClick = onToggleFilters
                )
            }
        }
    }
}

// Shows the remote avatar once it has loaded, otherwise a monogram of the display name.
@Composable
private fun HeaderProfileAvatar(
    displayName: String,
    avatarUrl: String?,
    size: Dp,
    modifier: Modifier = Modifier,
) {
    // The state holds null until the bitmap arrives, and the URL passed on is null while the
    // surface is inactive.
    val avatar by rememberRemoteAvatarImage(avatarUrl)
    if (avatar != null) {
        Box(modifier.size(size).clip(CircleShape)) {
            Image(avatar!!, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
    } else {
        // The monogram is given a null URL so it never starts a second network load for the same
        // avatar.
        AvatarMonogram(
            displayName,
            null,
            size = size,
            accent = PairWorldPalette.accent,
            modifier = modifier,
        )
    }
}

@Composable
internal fun HeaderChromeButton(
    icon: @Composable () -> Unit,
    onClick: () -> Unit,
) {
    // A 38 dp circular button in the on-media control colours, with subtle press feedback and the
    // caller's icon centred.
    val colors = rememberListenBondColors()
    Surface(
        modifier = Modifier
            .size(38.dp)
            .listenBondPressable(feedback = ListenBondInteractionFeedback.Subtle, onClick = onClick),
        shape = CircleShape,
        color = listenBondOnMediaControlSurface(colors),
        border = androidx.compose.foundation.BorderStroke(
            ListenBondStroke.hairline,
            listenBondOnMediaControlBorder(colors),
        ),
    ) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { icon() }
    }
}

@Composable
@OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
internal fun FilterSection(title: String, content: @Composable () -> Unit) {
    // The title sits above a FlowRow, so chips wrap onto new lines with the same small gap in both
    // directions.
    Column(verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.sm)) {
        Text(title, color = PairWorldPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(ListenBondSpacing.sm),
            verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.sm),
        ) { content() }
    }
}

@Composable
internal fun MinimalFilterChip(label: String, selected: Boolean, onClick: () -> Unit) {
    val colors = rememberListenBondColors()
    // Unselected chips use the low surface container and selected ones the primary container. The
    // border alpha depends on theme: for example, an unselected outline is 0.58 in light and 0.7
    // in dark.
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(label, style = MaterialTheme.typography.labelSmall) },
        colors = FilterChipDefaults.filterChipColors(
            containerColor = MaterialTheme.colorScheme.surfaceContainerLow,
            labelColor = MaterialTheme.colorScheme.onSurfaceVariant,
            selectedContainerColor = MaterialTheme.colorScheme.primaryContainer,
            selectedLabelColor = MaterialTheme.colorScheme.onPrimaryContainer,
        ),
        border = FilterChipDefaults.filterChipBorder(
            enabled = true,
            selected = selected,
            borderColor = MaterialTheme.colorScheme.outlineVariant.copy(alpha = if (colors.isDark) 0.7f else 0.58f),
            selectedBorderColor = MaterialTheme.colorScheme.primary.copy(alpha = if (colors.isDark) 0.72f else 0.34f),
        ),
    )
}

// The partner filter prefers the partner's display name, then the actual name, then the filter's own label.
fun worldActorFilterLabel(
    filter: WorldActorFilter,
    partnerActualName: String?,
    partnerDisplayName: String?,
): String = when (filter) {
    // Both names are trimmed before the blank check. For example, display name "  " and actual
    // name " Y " give "Y", and both blank give the filter's own label.
    WorldActorFilter.PARTNER -> partnerDisplayName?.trim().orEmpty().ifBlank {
        partnerActualName?.trim().orEmpty().ifBlank { filter.label }
    }
    else -> filter.label
}

// Shows one world feed entry, as a minimal text post or a rich entry, followed by a divider.
@Composable
internal fun TimelineEntryCard(
    entry: WorldEntry,
    currentProfileName: String,
    partnerActualName: String,
    partnerDisplayName: String,
    currentProfileAvatarUrl: String,
    partnerProfileAvatarUrl: String,
    voicePlaybackController: ChatVoicePlaybackController,
    onDeleteRequested: () -> Unit,
    onToggleLikeRequested: () -> Unit,
    onToggleExpanded: () -> Unit,
    onOpenCoReadingRecord: (String) -> Unit,
) {
    // Co-reading entries are presented with the partner's actual name as the display name.
    val presentedEntry = presentWorldEntry(
        entry = entry,
        partnerActualName = partnerActualName,
        partnerDisplayName = if (entry.source == WorldSource.CO_READING) partnerActualName else partnerDisplayName,
    )
    // Chooses between the compact text layout and the rich layout. Both receive the presented
    // entry and the same like, delete and primary-action callbacks.
    val useMinimalTextPost = shouldUseMinimalTextPost(entry)
    // The author name is resolved from the unpresented entry with the caller's display name, so it
    // does not depend on the co-reading name swap above.
    val displayName = resolveWorldEntryDisplayName(entry, currentProfileName, partnerDisplayName)
    val resolvedAvatarUrl = resolveWorldEntryAvatarUrl(
        actor = entry.author.actor,
        currentProfileAvatarUrl = currentProfileAvatarUrl,
        partnerProfileAvatarUrl = partnerProfileAvatarUrl,
    )
    // Only AI authors get a bundled drawable. For other authors this is null, and AvatarMonogram
    // falls back to the network image or the monogram.
    val resolvedAvatarResId = resolveWorldEntryAvatarResId(entry.author.actor)
    // The accent colours the avatar monogram and is picked per author role: tint for me, accent
    // for the partner, moss for AI.
    val accentColor = when (entry.author.actor) {
        WorldActor.ME -> PairWorldPalette.tint
        WorldActor.PARTNER -> PairWorldPalette.accent
        WorldActor.AI -> PairWorldPalette.moss
    }

    // Tapping anywhere on the card asks the caller to toggle the entry's expanded state.
    Column(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onToggleExpanded),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        if (useMinimalTextPost) {
            MinimalTextTimelineEntry(
                entry = presentedEntry,
                authorDisplayName = displayName,
                avatarUrl = resolvedAvatarUrl.orEmpty(),
                avatarResId = resolvedAvatarResId,
                accent = accentColor,
                onDeleteRequested = onDeleteRequested,
                currentProfileAvatarUrl = currentProfileAvatarUrl,
                partnerProfileAvatarUrl = partnerProfileAvatarUrl,
                onToggleLikeRequested = onToggleLikeRequested,
                onOpenCoReadingRecord = onOpenCoReadingRecord,
            )
        } else {
            RichTimelineEntry(
                entry = presentedEntry,
                authorDisplayName = displayName,
                avatarUrl = resolvedAvatarUrl,
                avatarResId = resolvedAvatarResId,
                voicePlaybackController = voicePlaybackController,
                accent = accentColor,
                onDeleteRequested = onDeleteRequested,
                currentProfileAvatarUrl = currentProfileAvatarUrl,
                partnerProfileAvatarUrl = partnerProfileAvatarUrl,
                onToggleLikeRequested = onToggleLikeRequested,
                onOpenCoReadingRecord = onOpenCoReadingRecord,
            )
        }
        WorldTimelineDivider()
    }
}

// Rich timeline entry card: author row with badges, title, body, media, inline context, meta row
// and like and primary actions.
@Composable
private fun RichTimelineEntry(
    entry: WorldEntry,
    authorDisplayName: String,
    avatarUrl: String?,
    avatarResId: Int?,
    voicePlaybackController: ChatVoicePlaybackController,
    accent: Color,
    onDeleteRequested: () -> Unit,
    currentProfileAvatarUrl: String?,
    partnerProfileAvatarUrl: String?,
    onToggleLikeRequested: () -> Unit,
    onOpenCoReadingRecord: (String) -> Unit,
) {
    Column(
        modifier = Modifier.padding(top = ListenBondSpacing.xxs, bottom = ListenBondSpacing.xl),
        verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.lg),
        horizontalAlignment = Alignment.Start,
    ) {
        // The 36 dp avatar sits in a fixed column, and all text and media go into the weighted
        // column beside it.
        Row(horizontalArrangement = Arrangement.spacedBy(ListenBondSpacing.xl), verticalAlignment = Alignment.Top) {
            AvatarMonogram(
                name = authorDisplayName,
                avatarUrl = avatarUrl,
                avatarResId = avatarResId,
                size = 36.dp,
                accent = accent,
            )
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.md)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    Text(
                        text = authorDisplayName,
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.SemiBold,
                        color = PairWorldPalette.ink,
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(ListenBondSpacing.lg), verticalAlignment = Alignment.CenterVertically) {
                        // The source badge appears only when the entry yields a label, and the
                        // delete action only when the entry allows inline deletion.
                        entry.sourceBadgeLabel()?.let { label ->
                            SourceBadge(label = label)
                        }
                        if (shouldShowWorldInlineDeleteAction(entry)) {
                            InlineDeleteAction(label = worldInlineDeleteLabel(entry), onDeleteRequested = onDeleteRequested)
                        }
                    }
                }
                // A blank title is skipped entirely. The body is always drawn, even when empty.
                if (entry.title.isNotBlank()) {
                    Text(
                        text = entry.title,
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.SemiBold,
                        color = PairWorldPalette.ink,
                    )
                }
                Text(
                    text = entry.body,
                    style = MaterialTheme.typography.bodyMedium,
                    color = PairWorldPalette.ink,
                    lineHeight = MaterialTheme.typography.bodyMedium.lineHeight,
                )
                // Visual and audio media go to MediaGrid together. It splits them into a pager and
                // a list of audio cards.
                val media = entry.feedPlayableMedia()
                if (media.isNotEmpty()) MediaGrid(media = media, voicePlaybackController = voicePlaybackController)
                if (hasInlineSupplementaryContent(entry)) {
                    InlineEntryContext(entry = entry, onOpenCoReadingRecord = onOpenCoReadingRecord)
                }
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(ListenBondSpacing.md),
                ) {
                    Text(
                        text = formatFeedMetaTime(entry.publishedAtEpochMs),
                        style = MaterialTheme.typography.labelSmall,
                        color = PairWorldPalette.inkFaint,
                    )
                    // The location appears next to the HH:mm time only when it is non-blank. The
                    // spacer then pushes the like button to the row's end.
                    entry.locationLabel?.takeIf { it.isNotBlank() }?.let { label ->
                        Text(
                            text = label,
                            style = MaterialTheme.typography.labelSmall,
                            color = PairWorldPalette.inkFaint,
                        )
                    }
                    Spacer(Modifier.weight(1f))
                    // The heart shows as filled only for my own like. The partner's and AI likes
                    // appear in the avatar row below.
                    LikeToggleAction(
                        liked = entry.isLikedBy(WorldActor.ME),
                        enabled = entry.interactionsEnabled,
                        onClick = onToggleLikeRequested,
                    )
                }
                LikeAvatarRow(
                    likedBy = entry.likedBy,
                    currentProfileAvatarUrl = currentProfileAvatarUrl,
                    partnerProfileAvatarUrl = partnerProfileAvatarUrl,
                )
                // This and the inline context are mutually exclusive sources of the primary
                // action. InlineEntryContext renders its own action, so the action is drawn at
                // most once per card.
                if (!hasInlineSupplementaryContent(entry)) {
                    InlinePrimaryAction(label = worldEntryPrimaryActionLabel(entry)) {
                        openWorldEntryPrimaryAction(entry, onOpenCoReadingRecord)
                    }
                }
            }
        }
    }
}

@Composable
private fun WorldTimelineDivider() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(PairWorldPalette.dividerLight),
    )
}

/**
 * Circular heart toggle; it can no longer be pressed once the entry is liked.
 */
@Composable
internal fun LikeToggleAction(
    liked: Boolean,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // Both descriptions switch together with the liked state. Once liked, the heart is drawn
    // filled in the heart colour instead of faint ink.
    Surface(
        modifier = Modifier
            .size(28.dp)
            .listenBondPressable(
                enabled = enabled && !liked,
                feedback = ListenBondInteractionFeedback.Subtle,
                onClick = onClick,
                contentDescription = if (liked) "已点赞" else "点赞",
            ),
        shape = CircleShape,
        color = PairWorldPalette.surfaceMuted,
        border = BorderStroke(ListenBondStroke.hairline, PairWorldPalette.dividerLight),
    ) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = if (liked) Icons.Rounded.Favorite else Icons.Rounded.FavoriteBorder,
                contentDescription = if (liked) "已点赞" else "点赞",
                modifier = Modifier.size(15.dp),
                tint = if (liked) PairWorldPalette.heart else PairWorldPalette.inkFaint,
            )
        }
    }
}

@Composable
internal fun LikeAvatarRow(
    likedBy: List<WorldLikePreview>,
    currentProfileAvatarUrl: String?,
    partnerProfileAvatarUrl: String?,
) {
    // No likes means no row at all, so no empty spacing is added under the meta row.
    if (likedBy.isEmpty()) return
    Row(
        horizontalArrangement = Arrangement.spacedBy(ListenBondSpacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // One chip per preview, in list order. Each chip gets both profile URLs to choose the
        // right avatar.
        likedBy.forEach { preview ->
            LikeAvatarChip(preview, currentProfileAvatarUrl, partnerProfileAvatarUrl)
        }
    }
}

// The timeline meta row shows an entry's location label; the helper below
// picks the active media page index.
@Composable
private fun TimelineMetaRow(entry: WorldEntry) {
  // Nothing is drawn when the label is null or blank.
  val locationLabel = entry.locationLabel?.takeIf { it.isNotBlank() } ?: return

  Text(
    text = locationLabel,
    color = PairWorldPalette.inkMuted,
    style = MaterialTheme.typography.labelSmall,
  )
}

internal fun activeWorldMediaPage(
  settledPage: Int,
  mediaCount: Int,
): Int? {
  // Zero or negative counts give null, so no page counts as active. Otherwise the page is clamped:
  // with 3 items, a settled page of 5 gives 2.
  if (mediaCount <= 0) return null
  return settledPage.coerceIn(0, mediaCount - 1)
}

// Lays out visual media as a swipeable pager with page dots and lists audio clips below it.
@Composable
private fun MediaGrid(media: List<WorldMedia>, voicePlaybackController: ChatVoicePlaybackController) {
    // Audio is split out of the pager, so pages hold only images and videos. Audio clips are
    // listed as cards under the pager.
    val visualMedia = remember(media) { media.filter { it.kind != WorldMediaKind.AUDIO } }
    val audioMedia = remember(media) { media.filter { it.kind == WorldMediaKind.AUDIO } }
    // The pager is given at least one page even with no visual media.
    val mediaPagerState = rememberPagerState(pageCount = { visualMedia.size.coerceAtLeast(1) })
    // Based on the settled page, so a swipe in progress does not switch playback until the pager
    // comes to rest.
    val activeMediaPage = activeWorldMediaPage(mediaPagerState.settledPage, visualMedia.size)
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.lg)
    ) {
        if (visualMedia.isNotEmpty()) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(1f)
                    .clip(PairWorldShape.card)
            ) {
                // Swiping is disabled for a single item, so one image or video cannot be dragged
                // sideways.
                HorizontalPager(
                    state = mediaPagerState,
                    modifier = Modifier.matchParentSize(),
                    userScrollEnabled = visualMedia.size > 1
                ) { page ->
                    val pageMedia = visualMedia[page]
                    // Only the active page gets previewActive and autoplay. Other pages pass
                    // false, which drops their URLs, so only the settled page loads or plays
                    // media.
                    MediaTile(
                        pageMedia,
                        Modifier.fillMaxSize(),
                        activeMediaPage == page,
                        activeMediaPage == page
                    )
                }
                // Page dots appear only for two or more items and track currentPage. They move
                // during a swipe, while playback follows the settled page.
                if (visualMedia.size > 1) {
                    Surface(
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .padding(bottom = ListenBondSpacing.lg),
                        shape = ListenBondShapes.full,
                        color = PairWorldPalette.surface.copy(alpha = 0.72f),
                        border = BorderStroke(
                            ListenBondStroke.hairline,
                            PairWorldPalette.dividerLight.copy(alpha = 0.64f)
                        )
                    ) {
                        Row(
                            modifier = Modifier.padding(
                                horizontal = ListenBondSpacing.lg,
                                vertical = ListenBondSpacing.sm
                            ),
                            horizontalArrangement = Arrangement.spacedBy(ListenBondSpacing.sm),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            for (index in visualMedia.indices) {
                                // The current dot is drawn larger (7 dp against 5 dp) and in the
                                // strong accent colour.
                                val selected = mediaPagerState.currentPage == index
                                Box(
                                    modifier = Modifier
                                        .size(if (selected) 7.dp else 5.dp)
                                        .clip(CircleShape)
                                        .background(
                                            if (selected) {
                                                PairWorldPalette.accent.copy(alpha = 0.96f)
                                            } else {
                                                PairWorldPalette.inkFaint.copy(alpha = 0.42f)
                                            }
                                        )
                                )
                            }
                        }
                    }
                }
            }
        }
        // Each audio clip gets its own card, sharing one playback controller so starting one clip
        // is tracked under its own key.
        audioMedia.forEach { audio ->
            WorldAudioMediaCard(audio, voicePlaybackController)
        }
    }
}

@Composable
private fun MediaTile(
    media: WorldMedia,
    modifier: Modifier = Modifier,
    autoplayVideo: Boolean = false,
    previewActive: Boolean = true,
) {
    // An inactive preview resolves both URLs to null. It then has no media, so it shows the tone
    // colour with the label.
    val previewSource = if (previewActive) media.previewUrl() else null
    val playbackSource = if (previewActive) media.playbackUrl() else null
    val previewHostHeader = rememberWorldRemoteMediaHostHeader(previewSource)
    val playbackHostHeader = rememberWorldRemoteMediaHostHeader(playbackSource)
    // A tile only counts as having media when its kind matches a non-blank URL of the right role:
    // preview for images, playback for video and audio.
    val hasImage = media.kind == WorldMediaKind.IMAGE && !previewSource.isNullOrBlank()
    val hasVideoPlaybackSource = media.kind == WorldMediaKind.VIDEO && !playbackSource.isNullOrBlank()
    val hasAudioPlaybackSource = media.kind == WorldMediaKind.AUDIO && !playbackSource.isNullOrBlank()
    val hasMedia = hasImage || hasVideoPlaybackSource || hasAudioPlaybackSource
    val toneColor = pairWorldMediaToneColor(media.tone)
    // With media the background is the muted surface, otherwise the entry's tone colour from the
    // theme mapping.
    Box(
        modifier = modifier
            .background(if (hasMedia) PairWorldPalette.surfaceMuted else toneColor),
        contentAlignment = Alignment.TopStart,
    ) {
        // Checked in this order: video playback source first, then image preview, then the audio
        // icon.
        if (hasVideoPlaybackSource) {
            WorldLoopingVideoPreview(
                null,
                playbackSource,
                playbackHostHeader,
                previewSource,
                previewHostHeader,
                media.label,
                Modifier.matchParentSize(),
                "",
                previewActive,
                autoplayVideo,
            )
        } else if (hasImage) {
            ChatMediaImagePreview(
                null,
                previewSource,
                previewHostHeader,
                media.label,
                Modifier.matchParentSize(),
                "",
            )
        } else if (media.kind == WorldMediaKind.AUDIO) {
            Box(
                modifier = Modifier.matchParentSize(),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Rounded.Mic,
                    contentDescription = null,
                    tint = PairWorldPalette.onMediaMuted,
                )
            }
        }
        // The single-line label is drawn only when no real media is shown, ellipsised at the
        // tile's bottom start.
        if (!hasMedia) {
            Text(
                text = media.label,
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(horizontal = ListenBondSpacing.lg, vertical = ListenBondSpacing.lg),
                color = PairWorldPalette.onMedia,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

// Dark and light themes map each tone to a different surface colour.
@Composable
private fun pairWorldMediaToneColor(tone: WorldMediaTone): Color = rememberListenBondColors()
    .let { colors ->
        if (colors.isDark) {
            // Both branches cover all six tones. Only sky maps to the same colour in both themes.
            when (tone) {
                WorldMediaTone.SKY -> colors.surfaceSoft
                WorldMediaTone.MOSS -> colors.moduleBackground
                WorldMediaTone.ROSE -> colors.surfaceCard
                WorldMediaTone.AMBER -> colors.backgroundSubtle
                WorldMediaTone.SLATE -> colors.glassBackground
                WorldMediaTone.IRIS -> colors.surfaceGlassStrong
            }
        } else {
            when (tone) {
                WorldMediaTone.SKY -> colors.surfaceSoft
                WorldMediaTone.MOSS -> colors.backgroundSubtle
                WorldMediaTone.ROSE -> colors.accentSoft
                WorldMediaTone.AMBER -> colors.surfaceGlassStrong
                WorldMediaTone.SLATE -> colors.moduleBackground
                WorldMediaTone.IRIS -> colors.brandSoft
            }
        }
    }

// Audio card of a world feed item: tap to play or pause, shows the label and the duration or sync state.
@Composable
private fun WorldAudioMediaCard(
    media: WorldMedia,
    controller: ChatVoicePlaybackController,
) {
    val context = LocalContext.current
    val playbackUrl = media.playbackUrl()
    val remoteHostHeader = rememberWorldRemoteMediaHostHeader(playbackUrl)
    // A stable per-media key that the controller compares against its playingKey to tell which
    // card is playing.
    val playbackKey = remember(media.id) { "world-audio:${media.id}" }
    // Only the card whose key the controller holds shows as playing. Others show idle even while a
    // different clip plays.
    val playing = controller.playingKey == playbackKey
    // Media without a playback URL is still being synced and can't be played yet.
    val canPlay = !playbackUrl.isNullOrBlank()
    val durationText = media.durationMs?.let(::formatWorldAudioDuration)
    // For example, 1500 ms without a URL gives "2s" plus the syncing marker. With a URL and no
    // duration it shows the tap-to-play text. With both it shows just "2s".
    val secondaryLabel = when {
        !canPlay && durationText != null -> "$durationText · 同步中"
        !canPlay -> "同步中"
        durationText == null -> "点击播放"
        else -> durationText
    }
    // Highlighted only while playing and playable. A card whose URL disappears loses the highlight
    // even if its key is still current.
    val containerColor = if (playing && canPlay) PairWorldPalette.tintSoft else PairWorldPalette.surfaceMuted
    val borderColor = if (playing && canPlay) PairWorldPalette.accent.copy(alpha = 0.34f) else PairWorldPalette.dividerLight

    Surface(
        shape = ListenBondShapes.corner18,
        color = containerColor,
        border = BorderStroke(ListenBondStroke.hairline, borderColor),
    ) {
        // The row is 156 to 236 dp wide and can only be pressed when a playback URL exists.
        Row(
            modifier = Modifier
                .widthIn(min = 156.dp, max = 236.dp)
                .listenBondPressable(
                    enabled = canPlay,
                    onClick = {
                        playbackUrl?.let {
                            // The same call plays or pauses. The resolved host header is passed
                            // along for remote playback.
                            controller.toggle(context, playbackKey, it, remoteHostHeader)
                        }
                    },
                    contentDescription = if (playing) "暂停语音" else "播放语音",
                    feedback = ListenBondInteractionFeedback.Subtle,
                )
                .padding(
                    start = ListenBondSpacing.md,
                    top = ListenBondSpacing.md,
                    end = ListenBondSpacing.lg,
                    bottom = ListenBondSpacing.md,
                ),
            horizontalArrangement = Arrangement.spacedBy(ListenBondSpacing.lg),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Surface(
                modifier = Modifier.size(30.dp),
                shape = CircleShape,
                color = if (canPlay) {
                    PairWorldPalette.accent.copy(alpha = if (playing) 0.24f else 0.16f)
                } else PairWorldPalette.surface,
                border = BorderStroke(
                    ListenBondStroke.hairline,
                    if (canPlay) PairWorldPalette.accent.copy(alpha = 0.36f) else PairWorldPalette.divider,
                ),
            ) {
                // The circle behind the glyph is stronger while playing, and plain surface with a
                // divider border while the clip cannot play.
                WorldAudioPlayIndicator(enabled = canPlay, isPlaying = playing)
            }
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(ListenBondSpacing.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = media.label.ifBlank { "音频" },
                    modifier = Modifier.weight(1f),
                    color = PairWorldPalette.ink,
                    style = MaterialTheme.typography.bodySmall,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = "·",
                    color = PairWorldPalette.inkFaint,
                    style = MaterialTheme.typography.labelSmall,
                )
                Text(
                    text = secondaryLabel,
                    color = if (canPlay) {
                        if (playing) PairWorldPalette.accent else PairWorldPalette.inkMuted
                    } else PairWorldPalette.inkFaint,
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
    }
}

// Looping video preview: picks a local file or remote URL, plays it muted on a loop and
// reacts to lifecycle and playback state.
@Composable
private fun WorldLoopingVideoPreview(
    localAttachmentPath: String?,
    signedUrl: String?,
    remoteHostHeader: String? = null,
    posterSignedUrl: String? = null,
    posterRemoteHostHeader: String? = null,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    placeholderLabel: String = "暂无视频预览",
    previewActive: Boolean = true,
    autoplay: Boolean = true,
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    val isSurfaceActive = LocalMobileSurfaceActive.current
    // Inactive or non-active pages get a plain background box, so no VideoView is created or kept
    // for them.
    if (!isSurfaceActive || !previewActive) {
        Box(modifier = modifier.background(PairWorldPalette.screen))
        return
    }
    val previewModifier = remember(
        localAttachmentPath,
        signedUrl,
        remoteHostHeader,
        contentDescription,
        modifier,
        placeholderLabel,
    ) {
        modifier
    }
    // Recomputed only when the path, URL or header changes. The video state below is keyed on this
    // value.
    val resolvedSource = remember(localAttachmentPath, signedUrl, remoteHostHeader) {
        when {
            // A local file always wins over a remote URL.
            !localAttachmentPath.isNullOrBlank() -> WorldResolvedVideoSource(
                uri = Uri.fromFile(File(localAttachmentPath)),
                headers = emptyMap(),
            )
            // A remote source carries a host header entry only when the header is non-blank after
            // trimming. Otherwise the header map is empty.
            !signedUrl.isNullOrBlank() -> WorldResolvedVideoSource(
                uri = Uri.parse(signedUrl),
                headers = remoteHostHeader
                    ?.trim()
                    ?.takeIf { it.isNotEmpty() }
                    ?.let { mapOf("host" to it) }
                    .orEmpty(),
            )
            else -> null
        }
    }

    // With neither a local path nor a URL, the chat video preview is shown as a placeholder and no
    // player is built.
    if (resolvedSource == null) {
        ChatMediaVideoPreview(
            localAttachmentPath = localAttachmentPath,
            signedUrl = signedUrl,
            remoteHostHeader = remoteHostHeader,
            contentDescription = contentDescription,
            modifier = previewModifier,
            placeholderLabel = placeholderLabel,
        )
        return
    }

    // Both the view reference and the ready flag are reset per source, so a new source starts
    // hidden behind the placeholder.
    var videoView by remember(resolvedSource) { mutableStateOf<VideoView?>(null) }
    var playbackReady by remember(resolvedSource) { mutableStateOf(false) }

    // When the source changes or the preview leaves composition, playback on the old view is
    // stopped and the ready flag cleared.
    DisposableEffect(resolvedSource) {
        onDispose {
            videoView?.stopPlayback()
            playbackReady = false
        }
    }

    // Keyed on the view, so the observer is re-registered once the factory has assigned it. It is
    // also re-keyed when autoplay changes, so the lambda sees the current value.
    DisposableEffect(lifecycleOwner, videoView, autoplay) {
        val observer = LifecycleEventObserver { _, event ->
            val view = videoView ?: return@LifecycleEventObserver
            // Start and resume restart playback only when autoplay is on. Pause and stop always
            // pause, so video does not play behind a backgrounded screen.
            when (event) {
                Lifecycle.Event.ON_START, Lifecycle.Event.ON_RESUME -> {
                    if (autoplay && !view.isPlaying) {
                        view.start()
                    }
                }
                Lifecycle.Event.ON_PAUSE, Lifecycle.Event.ON_STOP -> view.pause()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    Box(modifier = modifier) {
        // Until the player reports ready, a placeholder sits underneath: the poster image when one
        // exists, otherwise the chat video preview.
        if (!playbackReady) {
            if (!posterSignedUrl.isNullOrBlank()) {
                ChatMediaImagePreview(
                    localAttachmentPath = null,
                    signedUrl = posterSignedUrl,
                    remoteHostHeader = posterRemoteHostHeader,
                    contentDescription = contentDescription,
                    modifier = Modifier.matchParentSize(),
                    placeholderLabel = placeholderLabel,
                )
            } else {
                ChatMediaVideoPreview(
                    localAttachmentPath = localAttachmentPath,
                    signedUrl = signedUrl,
                    remoteHostHeader = remoteHostHeader,
                    contentDescription = contentDescription,
                    modifier = Modifier.matchParentSize(),
                    placeholderLabel = placeholderLabel,
                )
            }
        }

        // The factory runs once per view, and update runs on each recomposition. Both attach the
        // same prepared, completion and error handling.
        AndroidView(
            factory = { previewContext ->
                VideoView(previewContext).apply {
                    // The source is stored in the view's tag, so update can detect a changed
                    // source and reload without recreating the view.
                    tag = resolvedSource
                    videoView = this
                    // When prepared, the video is looped and muted, revealed through the alpha
                    // change, and started only if autoplay is on.
                    setOnPreparedListener { player ->
                        playbackReady = true
                        player.isLooping = true
                        player.setVolume(0f, 0f)
                        if (autoplay) {
                            start()
                        }
                    }
                    // Restarts from the beginning after a completion, in addition to the player's
                    // looping flag.
                    setOnCompletionListener {
                        seekTo(0)
                        if (autoplay) {
                            start()
                        }
                    }
                    // Returning true marks the error as handled, so VideoView does not go on to
                    // its completion listener. Clearing the ready flag shows the placeholder
                    // again.
                    setOnErrorListener { _, _, _ ->
                        playbackReady = false
                        true
                    }
                    setVideoPreviewSource(resolvedSource.uri, resolvedSource.headers)
                }
            },
            // Nearly transparent until prepared so the placeholder underneath stays visible.
            modifier = Modifier
                .matchParentSize()
                .alpha(if (playbackReady) 1f else 0.02f),
            update = { view ->
                if (view.tag != resolvedSource) {
                    // A changed source hides the view and loads the new URI and headers into the
                    // existing VideoView.
                    playbackReady = false
                    view.tag = resolvedSource
                    view.setVideoPreviewSource(resolvedSource.uri, resolvedSource.headers)
                }
                view.setOnPreparedListener { player ->
                    playbackReady = true
                    // Listeners are reattached on every update, so they use the autoplay value of
                    // the latest composition.
                    player.isLooping = true
                    player.setVolume(0f, 0f)
                    if (autoplay) {
                        view.start()
                    }
                }
                view.setOnCompletionListener {
                    view.seekTo(0)
                    if (autoplay) {
                        view.start()
                    }
                }
                view.setOnErrorListener { _, _, _ ->
                    playbackReady = false
                    true
                }
                if (autoplay && lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) && !view.isPlaying && playbackReady) {
                    // Playback resumes only when autoplay is on, the lifecycle is at least
                    // started, the view is prepared and not already playing. Turning autoplay off
                    // pauses a playing view.
                    view.start()
                } else if (!autoplay && view.isPlaying) {
                    view.pause()
                }
            },
        )
    }
}

// Request headers are only passed along when there are any.
private fun VideoView.setVideoPreviewSource(
    videoUri: Uri,
    headers: Map<String, String>,
) {
    // Uses the header-less overload when the map is empty, and the overload with request headers
    // otherwise.
    if (headers.isEmpty()) {
        setVideoURI(videoUri)
    } else {
        setVideoURI(videoUri, headers)
    }
}

@Composable
private fun InlineEntryContext(
    entry: WorldEntry,
    onOpenCoReadingRecord: (String) -> Unit,
) {
    val detailBody = inlineDetailBody(entry)
    val highlights = inlineHighlights(entry)
    val metaItems = inlineMetaItems(entry)
    // The block is skipped entirely when there is no detail body, no highlight and no meta item.
    // Its primary action is then not drawn either.
    if (detailBody == null && highlights.isEmpty() && metaItems.isEmpty()) return

    Column(
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.md),
    ) {
        detailBody?.let { body ->
            Text(
                text = body,
                color = PairWorldPalette.inkMuted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        highlights.forEach { highlight ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(ListenBondSpacing.md),
            ) {
                // Bullet dot aligned with the first text line.
                Box(
                    modifier = Modifier
                        .padding(top = 7.dp)
                        .size(5.dp)
                        .clip(CircleShape)
                        .background(PairWorldPalette.accent.copy(alpha = 0.84f)),
                )
                Text(
                    text = highlight,
                    modifier = Modifier.weight(1f),
                    color = PairWorldPalette.ink,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        if (metaItems.isNotEmpty()) {
            MetaRow(metaItems)
        }
        // Drawn after the context rows. InlinePrimaryAction renders nothing when the label
        // resolves to null.
        InlinePrimaryAction(
            label = worldEntryPrimaryActionLabel(entry),
            onClick = {
                openWorldEntryPrimaryAction(
                    entry = entry,
                    onOpenCoReadingRecord = onOpenCoReadingRecord,
                )
            },
        )
    }
}

@Composable
internal fun InlinePrimaryAction(
    label: String?,
    onClick: () -> Unit,
) {
    // A null label means no action, so the composable returns without emitting anything.
    val resolvedLabel = label ?: return
    ListenBondTextAction(
        onClick = onClick,
        contentPadding = PaddingValues(0.dp),
    ) {
        Text(
            text = resolvedLabel,
            color = PairWorldPalette.tint,
            fontWeight = FontWeight.Medium,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}

fun worldEntryPrimaryActionLabel(entry: WorldEntry): String? {
    // A label is returned only for co-reading entries that also have a non-blank target id, so a
    // label without a usable target is never shown.
    val label = entry.detail?.primaryActionLabel ?: return null
    return label.takeIf {
        entry.source == WorldSource.CO_READING && worldEntryPrimaryActionTargetId(entry) != null
    }
}

/**
 * The target is trimmed and only accepted for co-reading entries. Any other source, or a blank id,
 * gives null.
 */
fun worldEntryPrimaryActionTargetId(entry: WorldEntry): String? =
    entry.detail?.primaryActionTargetId
        ?.trim()
        ?.takeIf { entry.source == WorldSource.CO_READING && it.isNotEmpty() }

internal fun openWorldEntryPrimaryAction(
    entry: WorldEntry,
    onOpenCoReadingRecord: (String) -> Unit,
) {
    // Does nothing without a target id. Co-reading is currently the only source that dispatches to
    // a callback.
    val target = worldEntryPrimaryActionTargetId(entry) ?: return
    when (entry.source) {
        WorldSource.CO_READING -> onOpenCoReadingRecord(target)
        else -> Unit
    }
}

@Composable
internal fun InlineDeleteAction(
    label: String,
    onDeleteRequested: () -> Unit,
) {
    // The danger style with zero padding lets the delete label line up with the badge row.
    ListenBondTextAction(
        onClick = onDeleteRequested,
        danger = true,
        contentPadding = PaddingValues(0.dp),
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

@Composable
private fun WorldComposerScreen(
    draft: WorldComposerDraft,
    personalMode: Boolean = false,
    onClose: () -> Unit,
    onTextChange: (String) -> Unit,
    onRemoveMedia: (String) -> Unit,
    onAddMedia: () -> Unit,
    onPublish: () -> Unit,
    publishEnabled: Boolean,
) {
    // Full-screen dialog that draws behind the system bars.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        Surface(
            modifier = Modifier
                .fillMaxSize()
                .background(PairWorldPalette.screen),
            color = PairWorldPalette.screen,
        ) {
            // Dismissal, outside taps and the sheet's close action all reach the same onClose, so
            // every exit goes through the model's close request.
            ComposerSheetContent(
                onClose = onClose,
                onPublish = onPublish,
                publishEnabled = publishEnabled,
                draft = draft,
                onTextChange = onTextChange,
                onAddMedia = onAddMedia,
                onRemoveMedia = onRemoveMedia,
                personalMode = personalMode,
            )
        }
    }
}

// Lays out the media grid of the world feed composer.
@Composable
internal fun ComposerMediaGrid(
    items: List<WorldDraftMedia>,
    onAddMedia: () -> Unit,
    onRemoveMedia: (String) -> Unit,
) {
    if (items.isEmpty()) {
        // 空态：单个小 "+" 加号方块，46.dp，左对齐，不占整行空间
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            ComposerAddTile(modifier = Modifier.size(46.dp), onClick = onAddMedia, compact = true)
        }
        return
    }

    Column(
        verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.lg),
        horizontalAlignment = Alignment.Start,
    ) {
        // Build the full list of items (media + optional add tile) then partition into rows of 3
        val totalItems = items.size + if (items.size < 9) 1 else 0
        // For example, 4 items give 5 slots and rows [0,1,2] and [3,4]. The second row holds item
        // 3, the add tile and one spacer. With 9 items there is no add tile, and three full rows.
        val rows = (0 until totalItems).chunked(3)

        Column(
            verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.xs),
            horizontalAlignment = Alignment.Start,
        ) {
            rows.forEach { rowIndices ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(ListenBondSpacing.xs),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Indices below the item count are media tiles, and the single index past them
                    // is the add tile.
                    rowIndices.forEach { index ->
                        if (index < items.size) {
                            // 媒体方块
                            ComposerMediaTile(
                                media = items[index],
                                modifier = Modifier.weight(1f),
                                onRemove = { onRemoveMedia(items[index].id) },
                            )
                        } else {
                            // 加号方块（占位）
                            ComposerAddTile(
                                modifier = Modifier.weight(1f),
                                onClick = onAddMedia,
                            )
                        }
                    }
                    // 行中剩余空位用透明 Spacer 填充，保持列对齐
                    repeat(3 - rowIndices.size) {
                        Spacer(modifier = Modifier.weight(1f))
                    }
                }
            }
        }
    }
}

@Composable
private fun ComposerMediaTile(
  media: WorldDraftMedia,
  modifier: Modifier = Modifier,
  onRemove: () -> Unit
) {
  val colors = rememberListenBondColors()
  // The local preview path comes from the stored picker payload. Drafts without such a payload
  // rely on the signed URL alone.
  val localPath = resolveDraftPreviewLocalPath(media)
  // The host header is resolved from the draft's signed URL, and is null when that URL is missing
  // or blank.
  val remoteHeaderValue = rememberWorldRemoteMediaHostHeader(media.signedUrl)
  // Images sit on the card surface, while video and audio share the soft surface behind their
  // overlays.
  val tileColor = when (media.kind) {
    WorldMediaKind.IMAGE -> colors.surfaceCard
    WorldMediaKind.VIDEO, WorldMediaKind.AUDIO -> colors.surfaceSoft
  }
  val actionColor = if (colors.isDark) colors.surfaceCard else colors.surfaceSoft
  Box(
    modifier = modifier
      .aspectRatio(1f)
      .clip(PairWorldShape.card)
      .background(tileColor),
    contentAlignment = Alignment.TopStart
  ) {
    when (media.kind) {
      WorldMediaKind.IMAGE -> {
        ChatMediaImagePreview(
          localAttachmentPath = localPath,
          signedUrl = media.signedUrl,
          remoteHostHeader = remoteHeaderValue,
          contentDescription = media.label,
          modifier = Modifier.matchParentSize(),
          placeholderLabel = ""
        )
      }
      WorldMediaKind.VIDEO -> {
        ChatMediaVideoPreview(
          localAttachmentPath = localPath,
          signedUrl = media.signedUrl,
          remoteHostHeader = remoteHeaderValue,
          contentDescription = media.label,
          modifier = Modifier.matchParentSize(),
          placeholderLabel = ""
        )
      }
      WorldMediaKind.AUDIO -> {
        Column(
          modifier = Modifier
            .matchParentSize()
            .padding(ListenBondSpacing.xl),
          verticalArrangement = Arrangement.Center,
          horizontalAlignment = Alignment.CenterHorizontally
        ) {
          // An empty bordered circle drawn above the audio label.
          Surface(
            shape = CircleShape,
            color = if (colors.isDark) colors.surfaceCard else colors.surfaceSoft,
            border = BorderStroke(ListenBondStroke.hairline, colors.lineSoft)
          ) {}
          Spacer(modifier = Modifier.height(ListenBondSpacing.md))
          Text(
            text = media.label.ifBlank { "音频" },
            color = PairWorldPalette.ink,
            style = MaterialTheme.typography.labelMedium,
            textAlign = TextAlign.Center,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
          )
        }
      }
    }
    if (media.kind == WorldMediaKind.VIDEO) {
      Surface(
        modifier = Modifier.align(Alignment.Center),
        shape = CircleShape,
        color = actionColor,
        border = BorderStroke(ListenBondStroke.hairline, colors.lineSoft)
      ) {
        Box(
          modifier = Modifier.size(ListenBondSpacing.xl),
          contentAlignment = Alignment.Center
        ) {
          val ink = PairWorldPalette.ink
          // Three strokes in a 10 dp box: the upper and lower edges of a play triangle meeting at
          // the right-middle point, plus a line from that point to the centre.
          Canvas(modifier = Modifier.size(10.dp)) {
            val center = Offset(size.width / 2f, size.height / 2f)
            drawLine(
              color = ink,
              start = Offset(0f, 0f),
              end = Offset(size.width, size.height / 2f),
              strokeWidth = 1.2f.dp.toPx()
            )
            drawLine(
              color = ink,
              start = Offset(size.width, size.height / 2f),
              end = Offset(0f, size.height),
              strokeWidth = 1.2f.dp.toPx()
            )
            drawLine(
              color = ink,
              start = Offset(size.width, size.height / 2f),
              end = center,
              strokeWidth = 1.2f.dp.toPx()
            )
          }
        }
      }
    }
    // The remove button sits at the top end over every tile kind and calls onRemove with no haptic
    // feedback.
    Surface(
      modifier = Modifier
        .align(Alignment.TopEnd)
        .padding(ListenBondSpacing.sm),
      shape = CircleShape,
      color = actionColor,
      border = BorderStroke(ListenBondStroke.hairline, colors.lineSoft)
    ) {
      Box(
        modifier = Modifier
          .size(22.dp)
          .listenBondPressable(
            feedback = ListenBondInteractionFeedback.Subtle,
            onClickLabel = "移除图片",
            hapticFeedback = false,
            onClick = onRemove
          ),
        contentAlignment = Alignment.Center
      ) {
        Text(
          text = "×",
          color = PairWorldPalette.ink,
          style = MaterialTheme.typography.labelLarge
        )
      }
    }
  }
}

@Composable
private fun ComposerAddTile(modifier: Modifier = Modifier, onClick: () -> Unit, compact: Boolean = false) {
    Box(
        // Non-compact tiles are kept square.
        modifier = (if (compact) modifier else modifier.aspectRatio(1f))
            .clip(PairWorldShape.card)
            .background(PairWorldPalette.surfaceMuted)
            .listenBondPressable(
                feedback = ListenBondInteractionFeedback.Subtle,
                contentDescription = "添加图片",
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The icon is decorative. The pressable above carries the accessibility description.
        Icon(Icons.Rounded.Add, contentDescription = null, tint = PairWorldPalette.inkMuted)
    }
}

@Composable
internal fun TimelineLoadingState(personalMode: Boolean = false) {
    // A padded card with a small spinner and mode-specific sync text, used while the first load
    // has no sections yet.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = ListenBondSpacing.xl3, vertical = ListenBondSpacing.xl3),
        shape = PairWorldShape.section,
        color = PairWorldPalette.surface,
    ) {
        Row(
            modifier = Modifier.padding(ListenBondSpacing.xl4, ListenBondSpacing.xl4),
            horizontalArrangement = Arrangement.spacedBy(ListenBondSpacing.xl),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                strokeWidth = 2.dp,
                color = PairWorldPalette.tint,
            )
            Text(
                if (personalMode) "正在同步我的动态时间流…" else "正在同步二人世界时间流…",
                color = PairWorldPalette.inkMuted,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

// Timeline feedback card: a surface holding a title, a message and two text actions.
@Composable
internal fun TimelineFeedbackCard(
    title: String,
    message: String,
    actionLabel: String,
    onAction: () -> Unit,
    onDismiss: () -> Unit,
) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = ListenBondSpacing.xl3, vertical = ListenBondSpacing.xl3),
        shape = PairWorldShape.section,
        color = PairWorldPalette.surface,
        border = BorderStroke(ListenBondStroke.hairline, PairWorldPalette.divider),
    ) {
        Column(
            modifier = Modifier.padding(ListenBondSpacing.xl4),
            verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.lg),
        ) {
            Text(
                title,
                style = MaterialTheme.typography.titleSmall,
                color = PairWorldPalette.ink,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                message,
                style = MaterialTheme.typography.bodySmall,
                color = PairWorldPalette.inkMuted,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(ListenBondSpacing.md),
            ) {
                // The caller's action comes first and the fixed close action second, each in its
                // own text button.
                ListenBondTextAction(
                    onClick = onAction,
                ) {
                    Text(actionLabel)
                }
                ListenBondTextAction(
                    onClick = onDismiss,
                ) {
                    Text("关闭")
                }
            }
        }
    }
}

// Empty-state panel shown in the timeline when the current actor and source filters match nothing.
@Composable
internal fun TimelineEmptyState(
    selectedActors: Set<WorldActorFilter>,
    selectedSources: Set<WorldSourceFilter>,
    personalMode: Boolean = false,
) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = ListenBondSpacing.xl3, vertical = ListenBondSpacing.xl6),
        shape = PairWorldShape.section,
        color = PairWorldPalette.surface,
    ) {
        Column(
            modifier = Modifier.padding(ListenBondSpacing.xl4),
            verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.md),
        ) {
            Text(
                text = if (personalMode) "当前筛选下还没有可展示的个人动态" else "当前筛选下还没有可展示的共同动态",
                color = PairWorldPalette.ink,
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = if (personalMode) {
                    "后端里暂时还没有命中当前筛选的个人动态，可以切回“全部”或者把来源再放宽一点。"
                } else {
                    "后端里暂时还没有命中当前筛选的共享资产，可以切回“全部”或者把来源再放宽一点。"
                },
                color = PairWorldPalette.inkMuted,
                style = MaterialTheme.typography.bodySmall,
            )
            // The selected filters are listed by label, joined with " / ". For example, actors
            // {me, partner} and sources {all} give their two actor labels separated by a slash,
            // then the source label.
            Text(
                text = "发出方：${selectedActors.joinToString(separator = " / ", transform = WorldActorFilter::label)}  ·  来源：${selectedSources.joinToString(separator = " / ", transform = WorldSourceFilter::label)}",
                color = PairWorldPalette.inkMuted,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

@Composable
internal fun AvatarMonogram(
    name: String,
    avatarUrl: String?,
    avatarResId: Int? = null,
    size: Dp,
    accent: Color,
    useAccentForFallbackText: Boolean = true,
    modifier: Modifier = Modifier,
) {
    // The bundled drawable is only loaded while the surface is active. The network image is also
    // skipped when inactive, because its URL is then passed on as null.
    val activeSurface = LocalMobileSurfaceActive.current
    val foreground = if (useAccentForFallbackText) accent else PairWorldPalette.ink
    val avatarImage = rememberRemoteAvatarImage(avatarUrl)
    Box(
        modifier =
            modifier
                .size(size)
                .clip(CircleShape)
                .background(PairWorldPalette.surfaceMuted)
                .border(ListenBondStroke.hairline, PairWorldPalette.dividerLight, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // Precedence is the resource image, then the loaded network bitmap, then the text
        // monogram.
        if (avatarResId != null && activeSurface) {
            AsyncImage(
                model = avatarResId,
                contentDescription = name,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
        } else if (avatarImage.value != null) {
            Image(
                bitmap = avatarImage.value!!,
                contentDescription = name,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
        } else {
            // Names longer than two characters show their first character, and names of one or two
            // characters show in full. For example, " Kai " gives "K", and a blank name gives the
            // fixed fallback character.
            Text(
                text = name.trim().take(if (name.trim().length > 2) 1 else name.trim().length).ifBlank { "我" },
                color = foreground,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
            )
        }
    }
}

fun resolveWorldEntryAvatarUrl(
    actor: WorldActor,
    currentProfileAvatarUrl: String?,
    partnerProfileAvatarUrl: String?,
): String? =
    when (actor) {
        // Only non-blank trimmed URLs are returned. AI authors never get a URL and use the bundled
        // drawable instead.
        WorldActor.ME -> currentProfileAvatarUrl?.trim()?.takeIf { it.isNotEmpty() }
        WorldActor.PARTNER -> partnerProfileAvatarUrl?.trim()?.takeIf { it.isNotEmpty() }
        WorldActor.AI -> null
    }

@androidx.annotation.DrawableRes
fun resolveWorldEntryAvatarResId(actor: WorldActor): Int? =
    when (actor) {
        // The AI author always uses this bundled image, which AvatarMonogram prefers over any URL.
        WorldActor.AI -> R.drawable.world_feed_ai_avatar
        WorldActor.ME, WorldActor.PARTNER -> null
    }

/**
 * Avatars are decoded at most 512 px on a side, and nothing is fetched while the surface is
 * inactive.
 */
@Composable
private fun rememberRemoteAvatarImage(avatarUrl: String?): State<ImageBitmap?> =
    rememberNetworkAvatarImage(if (LocalMobileSurfaceActive.current) avatarUrl else null, maxDimensionPx = 512)

/**
 * Header images use a larger 1600 px limit than avatars and follow the same surface gate.
 */
@Composable
internal fun rememberRemoteHeaderImage(headerUrl: String?): State<ImageBitmap?> =
    rememberNetworkAvatarImage(if (LocalMobileSurfaceActive.current) headerUrl else null, maxDimensionPx = 1600)

@Composable
internal fun rememberLocalHeaderImage(localFilePath: String?): androidx.compose.runtime.State<ImageBitmap?> {
    val activeSurface = LocalMobileSurfaceActive.current
    // Restarts when the path or the active flag changes. An inactive surface or a blank path
    // yields null, and decoding runs off the main thread.
    return produceState<ImageBitmap?>(initialValue = null, localFilePath, activeSurface) {
        value =
            if (!activeSurface) {
                null
            } else {
                localFilePath?.trim()?.takeIf { it.isNotEmpty() }?.let { loadLocalHeaderImage(it) }
            }
    }
}

@Composable
private fun rememberWorldRemoteMediaHostHeader(rawUrl: String?): String? {
    // The config is read once per call site. The host header is recomputed only when the URL
    // changes.
    val config =
        remember {
            com.pelvania.mobile.pelvaniaRuntimeConfigProvider().read()
        }
    // Blank or null URLs give null without consulting the config.
    return remember(rawUrl) {
        rawUrl
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?.let { ru ->
                resolveChatMediaRemoteHostHeader(ru, config)
            }
    }
}

private suspend fun loadLocalHeaderImage(localFilePath: String): ImageBitmap? {
    return withContext(Dispatchers.IO) {
        // Paths that are not regular files, and any exception during decoding, give null instead
        // of failing the header load.
        runCatching {
            File(localFilePath)
                .takeIf { it.isFile }
                ?.let { decodeSampledBitmapFromFile(localFilePath, maxDimensionPx = 1600) }
                ?.asImageBitmap()
        }.getOrNull()
    }
}

fun resolveWorldEntryDisplayName(
    entry: WorldEntry,
    currentProfileName: String?,
    partnerDisplayName: String?,
): String {
    // The entry's own author name, trimmed, is the second fallback for me and partner and the
    // first choice for AI.
    val fallbackAuthorName =
        entry.author.name
            .trim()
            .ifEmpty { null }
    // Me and partner prefer the caller-supplied name, then the entry's author name, then the
    // role's label. AI uses the author name or a fixed product name.
    return when (entry.author.actor) {
        WorldActor.ME ->
            currentProfileName?.trim()?.ifEmpty { null }
                ?: fallbackAuthorName
                ?: WorldActor.ME.label
        WorldActor.PARTNER ->
            partnerDisplayName?.trim()?.ifEmpty { null }
                ?: fallbackAuthorName
                ?: WorldActor.PARTNER.label
        WorldActor.AI ->
            fallbackAuthorName
                ?: "聆伴"
    }
}

fun presentWorldEntry(
    entry: WorldEntry,
    partnerActualName: String?,
    partnerDisplayName: String?,
): WorldEntry {
    // Manual posts are returned unchanged. Every other source has its text fields rewritten with
    // the partner's display name.
    if (entry.source == WorldSource.MANUAL_POST) {
        return entry
    }
    // Title, body, media labels, meta values and, when present, the detail's title, body and
    // highlights all get the same name replacement.
    return entry.copy(
        title = presentWorldStructuredText(entry.title, partnerActualName, partnerDisplayName),
        body = presentWorldStructuredText(entry.body, partnerActualName, partnerDisplayName),
        media =
            entry.media.map { item ->
                item.copy(
                    label = presentWorldStructuredText(item.label, partnerActualName, partnerDisplayName),
                )
            },
        meta =
            entry.meta.map { item ->
                item.copy(
                    value = presentWorldStructuredText(item.value, partnerActualName, partnerDisplayName),
                )
            },
        detail =
            entry.detail?.copy(
                title = presentWorldStructuredText(entry.detail.title, partnerActualName, partnerDisplayName),
                body = presentWorldStructuredText(entry.detail.body, partnerActualName, partnerDisplayName),
                highlights =
                    entry.detail.highlights.map { item ->
                        presentWorldStructuredText(item, partnerActualName, partnerDisplayName)
                    },
            ),
    )
}

fun presentWorldStructuredText(
    text: String,
    partnerActualName: String?,
    partnerDisplayName: String?,
): String {
    val actualName = partnerActualName?.trim()?.ifEmpty { null }
    val displayName = partnerDisplayName?.trim()?.ifEmpty { null }
    // No replacement happens when either name is blank or both match. For example, actual "X" and
    // display "Y" turn "X read a book" into "Y read a book", while actual "X" with display "X"
    // returns the text as is.
    if (actualName == null || displayName == null || actualName == displayName) {
        return text
    }
    // Every occurrence is replaced, including ones inside longer words that contain the actual
    // name.
    return text.replace(actualName, displayName)
}

private fun buildTimelineSections(entries: List<WorldEntry>): List<WorldTimelineSection> {
    // Insertion-ordered grouping: sections appear in the order their first entry occurs, and later
    // entries from the same day join that section even if other days came between.
    val grouped = linkedMapOf<String, MutableList<WorldEntry>>()
    entries.forEach { entry ->
        val key = dateKey(entry.publishedAtEpochMs)
        grouped.getOrPut(key) { mutableListOf() }.add(entry)
    }
    return grouped.map { (key, sectionEntries) ->
        val latestEpoch = sectionEntries.first().publishedAtEpochMs
        WorldTimelineSection(
            key = key,
            monthLabel = sectionMonthLabel(latestEpoch),
            dayLabel = sectionDayLabel(latestEpoch),
            entries = sectionEntries,
        )
    }
}

/**
 * Formatted in the device's default time zone, so entries near midnight can fall into different
 * sections on devices in different zones.
 */
private fun dateKey(epochMs: Long): String = SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(Date(epochMs))

/**
 * Month label such as "3月" for March, without a leading zero.
 */
private fun sectionMonthLabel(epochMs: Long): String = SimpleDateFormat("M月", Locale.CHINA).format(Date(epochMs))

/**
 * Two-digit day of month, for example "05".
 */
private fun sectionDayLabel(epochMs: Long): String = SimpleDateFormat("dd", Locale.CHINA).format(Date(epochMs))

/**
 * 24-hour clock: 21:07 stays "21:07".
 */
internal fun formatFeedMetaTime(epochMs: Long): String = SimpleDateFormat("HH:mm", Locale.CHINA).format(Date(epochMs))

private fun formatWorldAudioDuration(durationMs: Int?): String {
    // Rounds up to whole seconds after clamping negatives to zero. For example, 1500 ms gives 2
    // and 1 ms gives 1, while 0 ms or null gives 0 and the under-one-second label.
    val totalSeconds = ((durationMs ?: 0).coerceAtLeast(0) + 999) / 1000
    return when {
        totalSeconds > 0 -> "${totalSeconds}s"
        else -> "未满 1s"
    }
}

private fun decodeSampledBitmapFromFile(
    localFilePath: String,
    maxDimensionPx: Int,
): android.graphics.Bitmap? {
    val boundsOptions =
        BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }
    // The first pass reads only the bounds. An unreadable file leaves the sizes at zero or below,
    // and null is returned.
    BitmapFactory.decodeFile(localFilePath, boundsOptions)
    val width = boundsOptions.outWidth
    val height = boundsOptions.outHeight
    if (width <= 0 || height <= 0) {
        return null
    }

    var sampleSize = 1
    // Doubles until both sides fit. For example, 4000×3000 with a 1600 limit goes 1, 2, 4, giving
    // 1000×750.
    while (width / sampleSize > maxDimensionPx || height / sampleSize > maxDimensionPx) {
        sampleSize *= 2
    }

    val decodeOptions =
        BitmapFactory.Options().apply {
            inSampleSize = sampleSize
        }
    // The second pass decodes at the chosen power-of-two sample size, and may still return null if
    // decoding fails.
    return BitmapFactory.decodeFile(localFilePath, decodeOptions)
}

internal fun pickedLocalImageFromPayload(payload: JSONObject): PickedLocalImage {
    // optString gives "" for a missing key, so a missing or blank path throws. Blank mime type and
    // file name become null.
    val localFilePath =
        payload.optString("localFilePath").trim().ifEmpty {
            throw IllegalStateException("选中的图片暂时不可用。")
        }
    return PickedLocalImage(
        localFilePath = localFilePath,
        mimeType = payload.optString("mimeType").trim().ifEmpty { null },
        fileName = payload.optString("fileName").trim().ifEmpty { null },
    )
}

internal fun WorldMedia.previewUrl(): String? {
    // Prefers the dedicated preview URL, then the general signed URL. Both are trimmed, and blank
    // values are skipped.
    previewSignedUrl
        ?.trim()
        ?.takeIf { it.isNotEmpty() }
        ?.let { return it }
    return signedUrl
        ?.trim()
        ?.takeIf { it.isNotEmpty() }
}

internal fun WorldMedia.playbackUrl(): String? {
    // The same fallback order as previewUrl, using the playback-specific URL first.
    playbackSignedUrl
        ?.trim()
        ?.takeIf { it.isNotEmpty() }
        ?.let { return it }
    return signedUrl
        ?.trim()
        ?.takeIf { it.isNotEmpty() }
}

private fun resolveDraftPreviewLocalPath(item: WorldDraftMedia): String? {
    // A blank or missing stored payload gives no local path, and the tile then previews from its
    // signed URL.
    return item.localPayloadJson
        ?.trim()
        ?.takeIf { it.isNotEmpty() }
        ?.let(::worldDraftPayloadLocalFilePath)
}

private fun worldDraftMediaFromPickerPayload(payload: JSONObject): WorldDraftMedia {
    // The file name becomes the label. When it is blank, a kind-specific default label is used.
    val label = payload.optString("fileName").trim()
    // The kind is matched case-insensitively. Any value other than video or audio, including a
    // missing one, is treated as an image.
    val kind =
        when (payload.optString("kind").trim().lowercase(Locale.ROOT)) {
            "video" -> WorldMediaKind.VIDEO
            "audio" -> WorldMediaKind.AUDIO
            else -> WorldMediaKind.IMAGE
        }
    val displayLabel =
        label.ifEmpty {
            when (kind) {
                WorldMediaKind.IMAGE -> "图片"
                WorldMediaKind.VIDEO -> "视频"
                WorldMediaKind.AUDIO -> "音频"
            }
        }
    // The draft id is the local file path, or the data URL, or the display label, whichever comes
    // first non-empty. Removing media later uses this id.
    val source =
        payload.optString("localFilePath").trim().ifEmpty { null }
            ?: payload.optString("dataUrl").trim().ifEmpty { null }
            ?: displayLabel
    // The whole picker payload is stored normalised, so the local path for previews can be read
    // back later.
    return WorldDraftMedia(
        id = source,
        label = displayLabel,
        kind = kind,
        mimeType = payload.optString("mimeType").trim().ifEmpty { null },
        localPayloadJson = payload.toString().let(::normalizeWorldDraftLocalPayloadJson),
    )
}

/** Play or pause glyph of an audio row; dimmed while the audio cannot be played. */
@Composable
private fun WorldAudioPlayIndicator(enabled: Boolean, isPlaying: Boolean) {
    // The glyph and its description switch together between pause and play.
    Icon(
        imageVector = if (isPlaying) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
        contentDescription = if (isPlaying) "暂停" else "播放",
        tint = if (enabled) PairWorldPalette.ink else PairWorldPalette.inkFaint,
    )
}
