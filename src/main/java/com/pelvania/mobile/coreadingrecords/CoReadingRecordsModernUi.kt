/*
 * Renders the co-reading records screen in Compose. It shows either a tabbed, pull-to-refresh list
 * of record cards or one record's detail page with participants, transcript, seek bar and playback
 * controls. The selected record id in CoReadingRecordsUiState picks the page, and every user
 * action is passed out through callbacks rather than changing state here. Screen-local UI state is
 * kept in remembered Compose state: tab bounds for the indicator, menu and delete-dialog flags,
 * and a pending slider seek. Work that should stop off screen, such as paging, transcript
 * auto-scroll, delete menus and avatar loading, checks LocalMobileSurfaceActive. The file ends
 * with plain helpers that map statuses to Chinese labels, build transcript keys and format clock
 * and date text.
 */
package com.pelvania.mobile.coreadingrecords

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelvania.mobile.app.listenBondFadeAnimationSpec
import com.pelvania.mobile.app.listenBondPageEnterAnimationSpec
import com.pelvania.mobile.app.listenBondPageExitAnimationSpec
import com.pelvania.mobile.app.rememberListenBondMotionProfile
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import com.pelvania.mobile.app.ListenBondSpacing
import com.pelvania.mobile.app.LocalMobileSurfaceActive
import com.pelvania.mobile.app.rememberListenBondColors
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.distinctUntilChanged
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextOverflow
import com.pelvania.mobile.app.ListenBondInteractionFeedback
import com.pelvania.mobile.app.listenBondPressable
import com.pelvania.mobile.app.listenBondTimedAnimationSpec
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInVertically
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.delay
import kotlin.ranges.coerceAtMost
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.TextButton
import androidx.compose.ui.draw.clip
import com.pelvania.mobile.app.ListenBondModuleSurface
import com.pelvania.mobile.app.ListenBondShapes
import com.pelvania.mobile.app.ListenBondTextAction
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.rounded.FastForward
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.ui.text.style.TextAlign
import com.pelvania.mobile.app.ListenBondBackButton
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material3.Surface
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.zIndex
import coil.compose.AsyncImage
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.Color
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

private val coReadingModernSkipMs = 15_000L
/**
 * The round skip buttons are 48 dp, the play button 64 dp, and the in-card deletion spinner 18 dp;
 * the detail controls size themselves from these values.
 */
private val coReadingModernSkipButtonSize = 48.dp
private val coReadingModernPlaybackButtonSize = 64.dp
private val coReadingModernDeleteProgressSize = 18.dp
private val CoSelectedTextAccent = Color(0xFF2A2438)
/**
 * This is a fixed tint for the record card's overflow icon. It comes from this constant, not from
 * rememberListenBondColors, so it stays the same whatever the theme colours are.
 */
private val CoUnselectedTextAccent = Color(0xFF8C8599)

/**
 * Top-level switch between list and detail. The detail page is shown only when
 * state.selectedRecordId matches a record in state.records. Every callback is passed straight
 * through, except playback and seek, which are bound to the shown record before being handed down.
 */
@Composable
internal fun CoReadingModernContent(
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
    // The motion profile is read once and shared by both transition branches, so opening and
    // closing a detail use the same fade and page timing.
    val motionProfile = rememberListenBondMotionProfile()
    // Keyed on selectedRecordId, so moving from one detail to another also animates, using the
    // forward slide because the target is non-null. Each slide covers the motion profile's page
    // offset fraction of the width.
    AnimatedContent(
        targetState = state.selectedRecordId,
        modifier = modifier.fillMaxSize(),
        transitionSpec = {
            // Opening a detail slides forward; returning to the list slides back.
            if (targetState != null) {
                (fadeIn(listenBondFadeAnimationSpec(motionProfile)) +
                    slideInHorizontally(
                        animationSpec = listenBondPageEnterAnimationSpec(motionProfile),
                        initialOffsetX = CoReadingModernContentPageOffset1(motionProfile),
                    )) togetherWith
                    (fadeOut(listenBondFadeAnimationSpec(motionProfile)) +
                        slideOutHorizontally(
                            animationSpec = listenBondPageExitAnimationSpec(motionProfile),
                            targetOffsetX = CoReadingModernContentPageOffset2(motionProfile),
                        ))
            } else {
                (fadeIn(listenBondFadeAnimationSpec(motionProfile)) +
                    slideInHorizontally(
                        animationSpec = listenBondPageEnterAnimationSpec(motionProfile),
                        initialOffsetX = CoReadingModernContentPageOffset3(motionProfile),
                    )) togetherWith
                    (fadeOut(listenBondFadeAnimationSpec(motionProfile)) +
                        slideOutHorizontally(
                            animationSpec = listenBondPageExitAnimationSpec(motionProfile),
                            targetOffsetX = CoReadingModernContentPageOffset4(motionProfile),
                        ))
            }
        },
        label = "co-reading-record-surface-transition",
    ) { selectedRecordId ->
        val record = state.records.firstOrNull { item -> item.id == selectedRecordId }
        // There are two ways to get here: no id is selected, or the id is missing from
        // state.records, for example after the record left the loaded list. In both cases the list
        // is shown. If a non-null id is not found, the list still enters with the forward slide,
        // because the transition spec only checks whether the target is null.
        if (record == null) {
            CoReadingModernList(
                state = state,
                playbackErrorMessage = playbackErrorMessage,
                onSelectTab = onSelectTab,
                onOpenDetail = onOpenDetail,
                onDeleteAction = onDeleteAction,
                onLoadDebugSample = onLoadDebugSample,
                listState = listState,
                onRefresh = onRefresh,
                onLoadMore = onLoadMore,
                onRetry = onRetry,
            )
        } else {
            // A status is only worked out for the record that is shown. For any other record the
            // helper returns IDLE or UNAVAILABLE and does not look at the shared playback status.
            val playbackStatus = resolveCoReadingModernPlaybackStatus(state = state, record = record)
            // detailLoading is true only when the record being loaded is this one. An explicit
            // playbackErrorMessage argument takes priority. Otherwise the state's playback error
            // is shown, but only if this record is the one playing, so an error from another
            // record does not leak onto this page.
            CoReadingModernDetail(
                record = record,
                viewerAccountId = viewerAccountId,
                playbackStatus = playbackStatus,
                detailLoading = state.detailLoadingRecordId == record.id,
                detailErrorMessage = state.detailErrorMessage,
                playbackPositionMs = state.detailPlaybackPositionMs,
                playbackErrorMessage = playbackErrorMessage ?: state.takeIf { state -> state.playingRecordId == record.id }?.playbackErrorMessage,
                onBack = onCloseDetail,
                onTogglePlayback = CoReadingModernContentTogglePlayback(onTogglePlayback, record),
                onSeek = CoReadingModernContentSeekDetail(onSeekDetail, record),
            )
        }
    }
}

