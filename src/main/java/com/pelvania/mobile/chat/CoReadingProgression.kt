/*
 * Computes co-reading progress for a session: it turns raw per-line offsets into a strictly
 * increasing timeline, estimates which poem line a running recording has reached from elapsed
 * wall-clock time, and measures how far the recorded segments cover the poem without gaps from the
 * first line. The completion check and the progress fraction both build on that
 * contiguous-coverage index, so they always agree on what counts as covered. The remaining
 * functions turn durations, line positions and segment counts into display labels.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeCoReadingSession

private const val DefaultCoReadingLineDurationMs = 1200

// Makes the offsets strictly increasing and fills missing lines with a default duration.
fun effectiveCoReadingLineTimelineMs(lineCount: Int, rawOffsetsMs: List<Int>): List<Int> {
    if (lineCount <= 0) {
        return emptyList()
    }
    val timeline = buildList<Int>(lineCount) {
        rawOffsetsMs.take(lineCount).forEachIndexed { index, rawOffset ->
            add(
                when (index) {
                    // The first offset is clamped to 0, and each later offset is pushed to at
                    // least one more than the previous one, so [0, 500, 300] becomes [0, 500,
                    // 501].
                    0 -> rawOffset.coerceAtLeast(0)
                    else -> maxOf(rawOffset, last() + 1)
                },
            )
        }
    }.toMutableList()
    // Lines without a raw offset are spaced by the default duration, so lineCount 4 with offsets
    // [0, 500] gives [0, 500, 1700, 2900].
    while (timeline.size < lineCount) {
        timeline += if (timeline.isEmpty()) {
            0
        } else {
            timeline.last() + DefaultCoReadingLineDurationMs
        }
    }
    return timeline
}

fun resolveCoReadingRecordingLineIndex(
    session: NativeCoReadingSession,
    recordingStartLineIndex: Int,
    recordingAnchorEpochMs: Long?,
    nowEpochMs: Long,
    currentHighlightedLineIndex: Int,
): Int {
    val lineCount = session.poemLines.size
    if (lineCount <= 0) {
        return 0
    }
    val highlightedIndex = currentHighlightedLineIndex.coerceIn(0, lineCount - 1)
    // Without an anchor time, the clamped highlighted line is returned and the timeline is not
    // consulted.
    val anchorEpochMs = recordingAnchorEpochMs ?: return highlightedIndex
    // A clock that runs backwards gives 0, and very long gaps are capped so the value fits in an
    // Int.
    val elapsedMs =
        (nowEpochMs - anchorEpochMs)
            .coerceAtLeast(0L)
            .coerceAtMost(Int.MAX_VALUE.toLong())
            .toInt()
    return resolveCoReadingRecordingLineIndex(
        lineCount = lineCount,
        lineTimelineMs = session.lineTimelineMs,
        recordingStartLineIndex = recordingStartLineIndex,
        elapsedMs = elapsedMs,
        currentHighlightedLineIndex = highlightedIndex,
    )
}

fun resolveCoReadingRecordingLineIndex(
    lineCount: Int,
    lineTimelineMs: List<Int>,
    recordingStartLineIndex: Int,
    elapsedMs: Int,
    currentHighlightedLineIndex: Int,
): Int {
    if (lineCount <= 0) {
        return 0
    }
    val safeStart = recordingStartLineIndex.coerceIn(0, lineCount - 1)
    // Raising the highlighted index to the start line keeps the result from ever falling behind
    // where the recording began.
    val safeHighlighted = currentHighlightedLineIndex.coerceIn(0, lineCount - 1).coerceAtLeast(safeStart)
    val timeline = effectiveCoReadingLineTimelineMs(lineCount, lineTimelineMs)
    val elapsed = elapsedMs.coerceAtLeast(0)
    // Elapsed time is measured from the start line's own offset. With timeline [0, 1000, 2500],
    // start 1 and elapsed 1600, the anchor is 2600 and the loop stops at index 2.
    val timelineAnchor = timeline[safeStart] + elapsed
    var timelineIndex = safeStart
    while (timelineIndex + 1 < lineCount && timeline[timelineIndex + 1] <= timelineAnchor) {
        timelineIndex += 1
    }
    // The highlighted line wins if it is further ahead, so the index never moves backwards.
    return maxOf(timelineIndex, safeHighlighted)
}

// Last line index covered without gaps from the first line by recorded (and pending) segments, or -1.
fun contiguousCoveredCoReadingEndLineIndex(
    session: NativeCoReadingSession,
    pendingRecordingStartLineIndex: Int? = null,
    pendingRecordingEndLineIndex: Int? = null,
): Int {
    val lineCount = session.poemLines.size
    val totalLineEndIndex = lineCount - 1
    if (totalLineEndIndex < 0) {
        return -1
    }

    // The pending recording is counted only when both of its bounds are given.
    val ranges = buildList {
        session.segments.forEach { segment ->
            add(segment.startLineIndex to segment.endLineIndex)
        }
        if (pendingRecordingStartLineIndex != null && pendingRecordingEndLineIndex != null) {
            add(pendingRecordingStartLineIndex to pendingRecordingEndLineIndex)
        }
    }
        .map { (start, end) ->
            val safeStart = start.coerceAtLeast(0)
            val safeEnd = end.coerceAtMost(totalLineEndIndex)
            safeStart to safeEnd
        }
        .filter { (start, end) -> end >= start }
        .sortedWith(compareBy<Pair<Int, Int>> { (start, _) -> start }.thenBy { (_, end) -> end })

    var contiguousEndIndex = -1

    ranges.forEach { (start, end) ->
        when (true) {
            (contiguousEndIndex < 0) -> {
                if (start <= 0) {
                    contiguousEndIndex = end
                }
            }
            (start <= contiguousEndIndex + 1) -> {
                if (end > contiguousEndIndex) {
                    contiguousEndIndex = end
                }
            }
            else -> return@forEach
        }
    }

    return contiguousEndIndex.coerceAtMost(totalLineEndIndex)
}

fun canCompleteCoReadingSession(
    session: NativeCoReadingSession,
    pendingRecordingStartLineIndex: Int? = null,
    pendingRecordingEndLineIndex: Int? = null,
): Boolean {
    val poemLineCount = session.poemLines.size
    if (poemLineCount <= 0) {
        return false
    }
    val contiguousCoveredEnd = contiguousCoveredCoReadingEndLineIndex(
        session = session,
        pendingRecordingStartLineIndex = pendingRecordingStartLineIndex,
        pendingRecordingEndLineIndex = pendingRecordingEndLineIndex,
    )
    // The session can be completed only when gapless coverage reaches the poem's last line.
    return contiguousCoveredEnd >= poemLineCount - 1
}

fun coReadingCompletionProgressFraction(
    session: NativeCoReadingSession,
    pendingRecordingStartLineIndex: Int? = null,
    pendingRecordingEndLineIndex: Int? = null,
): Float {
    val totalLines = session.poemLines.size
    if (totalLines <= 0) {
        return 0f
    }
    val highestContiguousLine = contiguousCoveredCoReadingEndLineIndex(
        session = session,
        pendingRecordingStartLineIndex = pendingRecordingStartLineIndex,
        pendingRecordingEndLineIndex = pendingRecordingEndLineIndex,
    )
    // An index of -1 maps to zero completed lines. An end index of 2 in a 4-line poem gives 3/4 =
    // 0.75.
    val completedLines = (highestContiguousLine + 1).coerceIn(0, totalLines)
    return completedLines.toFloat() / totalLines.toFloat()
}

fun formatCoReadingElapsedDurationLabel(durationMs: Long): String {
    // Negative durations display as zero, and partial seconds are truncated.
    val totalSeconds = (durationMs.coerceAtLeast(0L) / 1000L).toInt()
    val hours = totalSeconds / 3600
    val minutes = (totalSeconds % 3600) / 60
    val seconds = totalSeconds % 60
    // The hour field appears only from one hour upward: 3725000 ms gives 01:02:05, while 65000 ms
    // gives 01:05.
    return if (hours > 0) {
        "%02d:%02d:%02d".format(hours, minutes, seconds)
    } else {
        "%02d:%02d".format(minutes, seconds)
    }
}

fun formatCoReadingLineProgressLabel(currentLineIndex: Int, totalLines: Int): String {
    if (totalLines <= 0) {
        return "第 0/0 行"
    }
    // The index is clamped into range and shown 1-based.
    return "第 ${(currentLineIndex.coerceIn(0, totalLines - 1) + 1)}/$totalLines 行"
}

fun formatCoReadingSegmentCountLabel(segmentCount: Int): String {
    // Negative counts are displayed as 0.
    return "已录 ${segmentCount.coerceAtLeast(0)} 段"
}
