package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeCoReadingCallLink
import com.pelvania.mobile.auth.NativeCoReadingCanonicalCard
import com.pelvania.mobile.auth.NativeCoReadingCanonicalCardMutationResponse
import com.pelvania.mobile.auth.NativeCoReadingCanonicalFullContent
import com.pelvania.mobile.auth.NativeCoReadingCanonicalSegment
import com.pelvania.mobile.auth.NativeCoReadingCanonicalSession
import com.pelvania.mobile.auth.NativeCoReadingDraftCard
import com.pelvania.mobile.auth.NativeCoReadingSegment
import com.pelvania.mobile.auth.NativeCoReadingSession
import com.pelvania.mobile.auth.NativeCoReadingSnapshot

internal class CoReadingRepository(
    private val authAccountId: String,
    private val chatIdentityRepository: ChatIdentityRepository,
    private val session: NativeSession,
    private val selectedSpaceId: String,
    private val createCanonicalCoReadingClient: (NativeSession, String) -> CoReadingApiClient,
    private val createLegacyCoReadingClient: (NativeSession, String) -> LegacyCoReadingApiClientCompat,
    private val getCoReadingSocketUrl: (Set<String>) -> NativeSocketUrl?,
    private val mediaClient: MediaApiClientCompat,
    private val captureRecordingDraft: () -> RecordingDraftInput?,
    private val disposeRecordingDraft: (RecordingDraftInput?) -> Unit,
    private val deleteMediaAsset: (String?) -> Unit,
    private val deleteMediaAssets: (Set<String>) -> Unit,
    private val sendCoReadingVoiceMessage: suspend (NativeSession, NativeCoReadingSession, String?, RecordingDraftInput, () -> String) -> CoReadingSendMessageEnvelope,
    private val sendSystemMessage: suspend (NativeSession, String, () -> String) -> CoReadingSendMessageEnvelope,
    private val sendUserMessage: suspend (NativeSession, NativeCoReadingSession, String) -> CoReadingSendMessageEnvelope,
    private val sendVoiceMessage: suspend (NativeSession, NativeCoReadingSession, String?, RecordingDraftInput, () -> String) -> CoReadingSendMessageEnvelope,
    private val updateCoReadingPreview: (NativeCoReadingPreviewUpdateInput) -> Unit,
    private val triggerCoReadingReminder: suspend (NativeSession, NativeCoReadingSession, String, String?, () -> String) -> CoReadingReminderResult?,
    private val pollTasks: suspend (List<NativeMediaTask>) -> List<NativeMediaTask>,
    ) {

    private fun mapCanonicalSession(
        canonicalSession: NativeCoReadingCanonicalSession,
        content: NativeCoReadingCanonicalFullContent,
        previous: NativeCoReadingSession? = null,
        segments: List<NativeCoReadingSegment> = previous?.segments.orEmpty(),
    ): NativeCoReadingSession {
        // A blank or whitespace-only id counts as absent. The check below still uses the raw
        // value, so a blank id in a non-together mode fails it.
        val callSessionId = canonicalSession.callSessionId
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
        // A together-read session needs a call session id; any other mode must carry none.
        require(
            if (canonicalSession.mode == "together_read") callSessionId != null
            else canonicalSession.callSessionId == null,
        ) { "Canonical co-reading callSessionId does not match the session mode." }
        return NativeCoReadingSession(
            id = canonicalSession.id,
            spaceId = canonicalSession.spaceId,
            actorAccountId = canonicalSession.actorAccountId,
            mode = canonicalCoReadingSessionMode(canonicalSession.mode),
            status = canonicalSession.status,
            contentId = content.id,
            poemIndex = content.metadata["poemIndex"]?.toIntOrNull() ?: 0,
            poemTitle = content.title,
            author = content.author,
            lines = readPoemLines(content),
            lineIndex = canonicalSession.cursorSegmentId
                ?.let { cursorSegmentId ->
                    content.segments
                        .sortedBy { it.startLineIndex }
                        .indexOfFirst { it.id == cursorSegmentId }
                        .takeIf { it >= 0 }
                }
                ?: canonicalSession.cursorLineIndex,
            callSessionId = callSessionId,
            callLink = callSessionId?.let { NativeCoReadingCallLink(it) },
            counterpart = previous?.counterpart,
            segments = segments,
            controlState = canonicalSession.controlState ?: canonicalSession.status.takeIf(String::isNotBlank),
            controlRevision = canonicalSession.controlRevision ?: canonicalSession.revision.takeIf { it > 0 },
            lastControlEventAt = canonicalSession.controlUpdatedAt ?: canonicalSession.effectiveAt.takeIf(String::isNotBlank),
            createdAt = canonicalSession.createdAt,
            updatedAt = canonicalSession.updatedAt.ifBlank { canonicalSession.effectiveAt },
            completedAt = canonicalSession.completedAt,
            lineTimelineMs = effectiveCoReadingLineTimelineMs(
                lineCount = readPoemLines(content).size,
                timelineOffsetsMs = orderedTimelineOffsets(content),
            ),
            scrollSpeed = canonicalSession.scrollSpeed.coerceIn(0.5, 1.5),
            cursorSegmentId = canonicalSession.cursorSegmentId,
            previewOffsetMs = canonicalSession.previewOffsetMs.coerceAtLeast(0),
            previewPlaybackState = canonicalSession.previewPlaybackState,
        )
    }

    private fun orderedTimelineOffsets(
        content: NativeCoReadingCanonicalFullContent,
    ): List<Int> {
        // With no segments, the timeline keeps its received order.
        if (content.segments.isEmpty()) return content.timeline.map { it.offsetMs }
        val offsetBySegment = content.timeline.associate { it.segmentId to it.offsetMs }
        // Segments without a timeline entry are skipped, so the result can be shorter than the
        // line list. A segment id repeated in the timeline keeps its last offset.
        return content.segments
            .sortedBy { it.startLineIndex }
            .mapNotNull { offsetBySegment[it.id] }
    }

    private fun NativeCoReadingCanonicalCardMutationResponse.toLegacySnapshot(
        spaceIdOverride: String? = null,
    ): NativeCoReadingSnapshot =
        NativeCoReadingSnapshot(
            spaceId = spaceIdOverride?.trim()?.takeIf { it.isNotEmpty() } ?: card.spaceId,
            draftCard = NativeCoReadingDraftCard(
                id = card.id,
                spaceId = card.spaceId,
                actorAccountId = card.actorAccountId,
                contentId = card.contentId,
                poemIndex = card.contentPreview.metadata["poemIndex"]?.toIntOrNull() ?: 0,
                poemTitle = card.contentPreview.title,
                author = card.contentPreview.author,
                previewLines = readPreviewLines(card),
                state = card.state.takeIf { it.isNotBlank() } ?: "preview",
                createdAt = card.createdAt,
                updatedAt = card.updatedAt,
                scheduledAt = card.startedAt,
                expiresAt = card.updatedAt,
                sourceSessionId = null,
                revision = card.revision,
                lastOperationId = card.effectiveAt.takeIf { it.isNotBlank() } ?: card.updatedAt,
                contentVersionRef = card.contentVersionRef ?: card.contentPreview.contentVersionRef,
            ),
        )

    private fun readPreviewLines(card: NativeCoReadingCanonicalCard): List<String> =
        card.contentPreview.previewText
            .lineSequence()
            .map(String::trim)
            .filter { it.isNotEmpty() }
            .toList()

    private fun readPoemLines(content: NativeCoReadingCanonicalFullContent): List<String> {
        val segmentLines = content.segments
            .sortedBy { it.startLineIndex }
            .map { it.text.trim() }
            .filter { it.isNotEmpty() }
        // Segment text takes precedence, and fullText is read only when no segment has non-blank
        // text.
        if (segmentLines.isNotEmpty()) {
            return segmentLines
        }
        return content.fullText
            .lineSequence()
            .map(String::trim)
            .filter { it.isNotEmpty() }
            .toList()
    }

    // Line indexes here are positions in the segment list sorted by startLineIndex, not
    // startLineIndex values. The range is inclusive, so start > end or an out-of-range window
    // yields fewer or no segments.
    private fun coveredSegmentsForRange(
        content: NativeCoReadingCanonicalFullContent,
        lineIndexStart: Int,
        lineIndexEnd: Int,
    ): List<NativeCoReadingCanonicalSegment> {
        val sortedSegments = content.segments.sortedBy { it.startLineIndex }
        if (sortedSegments.isEmpty()) return emptyList()
        return sortedSegments
            .filterIndexed { index, _ -> index in lineIndexStart..lineIndexEnd }
    }

    private fun buildPerSegmentDurations(
        content: NativeCoReadingCanonicalFullContent,
        coveredSegments: List<NativeCoReadingCanonicalSegment>,
        totalDurationMs: Int,
    ): Map<String, Int?> {
        if (coveredSegments.isEmpty()) return emptyMap()
        val timelineOffsetBySegmentId = content.timeline.associate { it.segmentId to it.offsetMs }
        val sortedSegments = content.segments.sortedBy { it.startLineIndex }
        val durations = linkedMapOf<String, Int?>()
        coveredSegments.forEachIndexed { index, segment ->
            val nextSegmentIndex = sortedSegments.indexOfFirst { it.id == segment.id }
            val currentOffset = timelineOffsetBySegmentId[segment.id]
            val nextOffset = if (nextSegmentIndex >= 0 && nextSegmentIndex + 1 < sortedSegments.size) {
                timelineOffsetBySegmentId[sortedSegments[nextSegmentIndex + 1].id]
            } else {
                null
            }
            // A timeline duration is used only when both offsets are known and strictly
            // increasing.
            val derivedDuration = when {
                currentOffset == null || nextOffset == null -> null
                nextOffset > currentOffset -> nextOffset - currentOffset
                else -> null
            }
            // The fallback splits the total evenly, e.g. 9000 ms over 3 segments gives 3000 each.
            // A single segment gets the whole total, and several segments get at least 1 ms each
            // even when the total rounds down to 0.
            durations[segment.id] = derivedDuration
                ?: (totalDurationMs / coveredSegments.size)
                    .coerceAtLeast(if (coveredSegments.size == 1) totalDurationMs else 1)
                    .takeIf { it > 0 }
            if (index == coveredSegments.lastIndex && durations[segment.id] == null) {
                durations[segment.id] = totalDurationMs.takeIf { it > 0 }
            }
        }
        return durations
    }

    private fun buildAudioArchiveSlices(
        content: NativeCoReadingCanonicalFullContent,
        lineIndexStart: Int,
        lineIndexEnd: Int,
    ): List<CoReadingAudioArchiveSlice> {
        val coveredSegments = coveredSegmentsForRange(content, lineIndexStart, lineIndexEnd)
        // Without matching segments, each line in the range gets a synthetic "line-N" id and no
        // timing.
        if (coveredSegments.isEmpty()) {
            return (lineIndexStart..lineIndexEnd).map { lineIndex ->
                CoReadingAudioArchiveSlice(
                    segmentId = "line-$lineIndex",
                    lineIndex = lineIndex,
                )
            }
        }
        val sortedSegments = content.segments.sortedBy { it.startLineIndex }
        val timelineOffsetBySegmentId = content.timeline.associate { it.segmentId to it.offsetMs }
        val rangeStartOffsetMs = coveredSegments.firstNotNullOfOrNull { timelineOffsetBySegmentId[it.id] }
        // Slice timings are relative to the first covered segment that has a timeline offset.
        // durationMs runs from that range start to the next segment's offset, so it marks where
        // the slice ends rather than its own length. For example, offsets 1000, 2500 and 4000 with
        // range 0..1 give slice 0 start 0 and duration 1500, and slice 1 start 1500 and duration
        // 3000.
        return coveredSegments.mapIndexed { index, segment ->
            val sortedIndex = sortedSegments.indexOfFirst { it.id == segment.id }
            val startOffsetMs = timelineOffsetBySegmentId[segment.id]
            val nextOffsetMs = if (sortedIndex >= 0 && sortedIndex + 1 < sortedSegments.size) {
                timelineOffsetBySegmentId[sortedSegments[sortedIndex + 1].id]
            } else {
                null
            }
            CoReadingAudioArchiveSlice(
                segmentId = segment.id,
                lineIndex = lineIndexStart + index,
                startOffsetMs = if (rangeStartOffsetMs != null && startOffsetMs != null) {
                    (startOffsetMs - rangeStartOffsetMs).coerceAtLeast(0)
                } else {
                    null
                },
                durationMs = when {
                    rangeStartOffsetMs == null || nextOffsetMs == null -> null
                    else -> (nextOffsetMs - rangeStartOffsetMs)
                        .coerceAtLeast(startOffsetMs?.minus(rangeStartOffsetMs)?.coerceAtLeast(0) ?: 0)
                },
            )
        }
    }

    private fun mergeSegments(
        existingSegments: List<NativeCoReadingSegment>,
        segment: NativeCoReadingSegment,
    ): List<NativeCoReadingSegment> {
        // Every existing segment that does not end strictly before the new one starts is dropped,
        // so overlapping and later segments are replaced and the new segment always ends the list.
        return existingSegments
            .filter { it.endLineIndex < segment.startLineIndex }
            .plus(segment)
    }
}

private fun canonicalCoReadingSessionMode(value: String?): String =
    when (value?.trim()) {
        // Null, blank or unknown modes all map to auto-play.
        NativeCanonicalCoReadingSessionMode.TogetherRead -> NativeCoReadingSessionMode.TogetherRead
        else -> NativeCoReadingSessionMode.AutoPlay
    }

internal data class CoReadingSendMessageEnvelope(
    val result: NativeCoReadingCommandResult,
    val conversation: NativeConversationSnapshot?,
)

private data class CoReadingAudioArchiveSlice(
    val segmentId: String,
    val lineIndex: Int,
    val startOffsetMs: Int? = null,
    val durationMs: Int? = null,
)