/**
 * Builds the list page: a title, the tab strip, and a pull-to-refresh area whose content animates
 * when the tab changes. Paging is started from here by watching listState.
 */
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
private fun CoReadingModernList(
    state: CoReadingRecordsUiState,
    playbackErrorMessage: String?,
    onSelectTab: (CoReadingRecordsTab) -> Unit,
    onOpenDetail: (String) -> Unit,
    onDeleteAction: (CoReadingRecord, CoReadingRecordDeleteAction) -> Unit,
    onLoadDebugSample: (() -> Unit)?,
    listState: LazyListState,
    onRefresh: () -> Unit,
    onLoadMore: () -> Unit,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = rememberListenBondColors()
    // The deep-link notice text is set only while state.deepLinkMissingRecordId is non-null. The
    // body receives null when there is nothing to report.
    val deepLinkMessage = state.deepLinkMissingRecordId?.let { "这条共读记录暂时不可用，请从列表选择其他记录。" }
    // The sample action label and message are set only when a debug-sample callback was supplied.
    // Without one, the body gets nulls and cannot offer the action.
    val samplePracticeActionLabel = onLoadDebugSample?.let { "加载调试样本" }
    val samplePracticeMessage = onLoadDebugSample?.let { "当前没有共读数据。可加载一条 2 分 30 秒的长字幕样本，用于检查滚动效果。" }
    val listenBondMotionProfile = rememberListenBondMotionProfile()
    // visibleRecords is read once here. The same list goes into the tab body, and its size is used
    // as a key of the paging effect below, so both see the same records.
    val visibleRecords = state.visibleRecords

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(colors.backgroundPage)
            .padding(
                horizontal = ListenBondSpacing.pageHorizontal,
                vertical = ListenBondSpacing.pageTop,
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "共读收藏",
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.SemiBold,
            color = colors.textPrimary,
        )
        Spacer(modifier = Modifier.height(ListenBondSpacing.xl5))
        // The strip only reports tab taps through onSelectTab. The selected tab comes back in
        // through state.selectedTab, so the strip never changes selection on its own.
        CoReadingModernTabStrip(state.tabs, state.selectedTab, onSelectTab)
        Spacer(modifier = Modifier.height(ListenBondSpacing.xl3))

        // The refresh spinner is driven by state.refreshing. A pull calls onRefresh, and the
        // spinner keeps showing until the state says refreshing has ended.
        PullToRefreshBox(
            isRefreshing = state.refreshing,
            onRefresh = onRefresh,
            modifier = Modifier.fillMaxSize(),
        ) {
            // The transition object is remembered per motion profile, so recomposition does not
            // rebuild it unless the profile changes.
            val motionTransition = remember(listenBondMotionProfile) {
                CoReadingModernListTransition(listenBondMotionProfile)
            }

            // Keyed on the selected tab, so switching tabs animates the whole body.
            // CoReadingModernListBody returns the content, which is called with this
            // AnimatedContent scope and the tab being shown.
            AnimatedContent(
                targetState = state.selectedTab,
                transitionSpec = motionTransition,
                modifier = Modifier.fillMaxSize(),
                label = "co-reading-tab-content",
            ) { selectedTab ->
                CoReadingModernListBody(
                    state,
                    visibleRecords,
                    deepLinkMessage,
                    samplePracticeActionLabel,
                    onLoadDebugSample,
                    onRetry,
                    samplePracticeMessage,
                    listState,
                    colors,
                    playbackErrorMessage,
                    onOpenDetail,
                    onDeleteAction,
                )(this, selectedTab)
            }
        }
    }

    // Paging only runs while the mobile surface is active, so a screen kept alive in the
    // background does not ask for more records.
    val isActive = LocalMobileSurfaceActive.current
    // Watches the scroll position and asks for the next page while this surface is active.
    LaunchedEffect(listState, visibleRecords.size, state.hasMore, state.loadingMore, isActive) {
        // When the surface is inactive the effect ends without collecting anything. It starts
        // again when isActive turns true, because isActive is one of its keys.
        if (!isActive) {
            return@LaunchedEffect
        }
        // The collector holds the visibleRecords and state from launch time. The effect keys
        // include the record count, hasMore and loadingMore, so a new collector with fresh values
        // replaces the old one whenever these change. distinctUntilChanged stops the collector
        // running again for the same scroll value.
        snapshotFlow(CoReadingModernListLastIndex(listState))
            .distinctUntilChanged()
            .collect(CoReadingModernListScrollCollector(visibleRecords, state, onLoadMore))
    }
}

private fun coReadingScrollPosition(listState: LazyListState): () -> Pair<Int, Int> =
    {
        listState.firstVisibleItemIndex to listState.firstVisibleItemScrollOffset
    }

/**
 * The next page is asked for once the first visible record is within three of the last one.
 */
internal fun shouldRequestCoReadingRecordsNextPage(
    firstVisibleIndex: Int,
    recordCount: Int,
    hasMore: Boolean,
    loadingMore: Boolean,
): Boolean = recordCount > 0 && hasMore && !loadingMore && firstVisibleIndex >= recordCount - 3

private fun coReadingLoadMoreCollector(
    visibleRecords: List<CoReadingRecord>,
    state: CoReadingRecordsUiState,
    onLoadMore: () -> Unit,
): FlowCollector<Pair<Int, Int>> =
    FlowCollector {
        val first = it.first
        if (shouldRequestCoReadingRecordsNextPage(first, visibleRecords.size, state.hasMore, state.loadingMore)) {
            onLoadMore()
        }
    }

