/*
 * Keeps per-line slices of recorded mono 16-bit PCM and stitches them into a single WAV clip.
 * archive first drops every stored slice at or after the plan's earliest line, then cuts the
 * captured clip into slices by the plan's relative millisecond bounds, or evenly when any slice
 * lacks a start. buildCombinedClip resamples every slice to the highest stored rate, joins them in
 * line order, adds a WAV header and returns the result Base64-encoded. clear, archive and
 * buildCombinedClip all lock the instance, which guards the shared slice list.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeCoReadingRecordedClip
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64

internal class CoReadingMixedAudioArchive {
    private data class ArchivedSlice(
        val segmentId: String,
        val lineIndex: Int,
        val sampleRate: Int,
        val samples: ShortArray
    )

    /**
     * Re-sorted by lineIndex after each archive call; it can hold several slices with the same
     * lineIndex when a plan lists a line twice.
     */
    private val archivedSlices = mutableListOf<ArchivedSlice>()

    @Synchronized
    fun clear() {
        archivedSlices.clear()
    }

    @Synchronized
    fun archive(plan: CoReadingAudioArchivePlan, clip: CapturedPcmClip) {
        // An empty plan, a non-positive rate or an empty clip returns early, leaving stored slices
        // untouched, so a failed capture does not erase earlier lines.
        if (plan.slices.isEmpty() || clip.sampleRate <= 0 || clip.samples.isEmpty()) {
            return
        }
        // A new recording replaces everything archived from its earliest line onward.
        val replayFrontierLine = plan.slices.minOf { it.lineIndex }
        archivedSlices.removeAll { slice -> slice.lineIndex >= replayFrontierLine }
        archivedSlices += splitIntoSlices(plan.slices, clip)
        if (archivedSlices.size > 1) {
            archivedSlices.sortBy { slice -> slice.lineIndex }
        }
    }

    @Synchronized
    fun buildCombinedClip(): NativeCoReadingRecordedClip? {
        if (archivedSlices.isEmpty()) {
            return null
        }
        // Using the highest rate means no slice is downsampled; lower-rate slices are upsampled by
        // repeating samples.
        val targetSampleRate = archivedSlices.maxOf { slice -> slice.sampleRate }
        val rendered = archivedSlices
            .sortedBy { slice -> slice.lineIndex }
            .map { slice ->
                if (slice.sampleRate == targetSampleRate) {
                    slice.samples
                } else {
                    resampleMonoPcm(
                        input = slice.samples,
                        inputSampleRate = slice.sampleRate,
                        outputSampleRate = targetSampleRate
                    )
                }
            }
        val totalSamples = rendered.sumOf { samples -> samples.size }
        if (totalSamples <= 0) {
            return null
        }
        val merged = ShortArray(totalSamples)
        var cursor = 0
        rendered.forEach { samples ->
            samples.forEach { sample ->
                merged[cursor] = sample
                cursor += 1
            }
        }
        val wavBytes = encodeWavePcm16Mono(merged, targetSampleRate)
        // Duration comes from the merged length, for example 24000 samples at 16000 Hz gives 1500
        // ms.
        return NativeCoReadingRecordedClip(
            mimeType = "audio/wav",
            audioBase64 = Base64.getEncoder().encodeToString(wavBytes),
            durationMs = samplesToDurationMs(totalSamples, targetSampleRate)
        )
    }

    private fun splitIntoSlices(
        slices: List<CoReadingAudioArchiveSlice>,
        clip: CapturedPcmClip
    ): List<ArchivedSlice> {
        val totalSamples = clip.samples.size
        if (totalSamples <= 0) {
            return emptyList()
        }
        // Timed mode applies only if every slice has a start, so a single missing start makes the
        // whole clip split evenly.
        val hasRelativeBounds = slices.all { slice ->
            slice.relativeStartMs != null
        }
        // Even split example: 1000 samples over 3 slices gives ranges 0 to 333, 333 to 666 and 666
        // to 1000, with integer division absorbing the remainder.
        return slices.mapIndexedNotNull { index, slice ->
            val sliceRange = if (hasRelativeBounds) {
                resolveTimedSliceRange(
                    slices = slices,
                    sliceIndex = index,
                    sampleRate = clip.sampleRate,
                    totalSamples = totalSamples
                )
            } else {
                // Without timing, split the clip evenly across the slices.
                SliceRange(
                    startIndex = (totalSamples * index) / slices.size,
                    endExclusive = (totalSamples * (index + 1)) / slices.size
                )
            }
            val clampedStart = sliceRange.startIndex.coerceIn(0, totalSamples)
            val clampedEnd = sliceRange.endExclusive.coerceIn(clampedStart, totalSamples)
            // Zero-length ranges, such as a start past the clip's end, are dropped instead of
            // stored.
            if (clampedEnd <= clampedStart) {
                return@mapIndexedNotNull null
            }
            ArchivedSlice(
                segmentId = slice.segmentId,
                lineIndex = slice.lineIndex,
                sampleRate = clip.sampleRate,
                samples = clip.samples.copyOfRange(clampedStart, clampedEnd)
            )
        }
    }

    private fun resolveTimedSliceRange(
        slices: List<CoReadingAudioArchiveSlice>,
        sliceIndex: Int,
        sampleRate: Int,
        totalSamples: Int
    ): SliceRange {
        val slice = slices[sliceIndex]
        val startMs = slice.relativeStartMs ?: 0
        // The end falls back to the next later slice that has a start, then to the clip's full
        // length. Example: starts 0 and 1200 with no ends, 16000 Hz and 40000 samples give slice 0
        // the range 0 to 19200 and slice 1 the range 19200 to 40000.
        val endMs = slice.relativeEndMs
            ?: slices.drop(sliceIndex + 1).firstNotNullOfOrNull { nextSlice ->
                nextSlice.relativeStartMs
            }
            ?: samplesToDurationMs(totalSamples, sampleRate)
        val startIndex = millisToSampleIndex(startMs, sampleRate)
        // maxOf stops a range from inverting when the end precedes the start; the range becomes
        // empty and splitIntoSlices skips it.
        val endIndex = maxOf(startIndex, millisToSampleIndex(endMs, sampleRate))
        return SliceRange(
            startIndex = startIndex,
            endExclusive = minOf(endIndex, totalSamples)
        )
    }

    private fun millisToSampleIndex(millis: Int, sampleRate: Int): Int {
        if (millis <= 0 || sampleRate <= 0) {
            return 0
        }
        // Long arithmetic avoids Int overflow; for example 1500 ms at 44100 Hz gives index 66150.
        val rawIndex = (millis.toLong() * sampleRate) / 1_000L
        return rawIndex.coerceAtLeast(0L).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
    }

    private fun samplesToDurationMs(sampleCount: Int, sampleRate: Int): Int {
        if (sampleCount <= 0 || sampleRate <= 0) {
            return 0
        }
        val durationMs = (sampleCount.toLong() * 1_000L) / sampleRate
        // Results round down, but any nonzero count reports at least 1 ms, for example 10 samples
        // at 48000 Hz gives 1.
        return durationMs.coerceAtLeast(1L).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
    }

    private fun resampleMonoPcm(
        input: ShortArray,
        inputSampleRate: Int,
        outputSampleRate: Int
    ): ShortArray {
        if (input.isEmpty() || inputSampleRate <= 0 || outputSampleRate <= 0) {
            return shortArrayOf()
        }
        if (inputSampleRate == outputSampleRate) {
            return input
        }
        // Nearest-lower sample picking with no filtering. Example: 3 samples from 8000 Hz to 16000
        // Hz gives 6 outputs drawn from source indices 0, 0, 1, 1, 2, 2.
        val outputSize = (input.size.toLong() * outputSampleRate / inputSampleRate)
            .coerceAtLeast(1L)
            .coerceAtMost(Int.MAX_VALUE.toLong())
            .toInt()
        return ShortArray(outputSize) { outputIndex ->
            val sourceIndex = (outputIndex.toLong() * inputSampleRate / outputSampleRate)
                .coerceAtLeast(0L)
                .coerceAtMost((input.size - 1).toLong())
                .toInt()
            input[sourceIndex]
        }
    }

    /**
     * Writes the standard 44-byte RIFF/WAVE header in little-endian order (PCM format 1, one
     * channel, byte rate equal to rate times 2, block align 2, 16 bits per sample), followed by
     * the raw samples.
     */
    private fun encodeWavePcm16Mono(samples: ShortArray, sampleRate: Int): ByteArray {
        val pcmDataSize = samples.size * 2
        val totalSize = 44 + pcmDataSize
        val buffer = ByteBuffer.allocate(totalSize).order(ByteOrder.LITTLE_ENDIAN)
        buffer.put("RIFF".toByteArray(Charsets.US_ASCII))
        // The RIFF chunk size leaves out the 8 bytes of the "RIFF" tag and this size field.
        buffer.putInt(totalSize - 8)
        buffer.put("WAVE".toByteArray(Charsets.US_ASCII))
        buffer.put("fmt ".toByteArray(Charsets.US_ASCII))
        buffer.putInt(16)
        buffer.putShort(1)
        buffer.putShort(1)
        buffer.putInt(sampleRate)
        buffer.putInt(sampleRate * 2)
        buffer.putShort(2)
        buffer.putShort(16)
        buffer.put("data".toByteArray(Charsets.US_ASCII))
        buffer.putInt(pcmDataSize)
        samples.forEach { sample ->
            buffer.putShort(sample)
        }
        return buffer.array()
    }

    private data class SliceRange(
        val startIndex: Int,
        val endExclusive: Int
    )
}
