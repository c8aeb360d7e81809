package com.pelvania.mobile.coreadingrecords

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.pelvania.mobile.app.ListenBondSpacing
import com.pelvania.mobile.app.LocalMobileSurfaceActive
import com.pelvania.mobile.app.rememberListenBondColors
import com.pelvania.mobile.app.rememberListenBondMotionProfile
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.distinctUntilChanged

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
    // Non-null only while a deep-linked record id could not be found; the text does not include
    // the id.
    val deepLinkMessage = state.deepLinkMissingRecordId?.let { "这条共读记录暂时不可用，请从列表选择其他记录。" }
    // Both sample strings are null exactly when no debug loader is given.
    val samplePracticeActionLabel = onLoadDebugSample?.let { "加载调试样本" }
    val samplePracticeMessage = onLoadDebugSample?.let { "当前没有共读数据。可加载一条 2 分 30 秒的长字幕样本，用于检查滚动效果。" }
    val listenBondMotionProfile = rememberListenBondMotionProfile()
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
        CoReadingModernTabStrip(state.tabs, state.selectedTab, onSelectTab)
        Spacer(modifier = Modifier.height(ListenBondSpacing.xl3))

        PullToRefreshBox(
            isRefreshing = state.refreshing,
            onRefresh = onRefresh,
            modifier = Modifier.fillMaxSize(),
        ) {
            // Keyed on the motion profile, so the transition spec is rebuilt only when the profile
            // changes.
            val motionTransition = remember(listenBondMotionProfile) {
                coReadingTabTransition(listenBondMotionProfile)
            }

            AnimatedContent(
                targetState = state.selectedTab,
                transitionSpec = motionTransition,
                modifier = Modifier.fillMaxSize(),
                label = "co-reading-tab-content",
            ) {
                coReadingTabContent(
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
                )
            }
        }
    }

    val isActive = LocalMobileSurfaceActive.current
    // Watches the scroll position and asks for the next page while this surface is active.
    LaunchedEffect(listState, visibleRecords.size, state.hasMore, state.loadingMore, isActive) {
        // An inactive surface collects nothing, so no page is requested while it is inactive;
        // becoming active restarts the effect.
        if (!isActive) {
            return@LaunchedEffect
        }
        // Each key change restarts this collection, so the collector always sees the current
        // record count and paging flags. snapshotFlow emits the current position first, so the
        // check reruns as soon as a page lands, even without scrolling.
        snapshotFlow(coReadingScrollPosition(listState))
            .distinctUntilChanged()
            .collect(coReadingLoadMoreCollector(visibleRecords, state, onLoadMore))
    }
}

/**
 * Pairing index with offset lets distinctUntilChanged pass every scroll movement, not only index
 * changes.
 */
private fun coReadingScrollPosition(listState: LazyListState): () -> Pair<Int, Int> =
    {
        listState.firstVisibleItemIndex to listState.firstVisibleItemScrollOffset
    }

private fun coReadingLoadMoreCollector(
    visibleRecords: List<CoReadingRecord>,
    state: CoReadingRecordsUiState,
    onLoadMore: () -> Unit,
): FlowCollector<Pair<Int, Int>> =
    FlowCollector {
        val first = it.first
        // Only the first visible index drives the decision; offset-only changes still emit but
        // give the same result until the index moves.
        if (shouldRequestCoReadingRecordsNextPage(first, visibleRecords.size, state.hasMore, state.loadingMore)) {
            onLoadMore()
        }
    }