// Tab strip of the co-reading records screen: lays out the tabs and draws an animated
// indicator under the selected tab, sized to the width of its label text.
@Composable
private fun CoReadingModernTabStrip(
    tabs: List<CoReadingRecordsTabModel>,
    selectedTab: CoReadingRecordsTab,
    onSelectTab: (CoReadingRecordsTab) -> Unit,
) {
    // Tab strip: each tab box records its bounds and text width into state maps. The indicator is
    // worked out from the selected tab's entries and animated toward them.
    val colors = rememberListenBondColors()
    val motionProfile = rememberListenBondMotionProfile()
    val density = LocalDensity.current
    // The maps are filled from layout callbacks, so they are empty on the first frame. Until the
    // selected tab has been measured there are no indicator bounds.
    val tabWrapperBounds = remember { mutableStateMapOf<CoReadingRecordsTab, CoReadingModernTabWrapperBounds>() }
    // These are label text widths in pixels. They let the indicator match the text instead of the
    // whole padded touch target.
    val tabIndicatorWidths = remember { mutableStateMapOf<CoReadingRecordsTab, Int>() }
    val tabScrollState = rememberScrollState()
    // If the label has not been measured yet, the indicator falls back to the box width. Example:
    // box left 100, width 120, text 80 gives indicator left 100 + (120 - 80) / 2 = 120 and width
    // 80. coerceAtLeast(0f) keeps the left edge from moving before the box when the text is at
    // least as wide as the box.
    val selectedIndicatorBounds = tabWrapperBounds[selectedTab]?.let { selectedBounds ->
        val selectedIndicatorWidth = tabIndicatorWidths[selectedTab]?.toFloat()
            ?: selectedBounds.widthPx
        CoReadingModernTabIndicatorBounds(
            leftPx = selectedBounds.leftPx + ((selectedBounds.widthPx - selectedIndicatorWidth) / 2f)
                .coerceAtLeast(0f),
            widthPx = selectedIndicatorWidth,
        )
    }
    // Left edge and width animate separately, over the profile's page duration. With no bounds
    // both targets are 0, and the width check in drawBehind then hides the indicator.
    val indicatorLeft = animateFloatAsState(
        targetValue = selectedIndicatorBounds?.leftPx ?: 0f,
        animationSpec = listenBondTimedAnimationSpec(motionProfile, motionProfile.pageDurationMs.toLong()),
        label = "co-reading-tab-indicator-left",
    )
    val indicatorWidth = animateFloatAsState(
        targetValue = selectedIndicatorBounds?.widthPx ?: 0f,
        animationSpec = listenBondTimedAnimationSpec(motionProfile, motionProfile.pageDurationMs.toLong()),
        label = "co-reading-tab-indicator-width",
    )
    // The indicator's thickness is the xxs spacing converted to pixels. It sits flush with the
    // bottom of the Row, and its corner radius is half this thickness, so both ends are round.
    val indicatorHeightPx = with(density) { ListenBondSpacing.xxs.toPx() }

    // drawBehind comes after horizontalScroll in the modifier chain. The indicator is therefore
    // drawn with the scrolled content, in the same coordinates that positionInParent reports for
    // each tab box.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(tabScrollState)
            .drawBehind {
                // A zero width means no tab has been measured yet, or the animation is still at
                // its start value, so nothing is drawn.
                if (indicatorWidth.value > 0f) {
                    drawRoundRect(
                        color = colors.accentHighlight,
                        topLeft = Offset(indicatorLeft.value, size.height - indicatorHeightPx),
                        size = Size(indicatorWidth.value, indicatorHeightPx),
                        cornerRadius = CornerRadius(indicatorHeightPx / 2f),
                    )
                }
            },
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        // Each tab box is at least 48 dp in both directions. Its position in the Row is written on
        // every global layout pass, so the indicator follows when the strip scrolls or the layout
        // changes.
        tabs.forEach { tab ->
            Box(
                modifier = Modifier
                    .defaultMinSize(minWidth = 48.dp, minHeight = 48.dp)
                    .onGloballyPositioned { coordinates ->
                        tabWrapperBounds[tab.tab] = CoReadingModernTabWrapperBounds(
                            leftPx = coordinates.positionInParent().x,
                            widthPx = coordinates.size.width.toFloat(),
                        )
                    }
                    .listenBondPressable(
                        onClick = { onSelectTab(tab.tab) },
                        role = Role.Tab,
                        interactionFeedback = ListenBondInteractionFeedback.Subtle,
                        contentDescription = "切换到${tab.label}",
                    )
                    .padding(horizontal = ListenBondSpacing.xs),
                contentAlignment = Alignment.Center,
            ) {
                // Only the selected label uses the primary text colour. Labels are kept to one
                // line and ellipsised, which also limits the width that is measured.
                Text(
                    text = tab.label,
                    style = MaterialTheme.typography.titleSmall,
                    color = if (tab.tab == selectedTab) colors.textPrimary else colors.textTertiary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    onTextLayout = { textLayoutResult ->
                        val textWidth = textLayoutResult.size.width
                        if (tabIndicatorWidths[tab.tab] != textWidth) {
                            // The map is written only when the measured width differs from the
                            // stored one, so a relayout that does not change the width does not
                            // write the state map again.
                            tabIndicatorWidths[tab.tab] = textWidth
                        }
                    },
                    modifier = Modifier.semantics(mergeDescendants = false) {
                        // Selection is exposed to accessibility both as the selected flag and as a
                        // spoken state string, "已选中" or "未选中".
                        selected = tab.tab == selectedTab
                        contentDescription = tab.label
                        stateDescription = if (tab.tab == selectedTab) "已选中" else "未选中"
                    },
                )
            }
        }
    }
}

