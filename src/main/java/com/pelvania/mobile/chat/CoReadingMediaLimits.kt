/*
 * Sets the recording limits for co-reading clips and checks an encoded clip's length and duration
 * against them.
 */
package com.pelvania.mobile.chat

internal const val MAX_CO_READING_RECORDING_DURATION_MS = 600_000L
internal const val MAX_CO_READING_CLIP_BYTES = 32L * 1024L * 1024L
/**
 * 600_000 ms at 48 kHz gives 28_800_000 samples.
 */
internal const val MAX_CO_READING_PCM_SAMPLES =
    MAX_CO_READING_RECORDING_DURATION_MS * 48_000L / 1000L

internal fun requireCoReadingClipLimits(encodedBase64Length: Int, durationMs: Int) {
    require(encodedBase64Length > 0) { "co-reading audio is required" }
    // Durations must be 1 to 600_000 ms, so zero or negative fails.
    require(durationMs.toLong() in 1..MAX_CO_READING_RECORDING_DURATION_MS) {
        "co-reading recording duration is outside the supported range"
    }
    // Roughly the base64 length of a clip of MAX_CO_READING_CLIP_BYTES.
    require(encodedBase64Length <= 44_739_246) {
        "co-reading recording is too large"
    }
}
