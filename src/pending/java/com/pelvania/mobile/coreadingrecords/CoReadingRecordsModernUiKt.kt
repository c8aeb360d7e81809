package com.pelvania.mobile.coreadingrecords

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import com.pelvania.mobile.app.ListenBondModuleSurface
import com.pelvania.mobile.app.ListenBondShapes
import com.pelvania.mobile.app.ListenBondSpacing
import com.pelvania.mobile.app.rememberListenBondColors
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

@Composable
private fun CoReadingModernEmptyState(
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
            // The button appears only when both the label and the handler are given.
            if (actionLabel != null && onAction != null) {
                TextButton(onClick = onAction) {
                    Text(actionLabel)
                }
            }
        }
    }
}

@Composable
private fun CoReadingModernInlineNotice(message: String) {
    val colors = rememberListenBondColors()
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = ListenBondShapes.rockTeaTag,
        color = MaterialTheme.colorScheme.errorContainer,
    ) {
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
    // Order matters here. An unopenable record reports UNAVAILABLE even when it is the playing
    // record, so its status never shows as playing.
    return when {
        !record.canOpen -> CoReadingRecordPlaybackStatus.UNAVAILABLE
        state.playingRecordId == record.id -> state.playbackStatus
        else -> CoReadingRecordPlaybackStatus.IDLE
    }
}

private fun coReadingModernAvailabilityLabel(availability: CoReadingRecordAvailability): String = when (availability) {
    CoReadingRecordAvailability.AVAILABLE -> "可打开"
    CoReadingRecordAvailability.REMOVED_FROM_CO_READING_RECORDS -> "已从回忆册移除"
    CoReadingRecordAvailability.CONTENT_TAKEN_DOWN -> "内容已下架"
    CoReadingRecordAvailability.UNAVAILABLE -> "该作品已不可用"
}

private fun coReadingModernPlaybackStatusLabel(status: CoReadingRecordPlaybackStatus): String = when (status) {
    CoReadingRecordPlaybackStatus.IDLE -> "准备就绪"
    CoReadingRecordPlaybackStatus.HYDRATING_DETAIL -> "正在加载"
    CoReadingRecordPlaybackStatus.PREPARING -> "正在准备"
    CoReadingRecordPlaybackStatus.PLAYING -> "播放中"
    CoReadingRecordPlaybackStatus.PAUSED -> "已暂停"
    CoReadingRecordPlaybackStatus.FAILED -> "播放失败"
    CoReadingRecordPlaybackStatus.UNAVAILABLE -> "暂不可用"
}

private fun coReadingModernTranscriptLineKey(line: CoReadingRecordLine, fallbackIndex: Int): String {
    val cleanedSegmentId = line.segmentId?.trim()
    // The index suffix keeps keys unique even when two lines share a segment id. The id is trimmed
    // first, so padded and unpadded copies of the same id give the same prefix.
    if (!cleanedSegmentId.isNullOrEmpty()) return "$cleanedSegmentId-$fallbackIndex"
    return "legacy-${line.index}-$fallbackIndex"
}

private fun formatCoReadingModernClock(durationMs: Long): String {
    // Negative durations are treated as zero, and sub-second remainders are dropped. For example,
    // 125_400 ms becomes 125 s, which gives "02:05". Minutes are not wrapped into hours, so
    // 3_600_000 ms shows as "60:00".
    val totalSeconds = durationMs.coerceAtLeast(0L) / 1_000L
    return "%02d:%02d".format(Locale.ROOT, totalSeconds / 60, totalSeconds % 60)
}

private fun formatCoReadingModernDate(rawTimestamp: String): String {
    // An unparseable timestamp yields null instead of throwing, which sends it to the text
    // fallback below.
    val instant = runCatching { Instant.parse(rawTimestamp) }.getOrNull()
    val formatted = if (instant != null) {
        // The time is shown in the device's current zone, so the same instant can read differently
        // on different devices.
        DateTimeFormatter.ofPattern("HH:mm  yyyy.MM.dd", Locale.ROOT)
            .withZone(ZoneId.systemDefault())
            .format(instant)
    } else {
        // The fallback only swaps 'T' for a space and '-' for '.'. It does not reorder fields, so
        // the result can differ in layout from the parsed format.
        rawTimestamp.trim().replace('T', ' ').replace('-', '.')
    }
    // A blank result, including blank input, shows as "时间未知".
    return formatted.ifBlank { "时间未知" }
}
