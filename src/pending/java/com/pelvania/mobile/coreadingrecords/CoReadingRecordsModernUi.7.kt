package com.pelvania.mobile.coreadingrecords

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.FastForward
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import com.pelvania.mobile.app.ListenBondBackButton
import com.pelvania.mobile.app.ListenBondSpacing
import com.pelvania.mobile.app.LocalMobileSurfaceActive
import com.pelvania.mobile.app.rememberListenBondColors
import com.pelvania.mobile.app.rememberListenBondMotionProfile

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
    // A null or negative duration counts as 0, which means the duration is unknown.
    val durationMs = record.durationMs?.coerceAtLeast(0L) ?: 0L
    // 时长未知时不限制进度上限。
    val seekLimitMs = durationMs.takeIf { it > 0L } ?: Long.MAX_VALUE
    // The playback position is clamped, so it is never below 0 and never past the known duration.
    val renderedPositionMs = playbackPositionMs.coerceIn(0L, seekLimitMs)
    // The drag position is kept apart from playback so incoming position updates don't pull the
    // thumb back mid-drag. It is keyed by record.id, so opening another record drops any
    // unfinished drag.
    var pendingSeekMs by remember(record.id) { mutableStateOf<Long?>(null) }
    // While a drag is in progress the slider, time label and highlight follow the drag; otherwise
    // they follow the clamped playback position.
    val sliderPositionMs = pendingSeekMs ?: renderedPositionMs
    // sliderPositionMs is a key, so the highlighted line follows the thumb during a drag, before
    // any seek is sent.
    val activeLineIndex = remember(record.id, record.transcript, sliderPositionMs, durationMs) {
        resolveCoReadingTranscriptLineIndex(record.transcript, sliderPositionMs, durationMs)
    }
    val transcriptListState = rememberLazyListState()

    // 高亮行变化时把它滚动到可见位置；减弱动效时直接跳转。
    LaunchedEffect(record.id, activeLineIndex, active) {
        if (active && activeLineIndex >= 0) {
            if (motionProfile.reducedMotion) {
                transcriptListState.scrollToItem(activeLineIndex)
            } else {
                transcriptListState.animateScrollToItem(activeLineIndex)
            }
        }
    }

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
            CoReadingModernAvailability(record.availability)

            CoReadingModernPlaybackStatus(status = playbackStatus)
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
            // An empty transcript shows a message in its place. Taken-down content gets its own
            // wording.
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
                    itemsIndexed(
                        items = record.transcript,
                        key = { index, _ -> index },
                    ) { index, line ->
                        CoReadingModernTranscriptLine(
                            index = index,
                            line = line,
                            activeLineIndex = activeLineIndex,
                            colors = colors,
                        )
                    }
                }
            }

            Spacer(Modifier.height(ListenBondSpacing.xl3))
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
                // The skip buttons use the same condition as the play button's canPlay.
                val controlsEnabled = record.canPlay &&
                    playbackStatus != CoReadingRecordPlaybackStatus.UNAVAILABLE
                CoReadingModernSkipButton(
                    icon = Icons.Rounded.FastForward,
                    rotation = -1f,
                    label = "后退15秒",
                    enabled = controlsEnabled,
                    onClick = { onSeek((renderedPositionMs - 15_000L).coerceAtLeast(0L)) },
                )
                CoReadingModernPlayButton(
                    status = playbackStatus,
                    isPlaying = playbackStatus == CoReadingRecordPlaybackStatus.PLAYING,
                    isBusy = playbackStatus == CoReadingRecordPlaybackStatus.HYDRATING_DETAIL ||
                        playbackStatus == CoReadingRecordPlaybackStatus.PREPARING,
                    canPlay = record.canPlay &&
                        playbackStatus != CoReadingRecordPlaybackStatus.UNAVAILABLE,
                    onClick = onTogglePlayback,
                )
                CoReadingModernSkipButton(
                    icon = Icons.Rounded.FastForward,
                    label = "前进15秒",
                    enabled = controlsEnabled,
                    onClick = { onSeek((renderedPositionMs + 15_000L).coerceAtMost(seekLimitMs)) },
                )
            }
            playbackErrorMessage?.let { message ->
                Spacer(Modifier.height(ListenBondSpacing.md))
                CoReadingModernInlineNotice(message = message)
            }

            Spacer(Modifier.height(ListenBondSpacing.pageBottom))
        }

        // The back button is drawn after the column inside the Box, so it sits on top of the
        // content at the same top-start padding.
        ListenBondBackButton(
            onClick = onBack,
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(
                    start = ListenBondSpacing.pageHorizontal,
                    top = ListenBondSpacing.pageTop,
                ),
        )
    }
}