// Staggered list item: fades its card in after a delay that grows with the index,
// or shows it at once when reduced motion is on.
@Composable
fun CoReadingModernStaggeredItem(
    record: CoReadingRecord,
    index: Int,
    deleting: Boolean,
    onOpen: () -> Unit,
    onDeleteAction: (CoReadingRecordDeleteAction) -> Unit,
) {
    // Staggered entry of one list card. With reduced motion, visible starts true and the card
    // shows at once. Otherwise it starts false and turns true after an index-based delay.
    val profile = rememberListenBondMotionProfile()
    // The state is keyed on the record id and the reduced-motion flag. If a different record lands
    // in this slot, or the setting changes, the entry plays again.
    var visible by remember(record.id, profile.reducedMotion) {
        mutableStateOf(profile.reducedMotion)
    }
    // Keyed the same way as visible, so the delay restarts exactly when the visibility state is
    // reset.
    LaunchedEffect(record.id, profile.reducedMotion) {
        if (!profile.reducedMotion) {
            // The delay is 30 ms per index step. The index is capped at 8, so it never exceeds 240
            // ms. Example: index 3 waits 90 ms, index 12 waits 240 ms, like index 8.
            delay((30L * index.coerceAtMost(8)).coerceAtMost(240L))
            visible = true
        }
    }
    // Entry fades in and slides up from an eighth of the card's height. Exit is only a fade.
    AnimatedVisibility(
        visible = visible,
        enter = fadeIn(listenBondFadeAnimationSpec(profile)) +
                slideInVertically(
                    animationSpec = listenBondPageEnterAnimationSpec(profile),
                    initialOffsetY = { it / 8 },
                ),
        exit = fadeOut(listenBondFadeAnimationSpec(profile)),
    ) {
        CoReadingModernRecordCard(
            record,
            deleting,
            onOpen,
            onDeleteAction,
        )
    }
}

// Card for one co-reading record: title, overview, date and duration,
// plus the delete menu and its confirmation dialog.
@Composable
private fun CoReadingModernRecordCard(
    record: CoReadingRecord,
    deleting: Boolean,
    onOpen: () -> Unit,
    onDeleteAction: (CoReadingRecordDeleteAction) -> Unit
) {
    // Record card. Tapping it opens the record when the record can be opened and is not being
    // deleted. The trailing slot shows either a deletion spinner or an overflow menu that leads to
    // a confirmation dialog.
    val localColors = rememberListenBondColors()
    // The delete menu and its dialog depend on this flag. When the surface becomes inactive, the
    // menu stops showing and the dialog is removed, even though their remembered state is kept.
    val deleteMenuEnabled = LocalMobileSurfaceActive.current
    // The MutableState object is kept alongside the delegated var, so the action helpers below can
    // receive and change the state directly.
    val menuExpandedState = remember { mutableStateOf(false) }
    var menuExpanded by menuExpandedState
    // A non-null value means a delete is waiting for confirmation, and it drives the dialog below.
    // null means no dialog is shown.
    val pendingDeleteActionState = remember { mutableStateOf<CoReadingRecordDeleteAction?>(null) }
    var pendingDeleteAction by pendingDeleteActionState
    // Remembered only against record.category. Other record fields that change do not recompute
    // the action while the category stays the same.
    val deleteAction = remember(record.category) { resolveCoReadingRecordDeleteAction(record) }
    // A blank title becomes "共读记录". The same text is used on screen, in the press label and in the
    // content description.
    val displayTitle = record.title.ifBlank { "共读记录" }

    // The card stays visible but cannot be tapped while the record cannot be opened or is being
    // deleted.
    ListenBondModuleSurface(
        modifier = Modifier
            .fillMaxWidth()
            .clip(ListenBondShapes.rockTeaCard)
            .listenBondPressable(
                enabled = record.canOpen && !deleting,
                onClick = onOpen,
                interactionFeedback = ListenBondInteractionFeedback.Strong,
                role = Role.Button,
                label = "打开《$displayTitle》"
            )
            .semantics(mergeDescendants = false) {
                // Screen readers hear the title together with the category label, plus a state
                // that either invites opening or gives the availability reason it cannot be
                // opened.
                contentDescription = "《$displayTitle》，${categoryLabel(record)}"
                stateDescription = if (record.canOpen) {
                    "点击查看共读详情"
                } else {
                    "${coReadingModernAvailabilityLabel(record.availability)}，不可打开"
                }
            }
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    horizontal = ListenBondSpacing.xl3,
                    vertical = ListenBondSpacing.xl
                ),
            verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.xs)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = displayTitle,
                    modifier = Modifier.weight(1f),
                    color = localColors.textPrimary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.titleMedium
                )
                Spacer(modifier = Modifier.width(ListenBondSpacing.md))
                CoReadingModernCategoryLabel(label = categoryLabel(record))
            }
            Text(
                text = record.overview.ifBlank { "这段共读还没有留下摘要。" },
                color = localColors.textSecondary,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyMedium
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = formatCoReadingModernDate(record.occurredAt),
                    color = localColors.textTertiary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall
                )
                // The duration suffix appears only for a positive duration. null, zero and
                // negative durations leave just the date.
                record.durationMs
                    ?.takeIf { it > 0L }
                    ?.let { durationMs ->
                        Text(
                            text = "  ·  ${formatCoReadingModernClock(durationMs)}",
                            color = localColors.textTertiary,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                // This weighted spacer pushes the spinner or the menu to the far end of the row.
                Spacer(modifier = Modifier.weight(1f))
                // While deleting, the menu is replaced by a spinner and "处理中", so no second delete
                // can be started from this card.
                if (deleting) {
                    Row(
                        modifier = Modifier.semantics(properties = CoReadingModernDeletingSemantics(displayTitle)),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(ListenBondSpacing.xs)
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(coReadingModernDeleteProgressSize),
                            color = localColors.accentHighlight,
                            strokeWidth = 2.dp
                        )
                        Text(
                            text = "处理中",
                            color = localColors.textTertiary,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                } else {
                    // The menu shows as expanded only while the surface is active and the menu was
                    // opened. The open, close and delete helpers receive the remembered states and
                    // the active flag rather than the delegated values.
                    CoReadingModernDeleteMenu(
                        expanded = deleteMenuEnabled && menuExpanded,
                        label = deleteAction.menuLabel,
                        enabled = deleteMenuEnabled,
                        onExpand = CoReadingModernOpenMenuAction(deleteMenuEnabled, menuExpandedState),
                        onDismiss = CoReadingModernCloseMenuAction(menuExpandedState),
                        onDelete = CoReadingModernDeleteMenuAction(deleteMenuEnabled, deleteAction, menuExpandedState, pendingDeleteActionState)
                    )
                }
            }
        }
    }

    // The dialog exists only while a delete is pending and the surface is active. Its confirm
    // button is labelled with the pending action, and both dismissal paths go through the same
    // cancel helper on the pending state.
    if (deleteMenuEnabled) {
        pendingDeleteAction?.let { action ->
            AlertDialog(
                onDismissRequest = CoReadingModernCancelDeleteAction(pendingDeleteActionState),
                confirmButton = {
                    ListenBondTextAction(
                        onClick = CoReadingModernConfirmDeleteAction(onDeleteAction, action, pendingDeleteActionState),
                        danger = true
                    ) {
                        CoReadingModernMenuLabel(action)(this)
                    }
                },
                dismissButton = {
                    TextButton(
                        onClick = CoReadingModernCancelDeleteAction(pendingDeleteActionState),
                        content = CoReadingRecordsModernUiSingletons.`lambda-1`,
                    )
                },
                title = { Text(text = action.menuLabel) },
                text = { Text(text = action.confirmationMessage) }
            )
        }
    }
}

