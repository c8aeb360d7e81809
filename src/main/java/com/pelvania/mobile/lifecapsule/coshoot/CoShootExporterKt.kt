/*
 * Helpers for the export: they collect a plan's source slot keys, pick the audio source key and
 * its start offset, check that every required source frame was rendered, gate the save on a scope
 * match, and map extractor flags to codec flags.
 */
@file:JvmName("CoShootExporterKt")

package com.pelvania.mobile.lifecapsule.coshoot

import android.media.MediaCodec
import android.media.MediaExtractor

// Saves only while the scope currently read still matches the requested one.
suspend fun commitCoShootExportIfScopeCurrent(
    requestedScope: CoShootScope?,
    currentScopeReader: (() -> CoShootScope?)?,
    save: suspend () -> Boolean,
): Boolean {
    // With no reader there is nothing to compare, so the save runs unconditionally.
    if (currentScopeReader == null) {
        return save()
    }
    val currentScope = currentScopeReader()
    // A null requested or current scope never matches here; only equal stable keys allow the save.
    if (requestedScope != null && currentScope?.stableKey == requestedScope.stableKey) {
        return save()
    }
    return false
}

/**
 * Walks segments and source cells in plan order and returns the first key whose state has
 * renderable content, or null.
 */
fun primaryCoShootAudioKey(
    plan: CoShootExportPlan,
    sourceStates: Map<CoShootSlotKey, CoShootSlotState>,
): CoShootSlotKey? = plan.segments
    .asSequence()
    .flatMap(CoShootPrimaryAudioKeySegment)
    .firstOrNull { key -> sourceStates[key]?.hasRenderableContent == true }

fun coShootExportSourceKeys(plan: CoShootExportPlan): Set<CoShootSlotKey> = plan.segments
    .asSequence()
    .flatMap(CoShootExportSourceKeysSegment)
    .toSet()

/**
 * An empty requirement yields false, so a plan without source cells never counts as complete.
 */
fun coShootExportHasAllSourceFrames(
    requiredSourceKeys: Set<CoShootSlotKey>,
    renderedSourceKeys: Set<CoShootSlotKey>,
): Boolean = requiredSourceKeys.isNotEmpty() && renderedSourceKeys.containsAll(requiredSourceKeys)

fun coShootExportFrameHasAllSourceFrames(
    requiredSourceKeys: Set<CoShootSlotKey>,
    renderedSourceKeys: Set<CoShootSlotKey>,
): Boolean = coShootExportHasAllSourceFrames(requiredSourceKeys, renderedSourceKeys)

// Offset of the first segment holding the primary source cell, in microseconds.
fun coShootAudioStartOffsetUs(plan: CoShootExportPlan, primaryKey: CoShootSlotKey?): Long {
    if (primaryKey == null) {
        return 0L
    }
    var elapsedMs = 0L
    for (segment in plan.segments) {
        val containsPrimary = segment.cells.any { cell ->
            cell.isSource &&
                cell.date == primaryKey.date &&
                cell.owner == primaryKey.owner &&
                segment.hour == primaryKey.hour
        }
        if (containsPrimary) {
            // Example: earlier segments of 2000 and 1500 ms give 3500 ms, returned as 3,500,000
            // µs.
            return elapsedMs.coerceAtLeast(0L) * 1000L
        }
        // Negative durations count as zero, so the offset never shrinks.
        elapsedMs += segment.durationMs.coerceAtLeast(0L)
    }
    return 0L
}

/**
 * Only the sync and partial-frame bits carry over; other extractor flags are dropped.
 */
internal fun mediaExtractorFlagsToCoShootCodecFlags(flags: Int): Int {
    var codecFlags = 0
    if (flags and MediaExtractor.SAMPLE_FLAG_SYNC != 0) codecFlags = codecFlags or MediaCodec.BUFFER_FLAG_KEY_FRAME
    if (flags and MediaExtractor.SAMPLE_FLAG_PARTIAL_FRAME != 0) codecFlags = codecFlags or MediaCodec.BUFFER_FLAG_PARTIAL_FRAME
    return codecFlags
}
