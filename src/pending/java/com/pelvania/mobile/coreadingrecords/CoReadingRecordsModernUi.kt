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

/**
 * Skip distance in milliseconds: 15 seconds per skip.
 */
private val coReadingModernSkipMs = 15_000L
private val coReadingModernAvatarSize = 40.dp
private val coReadingModernAvatarOverlap = 4.dp
private val coReadingModernSkipButtonSize = 48.dp
private val coReadingModernPlaybackButtonSize = 64.dp
private val coReadingModernDeleteProgressSize = 18.dp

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
    val motionProfile = rememberListenBondMotionProfile()
    // Keyed on selectedRecordId, so moving from one detail to another also animates, using the
    // forward slide because the target is non-null. Each slide covers a quarter of the width: on a
    // 400 px wide screen, the pages move 100 px.
    AnimatedContent(
        targetState = state.selectedRecordId,
        modifier = modifier.fillMaxSize(),
        transitionSpec = {
            // Opening a detail slides forward; returning to the list slides back.
            if (targetState != null) {
                (fadeIn(listenBondFadeAnimationSpec(motionProfile)) +
                    slideInHorizontally(
                        animationSpec = listenBondPageEnterAnimationSpec(motionProfile),
                        initialOffsetX = { fullWidth -> fullWidth / 4 },
                    )) togetherWith
                    (fadeOut(listenBondFadeAnimationSpec(motionProfile)) +
                        slideOutHorizontally(
                            animationSpec = listenBondPageExitAnimationSpec(motionProfile),
                            targetOffsetX = { fullWidth -> -fullWidth / 4 },
                        ))
            } else {
                (fadeIn(listenBondFadeAnimationSpec(motionProfile)) +
                    slideInHorizontally(
                        animationSpec = listenBondPageEnterAnimationSpec(motionProfile),
                        initialOffsetX = { fullWidth -> -fullWidth / 4 },
                    )) togetherWith
                    (fadeOut(listenBondFadeAnimationSpec(motionProfile)) +
                        slideOutHorizontally(
                            animationSpec = listenBondPageExitAnimationSpec(motionProfile),
                            targetOffsetX = { fullWidth -> fullWidth / 4 },
                        ))
            }
        },
        label = "co-reading-record-surface-transition",
    ) { selectedRecordId ->
        val record = state.records.firstOrNull { item -> item.id == selectedRecordId }
        // A null record covers both no selection and a selected id that is no longer in
        // state.records, so either case falls back to the list instead of showing an empty detail.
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
            val playbackStatus = resolveCoReadingModernPlaybackStatus(state = state, record = record)
            // The passed playbackErrorMessage wins; the state's own error is shown only when this
            // record is the one playing, so another record's failure never appears here. Loading
            // is likewise tied to this record's id.
            CoReadingModernDetail(
                record = record,
                viewerAccountId = viewerAccountId,
                playbackStatus = playbackStatus,
                playbackLoading = state.detailLoadingRecordId == record.id,
                playbackLoadError = state.detailErrorMessage,
                detailPlaybackPositionMs = state.detailPlaybackPositionMs,
                playbackError = playbackErrorMessage ?: state.takeIf { state -> state.playingRecordId == record.id }?.playbackErrorMessage,
                onCloseDetail = onCloseDetail,
                onTogglePlayback = { onTogglePlayback(record) },
                onSeekDetail = { positionMs -> onSeekDetail(record, positionMs) },
            )
        }
    }
}