private fun readBooleanState(state: MutableState<Boolean>): Boolean = state.value

private fun writeBooleanState(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun readDeleteActionState(
    state: MutableState<CoReadingRecordDeleteAction?>,
): CoReadingRecordDeleteAction? = state.value

/**
 * Overflow button with a single-item dropdown. Visibility and all three actions are controlled by
 * the caller; the menu keeps no state of its own.
 */
@Composable
private fun CoReadingModernDeleteMenu(
    expanded: Boolean,
    label: String,
    enabled: Boolean,
    onExpand: () -> Unit,
    onDismiss: () -> Unit,
    onDelete: () -> Unit,
) {
    // The Box wraps the button and the menu together, so the dropdown is anchored to the overflow
    // button.
    Box {
        IconButton(
            onClick = onExpand,
            modifier = Modifier.size(40.dp),
            enabled = enabled,
        ) {
            Icon(
                imageVector = Icons.Outlined.MoreHoriz,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = CoUnselectedTextAccent,
            )
        }
        // Whether the menu is open comes only from expanded. A tap outside calls onDismiss, and
        // nothing here closes the menu directly.
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = onDismiss,
        ) {
            DropdownMenuItem(
                text = { CoReadingModernDeleteMenuLabel(label)() },
                onClick = onDelete,
            )
        }
    }
}

/**
 * Detail page. It derives a clamped playback position, a pending slider seek and the active
 * transcript line. Seeks and playback toggles go back to the caller.
 */
