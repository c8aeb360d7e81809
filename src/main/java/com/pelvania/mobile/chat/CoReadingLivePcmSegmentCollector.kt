/*
 * Gathers 16-bit PCM frames from the local and remote sides of a live session and mixes them into
 * one mono clip. Both record methods feed one private recorder, which downmixes each frame to
 * mono, gives it an offset from the first positive timestamp and stores it under duration and
 * sample caps. buildClip resamples every stored frame to the highest rate seen, places it by its
 * offset and sums everything with 16-bit clamping. The public methods synchronize on the instance
 * because they share the frame list, base timestamp and sample count, and buildClip leaves that
 * state as it is.
 */
package com.pelvania.mobile.chat

import java.nio.ByteBuffer
import java.nio.ByteOrder

internal class CoReadingLivePcmSegmentCollector {
    /**
     * Frames from both sides in arrival order; this class never clears them.
     */
    private val frames = mutableListOf<TimedFrame>()
    /**
     * Set once, from the first positive frame timestamp; every offset is measured from it.
     */
    private var baseTimestampNs: Long? = null
    /**
     * Running count of stored samples across both sides, checked against the cap in recordFrame.
     */
    private var capturedSampleCount = 0L

    @Synchronized
    fun recordLocalFrame(
        buffer: ByteBuffer,
        bitsPerSample: Int,
        sampleRate: Int,
        channelCount: Int,
        numberOfFrames: Int,
        timestampNs: Long
    ) {
        recordFrame(
            buffer = buffer,
            bitsPerSample = bitsPerSample,
            sampleRate = sampleRate,
            channelCount = channelCount,
            numberOfFrames = numberOfFrames,
            timestampNs = timestampNs
        )
    }

    @Synchronized
    fun recordRemoteFrame(
        buffer: ByteBuffer,
        bitsPerSample: Int,
        sampleRate: Int,
        channelCount: Int,
        numberOfFrames: Int,
        timestampNs: Long
    ) {
        recordFrame(
            buffer = buffer,
            bitsPerSample = bitsPerSample,
            sampleRate = sampleRate,
            channelCount = channelCount,
            numberOfFrames = numberOfFrames,
            timestampNs = timestampNs
        )
    }

    @Synchronized
    fun buildClip(): CapturedPcmClip? {
        if (frames.isEmpty()) return null

        // Every frame is brought to the highest input rate, so a 16 kHz side mixed with a 48 kHz
        // side comes out at 48 kHz.
        val targetSampleRate = frames.maxOf { it.sampleRate }
        val prepared = frames.map { frame ->
            val samples = resampleMonoPcm(
                input = frame.samples,
                inputSampleRate = frame.sampleRate,
                outputSampleRate = targetSampleRate
            )
            // A frame 20 ms after the base starts at 20_000_000 * 48000 / 1_000_000_000 = index
            // 960 at 48 kHz.
            PreparedFrame(
                startSampleIndex = nanosToSampleIndex(frame.relativeTimestampNs, targetSampleRate),
                samples = samples
            )
        }
        // Clip length is the furthest frame end; gaps between frames stay silent because a new
        // IntArray is zero-filled.
        val mixLengthSamples = prepared.maxOf { item -> item.startSampleIndex + item.samples.size }
        if (mixLengthSamples <= 0) return null

        val mixed = IntArray(mixLengthSamples)
        prepared.forEach { item ->
            item.samples.forEachIndexed { index, sample ->
                val outputIndex = item.startSampleIndex + index
                // Overlapping frames from either side add up, and the sum is clamped to the Short
                // range, so 30000 + 10000 gives 32767 instead of wrapping.
                mixed[outputIndex] = (mixed[outputIndex] + sample.toInt())
                    .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
            }
        }
        val samples = ShortArray(mixLengthSamples) { index ->
            mixed[index].toShort()
        }
        return CapturedPcmClip(
            sampleRate = targetSampleRate,
            samples = samples
        )
    }

