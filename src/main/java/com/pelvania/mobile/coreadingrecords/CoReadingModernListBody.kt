/*
 * Decides what the records area shows for the selected tab: a spinner, one of three empty states,
 * or a lazy list of the visible records. Each check returns early, so order sets precedence:
 * loading comes before the deep-link message, which comes before an error, which comes before a
 * plain empty list. Every fallback needs visibleRecords to be empty, so once any record is visible
 * the list is drawn even if loading or an error is set. The list items come from
 * CoReadingModernListContent, which receives the same state, messages and callbacks.
 */
package com.pelvania.mobile.coreadingrecords

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.pelvania.mobile.app.ListenBondColors
import com.pelvania.mobile.app.ListenBondSpacing

/**
 * All inputs are captured at construction. invoke ignores the animation scope, and the selected
 * tab only changes the title of the empty list.
 */
internal class CoReadingModernListBody(
    private val state: CoReadingRecordsUiState,
    private val visibleRecords: List<CoReadingRecord>,
    private val deepLinkMissingMessage: String?,
    private val debugSampleActionLabel: String?,
    private val onLoadDebugSample: (() -> Unit)?,
    private val onRetry: () -> Unit,
    private val debugSampleMessage: String?,
    private val listState: LazyListState,
    private val colors: ListenBondColors,
    private val playbackErrorMessage: String?,
    private val onOpenDetail: (String) -> Unit,
    private val onDeleteAction: (CoReadingRecord, CoReadingRecordDeleteAction) -> Unit
) : @Composable (AnimatedContentScope, CoReadingRecordsTab) -> Unit {
    @Composable
    override fun invoke(
        animatedContent: AnimatedContentScope,
        selectedTab: CoReadingRecordsTab
    ) {
        // The spinner shows only when nothing is visible. With records already on screen, a load
        // in progress keeps the list in place.
        if (state.loading && visibleRecords.isEmpty()) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(color = colors.accentHighlight)
            }
            return@invoke
        }
        // This message takes precedence over state.errorMessage: if both are set and there are no
        // records, only the deep-link text appears.
        if (deepLinkMissingMessage != null && visibleRecords.isEmpty()) {
            // When a debug sample loader exists, it replaces retry and comes with its own label.
            // Otherwise the label falls back to 重试 and onRetry runs.
            CoReadingModernEmptyState(
                title = "共读记录不可用",
                message = deepLinkMissingMessage,
                modifier = Modifier.fillMaxWidth(),
                actionLabel = debugSampleActionLabel ?: "重试",
                onAction = onLoadDebugSample ?: onRetry
            )
            return@invoke
        }
        // Reached only when there is no deep-link message, and it uses the same action fallback as
        // the case above.
        if (state.errorMessage != null && visibleRecords.isEmpty()) {
            CoReadingModernEmptyState(
                title = "共读记录暂时不可用",
                message = state.errorMessage,
                modifier = Modifier.fillMaxWidth(),
                actionLabel = debugSampleActionLabel ?: "重试",
                onAction = onLoadDebugSample ?: onRetry
            )
            return@invoke
        }
        // This case has no retry fallback: without a debug sample, both actionLabel and onAction
        // are passed as null.
        if (visibleRecords.isEmpty()) {
            // Only CoReadingRecordsTab.ALL gets its own title, and every other tab shares the
            // type-specific wording.
            val emptyTitle = if (selectedTab == CoReadingRecordsTab.ALL) {
                "还没有共读作品"
            } else {
                "还没有此类型的作品"
            }
            CoReadingModernEmptyState(
                title = emptyTitle,
                message = debugSampleMessage
                    ?: "完成共读并发布后，作品会保存在这里。",
                modifier = Modifier.fillMaxWidth(),
                actionLabel = debugSampleActionLabel,
                onAction = onLoadDebugSample
            )
            return@invoke
        }
        // Built only once records exist. It still receives deepLinkMissingMessage and
        // playbackErrorMessage along with the records.
        val content = CoReadingModernListContent(
            state = state,
            deepLinkMissingMessage = deepLinkMissingMessage,
            playbackErrorMessage = playbackErrorMessage,
            visibleRecords = visibleRecords,
            onOpenDetail = onOpenDetail,
            onDeleteAction = onDeleteAction,
            colors = colors
        )
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
            contentPadding = PaddingValues(bottom = ListenBondSpacing.pageBottom),
            verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.xl3),
            content = content
        )
    }
}