@Composable
private fun CoReadingModernDetail(
    record: CoReadingRecord,
    viewerAccountId: String?,
    playbackStatus: CoReadingRecordPlaybackStatus,
    detailLoading: Boolean,
    detailErrorMessage: String?,
    playbackPositionMs: Long,
    playbackErrorMessage: String?,
    onBack: () -> Unit,
    onTogglePlayback: () -> Unit,
    onSeek: (Long) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = rememberListenBondColors()
    val motionProfile = rememberListenBondMotionProfile()
    val active = LocalMobileSurfaceActive.current
    // A null or negative duration becomes 0. The slider, the clock text and the line lookup treat
    // 0 as an unknown length.
    val durationMs = record.durationMs?.coerceAtLeast(0L) ?: 0L
    // 时长未知时不限制进度上限。
    val seekLimitMs = durationMs.takeIf { it > 0L } ?: Long.MAX_VALUE
    // The reported position is kept within 0 and the limit. Example: a position of 200_000 ms with
    // a duration of 150_000 ms is shown as 150_000 ms, which is "02:30".
    val renderedPositionMs = playbackPositionMs.coerceIn(0L, seekLimitMs)
    // Holds the slider value while the user is dragging. It resets for each record, so a drag on
    // one record cannot carry over to another.
    var pendingSeekMs by remember(record.id) { mutableStateOf<Long?>(null) }
    // While dragging, the pending seek replaces the playback position. The thumb, the clock text
    // and the transcript highlight then follow the finger rather than the player.
    val sliderPositionMs = pendingSeekMs ?: renderedPositionMs
    // The index is recomputed whenever the displayed position changes. Dragging the slider
    // therefore moves the highlight before any seek is sent.
    val activeLineIndex = remember(record.id, record.transcript, sliderPositionMs, durationMs) {
        resolveCoReadingTranscriptLineIndex(record.transcript, sliderPositionMs, durationMs)
    }
    val transcriptListState = rememberLazyListState()

    // 高亮行变化时把它滚动到可见位置；减弱动效时直接跳转。
    LaunchedEffect(record.id, activeLineIndex, active) {
        // A negative index means no line is active, and the list is not scrolled. Scrolling also
        // waits until the surface is active again.
        if (active && activeLineIndex >= 0) {
            if (motionProfile.reducedMotion) {
                transcriptListState.scrollToItem(activeLineIndex)
            } else {
                transcriptListState.animateScrollToItem(activeLineIndex)
            }
        }
    }

    // The back button is layered in a Box over the centred column, so it stays in the top-start
    // corner whatever the column contains.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(colors.backgroundPage),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(
                    horizontal = ListenBondSpacing.pageHorizontal,
                    vertical = ListenBondSpacing.pageTop,
                ),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Shows at most two avatars and falls back to placeholders, so the header never
            // renders empty.
            CoReadingModernParticipantStack(
                record = record,
                viewerAccountId = viewerAccountId,
            )

            Spacer(Modifier.height(ListenBondSpacing.xl3))

            Text(
                text = record.title.ifBlank { "共读记录" },
                style = MaterialTheme.typography.headlineSmall,
                color = colors.textPrimary,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(ListenBondSpacing.xs))
            Text(
                text = formatCoReadingModernClock(durationMs),
                style = MaterialTheme.typography.bodyMedium,
                color = colors.textTertiary,
            )
            // Shows nothing for available records. Otherwise it adds the red availability reason
            // below the duration.
            CoReadingModernAvailability(record.availability)

            CoReadingModernPlaybackStatus(status = playbackStatus)
            // The loading row appears only when the state says this record's detail is loading.
            // Other content stays visible underneath it.
            if (detailLoading) {
                Spacer(Modifier.height(ListenBondSpacing.sm))
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(ListenBondSpacing.sm),
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(ListenBondSpacing.xl3),
                        color = colors.accentHighlight,
                    )
                    Text(
                        text = "正在加载共读作品",
                        style = MaterialTheme.typography.bodySmall,
                        color = colors.textSecondary,
                    )
                }
            }
            detailErrorMessage?.let { message ->
                Spacer(Modifier.height(ListenBondSpacing.sm))
                CoReadingModernInlineNotice(message = message)
            }

            Spacer(Modifier.height(ListenBondSpacing.xl3))
            // An empty transcript fills the weighted area with a message. Taken-down content gets
            // its own wording; any other availability gets the generic "no transcript" line.
            if (record.transcript.isEmpty()) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = if (record.availability ==
                            CoReadingRecordAvailability.CONTENT_TAKEN_DOWN
                        ) {
                            "内容已下架"
                        } else {
                            "这条共读暂时没有逐字稿"
                        },
                        style = MaterialTheme.typography.bodyMedium,
                        color = colors.textSecondary,
                        textAlign = TextAlign.Center,
                    )
                }
            } else {
                LazyColumn(
                    state = transcriptListState,
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    contentPadding = PaddingValues(
                        horizontal = ListenBondSpacing.xl,
                        vertical = ListenBondSpacing.xl6,
                    ),
                    verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.xl6),
                ) {
                    // Each line's content comes from CoReadingModernDetailItemContent, which gets
                    // the full transcript and the active index, so it can style the current line.
                    itemsIndexed(
                        items = record.transcript,
                        key = CoReadingModernDetailLineKey::invoke,
                    ) { index, line ->
                        CoReadingModernDetailItemContent(record.transcript, activeLineIndex, colors)(this, index)
                    }
                }
            }

            Spacer(Modifier.height(ListenBondSpacing.xl3))
            // The slider works in fractions of the duration. Example: duration 150_000 ms, drag to
            // 0.5, and the pending seek is 75_000 ms. With an unknown duration the value stays 0
            // and the slider is disabled. Only releasing the slider sends the seek; the pending
            // value is then cleared, so the player position takes over again.
            Slider(
                value = if (durationMs > 0L) sliderPositionMs.toFloat() / durationMs else 0f,
                onValueChange = { fraction ->
                    pendingSeekMs = (fraction * durationMs).toLong().coerceIn(0L, durationMs)
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(ListenBondSpacing.xl6)
                    .semantics {
                        contentDescription = "播放进度"
                        stateDescription =
                            formatCoReadingModernClock(sliderPositionMs) +
                                " / " +
                                formatCoReadingModernClock(durationMs)
                    },
                enabled = record.canPlay && durationMs > 0L,
                onValueChangeFinished = {
                    val target = pendingSeekMs ?: sliderPositionMs
                    pendingSeekMs = null
                    onSeek(target)
                },
                colors = SliderDefaults.colors(
                    thumbColor = colors.accentHighlight,
                    activeTrackColor = colors.accentHighlight,
                    inactiveTrackColor = colors.lineSoft,
                ),
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Text(
                    text = formatCoReadingModernClock(sliderPositionMs),
                    style = MaterialTheme.typography.bodySmall,
                    color = colors.textSecondary,
                )
                Spacer(Modifier.weight(1f))
                Text(
                    text = formatCoReadingModernClock(durationMs),
                    style = MaterialTheme.typography.bodySmall,
                    color = colors.textSecondary,
                )
            }

            Spacer(Modifier.height(ListenBondSpacing.xl))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The skip buttons follow the same rule as the play button: the record must be
                // playable and the status not UNAVAILABLE.
                val controlsEnabled = record.canPlay &&
                    playbackStatus != CoReadingRecordPlaybackStatus.UNAVAILABLE
                // The back-skip reuses the fast-forward icon, mirrored with scaleX -1. It starts
                // from the player position, not the pending slider value, and stops at 0. Example:
                // from 10_000 ms it seeks to 0.
                CoReadingModernSkipButton(
                    icon = Icons.Rounded.FastForward,
                    iconScaleX = -1f,
                    label = "后退15秒",
                    enabled = controlsEnabled,
                    onClick = { onSeek((renderedPositionMs - 15_000L).coerceAtLeast(0L)) },
                )
                // Loading covers both detail hydration and player preparation. The button then
                // shows a spinner in place of the play or pause icon.
                CoReadingModernPlayButton(
                    status = playbackStatus,
                    playing = playbackStatus == CoReadingRecordPlaybackStatus.PLAYING,
                    loading = playbackStatus == CoReadingRecordPlaybackStatus.HYDRATING_DETAIL ||
                        playbackStatus == CoReadingRecordPlaybackStatus.PREPARING,
                    enabled = record.canPlay &&
                        playbackStatus != CoReadingRecordPlaybackStatus.UNAVAILABLE,
                    onClick = onTogglePlayback,
                )
                // The forward skip is capped at the seek limit. With an unknown duration the limit
                // is Long.MAX_VALUE, so in practice the skip is not capped.
                CoReadingModernSkipButton(
                    icon = Icons.Rounded.FastForward,
                    label = "前进15秒",
                    enabled = controlsEnabled,
                    onClick = { onSeek((renderedPositionMs + 15_000L).coerceAtMost(seekLimitMs)) },
                )
            }
            // A playback error is shown under the controls, separate from the detail-loading error
            // shown higher up.
            playbackErrorMessage?.let { message ->
                Spacer(Modifier.height(ListenBondSpacing.md))
                CoReadingModernInlineNotice(message = message)
            }

            Spacer(Modifier.height(ListenBondSpacing.pageBottom))
        }

        // Drawn last in the Box, so it sits above the column's content.
        ListenBondBackButton(
            onBack = onBack,
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(
                    start = ListenBondSpacing.pageHorizontal,
                    top = ListenBondSpacing.pageTop,
                ),
        )
    }
}

private val CoReadingModernAvatarSize = 40.dp

private val CoReadingModernAvatarOverlap = 4.dp

