/*
 * Sets the timing rules for voice drafts: a 350 ms floor applied both to how long the recorder
 * runs before stopping and to a draft's minimum length, plus a 10000 ms cap.
 */
@file:JvmName("LifeScreenVoiceRecorderKt")

package com.pelvania.mobile.records

private const val VoiceRecorderStableStopFloorMs = 350L

const val MAX_LIFE_SCREEN_VOICE_DURATION_MS = 10000

// Time still to wait so the recorder has run for at least the stable stop floor.
fun requiredVoiceRecorderStopDelayMs(elapsedMs: Long): Long =
    (VoiceRecorderStableStopFloorMs - elapsedMs.coerceAtLeast(0L)).coerceAtLeast(0L)

/**
 * Pads the stop only if the cap was not hit and elapsed time, negatives read as zero, is under
 * 9650 ms; elapsed 9700 gives false.
 */
fun shouldApplyVoiceRecorderStopDelay(
    elapsedMs: Long,
    maxDurationReached: Boolean,
): Boolean = !maxDurationReached &&
    elapsedMs.coerceAtLeast(0L) < MAX_LIFE_SCREEN_VOICE_DURATION_MS - VoiceRecorderStableStopFloorMs

fun isVoiceDraftLongEnough(durationMs: Int): Boolean =
    durationMs >= VoiceDraftMinimumDurationMs

fun isVoiceDraftWithinMaxDuration(durationMs: Int): Boolean =
    durationMs >= 0 && durationMs <= MAX_LIFE_SCREEN_VOICE_DURATION_MS

private const val VoiceDraftMinimumDurationMs = 350

private const val VoiceDraftMaximumFileBytes = 2_000_000L