    private fun recordFrame(
        buffer: ByteBuffer,
        bitsPerSample: Int,
        sampleRate: Int,
        channelCount: Int,
        numberOfFrames: Int,
        timestampNs: Long
    ) {
        // Only 16-bit PCM with positive rate, channel and frame counts is kept; any other frame is
        // dropped without notice.
        if (bitsPerSample != 16 || sampleRate <= 0 || channelCount <= 0 || numberOfFrames <= 0) return
        val samples = readMonoPcm16(
            buffer = buffer,
            channelCount = channelCount,
            numberOfFrames = numberOfFrames
        )
        if (samples.isEmpty()) return

        // Frames that arrive before any positive timestamp use base 0 without fixing it; the first
        // positive timestamp becomes the lasting base.
        val base = baseTimestampNs ?: timestampNs.takeIf { it > 0 } ?: 0L
        if (baseTimestampNs == null && timestampNs > 0) {
            baseTimestampNs = base
        }
        // A frame with no positive timestamp lands at offset 0, and a timestamp earlier than the
        // base is also clamped to 0.
        val effectiveTimestamp = timestampNs.takeIf { it > 0 } ?: base
        val relativeTimestampNs = (effectiveTimestamp - base).coerceAtLeast(0L)
        // Frames starting more than 600 seconds after the base are dropped.
        if (relativeTimestampNs / 1_000_000L > MAX_CO_READING_RECORDING_DURATION_MS) return
        // The cap counts samples from local and remote frames together, each at its own input
        // rate, so it holds one full-length stream for each of the two sides.
        val remainingSamples = 2 * MAX_CO_READING_PCM_SAMPLES - capturedSampleCount
        if (remainingSamples <= 0) return
        val remainingInt = remainingSamples
            .coerceAtMost(Int.MAX_VALUE.toLong())
            .toInt()
        // A frame that would cross the cap is cut to the samples that still fit, and every later
        // frame is then rejected.
        val boundedSamples = samples.take(remainingInt).toShortArray()
        if (boundedSamples.isEmpty()) return
        frames += TimedFrame(
            relativeTimestampNs = relativeTimestampNs,
            sampleRate = sampleRate,
            samples = boundedSamples
        )
        capturedSampleCount += boundedSamples.size.toLong()
    }

    private fun readMonoPcm16(
        buffer: ByteBuffer,
        channelCount: Int,
        numberOfFrames: Int
    ): ShortArray {
        // The duplicate has its own position over the same bytes, so reading here leaves the
        // caller's buffer position unchanged; samples are read little-endian.
        val duplicate = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN)
        // Frames are limited to what the remaining bytes hold, at two bytes per channel per frame.
        val availableFrames = minOf(
            numberOfFrames,
            duplicate.remaining() / (channelCount * 2)
        )
        if (availableFrames <= 0) return ShortArray(0)
        // Channels are interleaved; each frame's samples are averaged with integer division, so
        // stereo 1000 and -3 become 498.
        return ShortArray(availableFrames) {
            var total = 0
            repeat(channelCount) {
                total += duplicate.short.toInt()
            }
            (total / channelCount).toShort()
        }
    }

    private fun nanosToSampleIndex(relativeTimestampNs: Long, sampleRate: Int): Int {
        if (relativeTimestampNs <= 0L || sampleRate <= 0) return 0
        // For example, 1_500_000_000 ns at 16000 Hz gives index 24000.
        return (relativeTimestampNs * sampleRate / 1_000_000_000L)
            .coerceAtLeast(0L)
            .coerceAtMost(Int.MAX_VALUE.toLong())
            .toInt()
    }

    private fun resampleMonoPcm(
        input: ShortArray,
        inputSampleRate: Int,
        outputSampleRate: Int
    ): ShortArray {
        if (input.isEmpty() || inputSampleRate <= 0 || outputSampleRate <= 0) return ShortArray(0)
        // Equal rates return the same array, uncopied.
        if (inputSampleRate == outputSampleRate) return input

        // Output length scales by the rate ratio with a floor of one sample: 441 samples going
        // from 44100 to 48000 Hz give 480.
        val outputSize = (input.size.toLong() * outputSampleRate / inputSampleRate)
            .coerceAtLeast(1L)
            .coerceAtMost(Int.MAX_VALUE.toLong())
            .toInt()
        // Picks the nearest earlier sample with no interpolation: output index 1 maps to source
        // index 1 * 44100 / 48000 = 0.
        return ShortArray(outputSize) { outputIndex ->
            val sourceIndex = (outputIndex.toLong() * inputSampleRate / outputSampleRate)
                .coerceAtLeast(0L)
                .coerceAtMost((input.size - 1).toLong())
                .toInt()
            input[sourceIndex]
        }
    }

    private data class TimedFrame(
        val relativeTimestampNs: Long,
        val sampleRate: Int,
        val samples: ShortArray
    )

    private data class PreparedFrame(
        val startSampleIndex: Int,
        val samples: ShortArray
    )
}