@Composable
private fun CoReadingModernParticipantStack(
    record: CoReadingRecord,
    viewerAccountId: String?,
) {
    // Placeholder participants are shown when none can be resolved for the record.
    val participants = resolveCoReadingDetailParticipants(record, viewerAccountId).ifEmpty {
        when (record.category) {
            CoReadingRecordCategory.TOGETHER_READ -> listOf(
                CoReadingRecordParticipant("self", "我", null),
                CoReadingRecordParticipant("partner", "伙伴", null),
            )

            CoReadingRecordCategory.SELF_READ -> listOf(
                CoReadingRecordParticipant("self", "我", null),
            )

            else -> listOf(
                CoReadingRecordParticipant("reader", "共读", null),
            )
        }
    }.take(2)
    // Avatars overlap slightly; each one is shifted right by this stride.
    val stride = CoReadingModernAvatarSize - CoReadingModernAvatarOverlap
    // Example: two avatars need one 36 dp stride plus one 40 dp avatar, 76 dp in total. A single
    // avatar needs just 40 dp.
    val totalWidth =
        (if (participants.size > 1) stride else 0.dp) + CoReadingModernAvatarSize

    Box(
        modifier = Modifier
            .width(totalWidth)
            .height(CoReadingModernAvatarSize),
        contentAlignment = Alignment.TopStart,
    ) {
        // Each avatar is shifted one stride further right, and its z-index rises with its
        // position, so later avatars overlap earlier ones.
        participants.forEachIndexed { index, participant ->
            CoReadingModernParticipantAvatar(
                participant = participant,
                modifier = Modifier
                    .offset(x = stride * index.toFloat())
                    .size(CoReadingModernAvatarSize)
                    .zIndex(index.toFloat()),
            )
        }
    }
}

/**
 * Circular avatar with a 2 dp ring in the page background colour, which separates it where the
 * avatars overlap.
 */
@Composable
private fun CoReadingModernParticipantAvatar(
    participant: CoReadingRecordParticipant,
    modifier: Modifier = Modifier,
) {
    val colors = rememberListenBondColors()
    val surfaceActive = LocalMobileSurfaceActive.current
    Surface(
        modifier = modifier
            .clip(CircleShape)
            .border(width = 2.dp, color = colors.backgroundPage, shape = CircleShape)
            .semantics {
                contentDescription = "${participant.displayName}，共读参与者"
            },
        shape = CircleShape,
        color = colors.accentSoft,
    ) {
        // Remote avatars are only loaded while the mobile surface is active.
        val avatarUrl = participant.avatarUrl.takeIf { surfaceActive && !it.isNullOrBlank() }
        // When no image can be loaded, or the surface is inactive, the first character of the
        // trimmed name is shown. A blank name shows a person icon instead.
        if (avatarUrl != null) {
            AsyncImage(
                model = avatarUrl,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                val initial = participant.displayName.trim().take(1)
                if (initial.isNotEmpty()) {
                    Text(
                        text = initial,
                        color = colors.textPrimary,
                        style = MaterialTheme.typography.labelLarge,
                    )
                } else {
                    Icon(
                        imageVector = Icons.Rounded.Person,
                        contentDescription = null,
                        tint = colors.textSecondary,
                    )
                }
            }
        }
    }
}

/**
 * Category pill shown next to the card title, in the accent colour on a soft accent background.
 */
@Composable
private fun CoReadingModernCategoryLabel(label: String) {
    val colors = rememberListenBondColors()
    Surface(
        shape = ListenBondShapes.rockTeaTag,
        color = colors.accentSoft,
    ) {
        Text(
            text = label,
            modifier = Modifier.padding(horizontal = ListenBondSpacing.xl, vertical = ListenBondSpacing.xxs),
            color = colors.accent,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

/**
 * Play and pause button. loading swaps the icon for a spinner, but the click still goes through
 * whenever enabled is true.
 */
@Composable
private fun CoReadingModernPlayButton(
    status: CoReadingRecordPlaybackStatus,
    playing: Boolean,
    loading: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val colors = rememberListenBondColors()
    // The spoken action follows only the playing flag: pause while playing, play otherwise.
    val description = if (playing) "暂停共读录音" else "播放共读录音"
    Surface(
        modifier = Modifier
            .size(coReadingModernPlaybackButtonSize)
            .clip(CircleShape)
            .listenBondPressable(
                interactionFeedback = ListenBondInteractionFeedback.Strong,
                onClickLabel = description,
                role = Role.Button,
                enabled = enabled,
                onClick = onClick,
            )
            .semantics {
                contentDescription = description
                // The order matters: a disabled button always reads as unavailable.
                // HYDRATING_DETAIL is checked before the general loading flag, so it says "正在加载"
                // while PREPARING says "正在准备". Any status left over, such as PAUSED, reads as
                // paused.
                stateDescription = when {
                    !enabled -> "暂不可用"
                    status == CoReadingRecordPlaybackStatus.HYDRATING_DETAIL -> "正在加载"
                    loading -> "正在准备"
                    playing -> "播放中"
                    status == CoReadingRecordPlaybackStatus.FAILED -> "播放失败"
                    status == CoReadingRecordPlaybackStatus.IDLE -> "准备就绪"
                    else -> "已暂停"
                }
            },
        shape = CircleShape,
        color = colors.accentHighlight,
        contentColor = colors.primaryButtonText,
    ) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            if (loading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(ListenBondSpacing.xl6),
                    strokeWidth = 2.dp,
                    color = colors.primaryButtonText,
                )
            } else {
                Icon(
                    imageVector = if (playing) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                    contentDescription = null,
                    modifier = Modifier.size(ListenBondSpacing.xl6),
                )
            }
        }
    }
}

// Round 15-second skip button with its caption underneath; iconScaleX lets the icon be mirrored.
@Composable
private fun CoReadingModernSkipButton(
    icon: ImageVector,
    iconScaleX: Float = 1f,
    label: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val colors = rememberListenBondColors()
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        Surface(
            color = colors.accentSoft,
            shape = CircleShape,
            modifier = Modifier
                .size(coReadingModernSkipButtonSize)
                .clip(CircleShape)
                .listenBondPressable(
                    enabled = enabled,
                    onClick = onClick,
                    role = Role.Button,
                    feedback = ListenBondInteractionFeedback.Subtle,
                    label = label,
                ),
        ) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                // The layer lambda is remembered per scale, so its identity does not change across
                // recompositions unless iconScaleX changes.
                val iconLayer: GraphicsLayerScope.() -> Unit = remember(iconScaleX) { { scaleX = iconScaleX } }
                Icon(
                    imageVector = icon,
                    contentDescription = label,
                    tint = colors.accent,
                    modifier = Modifier.graphicsLayer(iconLayer),
                )
            }
        }
        Spacer(modifier = Modifier.height(ListenBondSpacing.xs))
        Text(
            text = "15秒",
            style = MaterialTheme.typography.labelSmall,
            color = colors.textSecondary,
        )
    }
}

@Composable
private fun CoReadingModernAvailability(availability: CoReadingRecordAvailability) {
    // Available records show nothing here. Every other value shows its label from
    // coReadingModernAvailabilityLabel.
    if (availability == CoReadingRecordAvailability.AVAILABLE) return
    Text(
        text = coReadingModernAvailabilityLabel(availability),
        color = MaterialTheme.colorScheme.error,
        style = MaterialTheme.typography.bodySmall,
    )
}

@Composable
private fun CoReadingModernPlaybackStatus(status: CoReadingRecordPlaybackStatus) {
    // IDLE is hidden here, so the status line appears only once playback is doing something or has
    // failed.
    if (status == CoReadingRecordPlaybackStatus.IDLE) return
    val colors = rememberListenBondColors()
    Text(
        text = coReadingModernPlaybackStatusLabel(status),
        color = colors.textTertiary,
        style = MaterialTheme.typography.bodySmall,
    )
}

@Composable
internal fun CoReadingModernEmptyState(
    title: String,
    message: String,
    modifier: Modifier = Modifier,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
) {
    val colors = rememberListenBondColors()
    ListenBondModuleSurface(
        modifier = modifier,
        shape = ListenBondShapes.rockTeaCard,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(ListenBondSpacing.xl6),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.md),
        ) {
            Text(title, color = colors.textPrimary, style = MaterialTheme.typography.titleMedium)
            Text(message, color = colors.textSecondary, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
            // The action button appears only when both a label and a callback are given. Either
            // one alone shows only the title and message.
            if (actionLabel != null && onAction != null) {
                TextButton(onClick = onAction) {
                    CoReadingModernEmptyStateAction(actionLabel)(this)
                }
            }
        }
    }
}

@Composable
internal fun CoReadingModernInlineNotice(message: String) {
    val colors = rememberListenBondColors()
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = ListenBondShapes.rockTeaTag,
        color = MaterialTheme.colorScheme.errorContainer,
    ) {
        // When the theme's onErrorContainer colour is Unspecified, the text uses the screen's
        // primary text colour instead.
        Text(
            text = message,
            modifier = Modifier.padding(ListenBondSpacing.xl),
            color = MaterialTheme.colorScheme.onErrorContainer.takeIf { it != Color.Unspecified } ?: colors.textPrimary,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

private fun resolveCoReadingModernPlaybackStatus(
    state: CoReadingRecordsUiState,
    record: CoReadingRecord,
): CoReadingRecordPlaybackStatus {
    // The checks run in order. A record that cannot be opened reads as UNAVAILABLE even if it is
    // the playing record. Only the playing record gets the shared status; all others are IDLE.
    return when {
        !record.canOpen -> CoReadingRecordPlaybackStatus.UNAVAILABLE
        state.playingRecordId == record.id -> state.playbackStatus
        else -> CoReadingRecordPlaybackStatus.IDLE
    }
}

/**
 * Used both for the detail availability line and for the card's spoken "cannot open" state.
 */
private fun coReadingModernAvailabilityLabel(availability: CoReadingRecordAvailability): String = when (availability) {
    CoReadingRecordAvailability.AVAILABLE -> "可打开"
    CoReadingRecordAvailability.REMOVED_FROM_CO_READING_RECORDS -> "已从回忆册移除"
    CoReadingRecordAvailability.CONTENT_TAKEN_DOWN -> "内容已下架"
    CoReadingRecordAvailability.UNAVAILABLE -> "该作品已不可用"
}

/**
 * Labels match the play button's spoken state strings, except that button reports disabled buttons
 * as unavailable whatever the status.
 */
private fun coReadingModernPlaybackStatusLabel(status: CoReadingRecordPlaybackStatus): String = when (status) {
    CoReadingRecordPlaybackStatus.IDLE -> "准备就绪"
    CoReadingRecordPlaybackStatus.HYDRATING_DETAIL -> "正在加载"
    CoReadingRecordPlaybackStatus.PREPARING -> "正在准备"
    CoReadingRecordPlaybackStatus.PLAYING -> "播放中"
    CoReadingRecordPlaybackStatus.PAUSED -> "已暂停"
    CoReadingRecordPlaybackStatus.FAILED -> "播放失败"
    CoReadingRecordPlaybackStatus.UNAVAILABLE -> "暂不可用"
}

/**
 * The fallback index is always appended, so two lines with the same segment id at different
 * positions still get different keys. Example: segment " a7 " at position 3 gives "a7-3". A null
 * or blank segment id at position 3 with line.index 5 gives "legacy-5-3".
 */
internal fun coReadingModernTranscriptLineKey(line: CoReadingRecordLine, fallbackIndex: Int): String {
    val cleanedSegmentId = line.segmentId?.trim()
    if (!cleanedSegmentId.isNullOrEmpty()) return "$cleanedSegmentId-$fallbackIndex"
    return "legacy-${line.index}-$fallbackIndex"
}

/**
 * Rounds down to whole seconds, and minutes are not folded into hours. Example: 150_000 ms gives
 * "02:30", 3_725_000 ms gives "62:05", and negative input gives "00:00".
 */
private fun formatCoReadingModernClock(durationMs: Long): String {
    val totalSeconds = durationMs.coerceAtLeast(0L) / 1_000L
    // Locale.ROOT keeps the digits ASCII whatever the device locale is.
    return "%02d:%02d".format(Locale.ROOT, totalSeconds / 60, totalSeconds % 60)
}

/**
 * Parses an ISO-8601 instant and formats it in the device's time zone, time first and then the
 * date. Text that is not a valid instant, such as a local date-time without an offset, is
 * reformatted as text instead.
 */
private fun formatCoReadingModernDate(rawTimestamp: String): String {
    val instant = runCatching { Instant.parse(rawTimestamp) }.getOrNull()
    val formatted = if (instant != null) {
        DateTimeFormatter.ofPattern("HH:mm  yyyy.MM.dd", Locale.ROOT)
            .withZone(ZoneId.systemDefault())
            .format(instant)
    } else {
        // Fallback for unparseable input: 'T' becomes a space and every '-' becomes '.', so a
        // date-like string reads close to the formatted style.
        rawTimestamp.trim().replace('T', ' ').replace('-', '.')
    }
    // Blank input, or a fallback that ends up blank, shows "时间未知" instead of an empty label.
    return formatted.ifBlank { "时间未知" }
}
