/*
 * Copies the first audio track of a media source into a MediaMuxer sample by sample, without
 * decoding. The open factory picks a data source by URI scheme and selects the track. It returns
 * null when there is no audio track or any step fails. The caller sets outputTrackIndex and calls
 * attachMuxer, calls writeThrough repeatedly with a rising timeline position, then calls
 * writeRemaining and finally close. Sample times are rebased so the first sample read lands at
 * zero, then shifted by timelineOffsetUs. One read-ahead sample is kept in pendingSample between
 * calls.
 */
package com.pelvania.mobile.lifecapsule.coshoot

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import android.os.ParcelFileDescriptor
import com.pelvania.mobile.lifecapsule.LifeCapsuleResolvedVideoSource
import java.nio.ByteBuffer
import java.util.Locale

internal class CoShootAudioTrackCopier private constructor(
    private val extractor: MediaExtractor,
    val format: MediaFormat,
    private val maximumDurationUs: Long,
    private val timelineOffsetUs: Long,
    private val sourceDescriptor: ParcelFileDescriptor?
) {
    /**
     * Sized from the track's KEY_MAX_INPUT_SIZE when that lies between 1 byte and 8 MiB, otherwise
     * 256 KiB; readNextSample replaces it when a sample needs more room.
     */
    private var sampleBuffer = ByteBuffer.allocateDirect(
        format.takeIf { it.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE) }
            ?.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE)
            ?.takeIf { it in 1..MAX_AUDIO_SAMPLE_BYTES }
            ?: DEFAULT_AUDIO_BUFFER_BYTES
    )
    private var pendingSample: CoShootAudioSample? = null
    /**
     * Source time of the first sample read; later times are measured from it, so a source starting
     * at 40000 µs yields a first sample at 0.
     */
    private var sourceStartTimeUs: Long? = null
    /**
     * Set at end of stream, on a failed read, once maximumDurationUs is passed, or by close; after
     * that nothing more is read or written.
     */
    private var finished = false
    private var muxer: MediaMuxer? = null

    /**
     * Stays -1 until the caller assigns the muxer's track index; while negative, write drops every
     * sample.
     */
    var outputTrackIndex: Int = -1

    fun attachMuxer(muxer: MediaMuxer) {
        this.muxer = muxer
    }

    /**
     * Writes every sample whose shifted time is at or before presentationTimeUs and does not check
     * maximumDurationUs. For example, with timelineOffsetUs 100000, a sample at 0 goes out at
     * 100000, so writeThrough(90000) writes nothing and keeps it pending.
     */
    fun writeThrough(presentationTimeUs: Long) {
        while (!finished) {
            val sample = pendingSample ?: readNextSample() ?: return
            val outputTimeUs = sample.presentationTimeUs + timelineOffsetUs
            if (outputTimeUs > presentationTimeUs) {
                // Keep the sample so the next call writes it instead of skipping it.
                pendingSample = sample
                return
            }
            write(sample, outputTimeUs)
            pendingSample = null
        }
    }

    /**
     * Drains the rest of the track and stops for good at the first sample past maximumDurationUs.
     * With a limit of 5000000 and offset 0, a sample at 5000001 ends copying and is discarded.
     */
    fun writeRemaining() {
        while (!finished) {
            val sample = pendingSample ?: readNextSample() ?: return
            val outputTimeUs = sample.presentationTimeUs + timelineOffsetUs
            if (outputTimeUs > maximumDurationUs) {
                finished = true
                pendingSample = null
                return
            }
            write(sample, outputTimeUs)
            pendingSample = null
        }
    }

    /**
     * Failures while releasing are ignored, and the finished flag makes any later write call
     * return at once.
     */
    fun close() {
        pendingSample = null
        finished = true
        runCatching { extractor.release() }
        runCatching { sourceDescriptor?.close() }
        muxer = null
    }

    private fun write(sample: CoShootAudioSample, outputTimeUs: Long) {
        // With no muxer, an unset track index or an empty sample, the sample is consumed without
        // being written.
        val activeMuxer = muxer ?: return
        if (outputTrackIndex < 0 || sample.bytes.isEmpty()) {
            return
        }
        val buffer = ByteBuffer.wrap(sample.bytes)
        activeMuxer.writeSampleData(
            outputTrackIndex,
            buffer,
            MediaCodec.BufferInfo().apply {
                offset = 0
                size = sample.bytes.size
                presentationTimeUs = outputTimeUs
                flags = sample.flags
            }
        )
    }

    private fun readNextSample(): CoShootAudioSample? {
        if (finished) {
            return null
        }
        // A negative sample time means the extractor has no more samples.
        val presentationTimeUs = extractor.sampleTime
        if (presentationTimeUs < 0L) {
            finished = true
            return null
        }
        sampleBuffer.clear()
        var sampleSize = extractor.readSampleData(sampleBuffer, 0)
        if (sampleSize < 0) {
            finished = true
            return null
        }
        // When the reported size exceeds capacity, the buffer is replaced by one of exactly that
        // size and the same sample is read again, since advance has not run yet. Sizes above 8 MiB
        // make require throw IllegalArgumentException out of the write calls.
        if (sampleSize > sampleBuffer.capacity()) {
            require(sampleSize <= MAX_AUDIO_SAMPLE_BYTES) {
                "Audio sample is too large to export safely."
            }
            sampleBuffer = ByteBuffer.allocateDirect(sampleSize)
            sampleBuffer.clear()
            sampleSize = extractor.readSampleData(sampleBuffer, 0)
            if (sampleSize < 0) {
                finished = true
                return null
            }
        }
        // The position and limit are set explicitly so exactly sampleSize bytes are copied out of
        // the reused buffer.
        sampleBuffer.position(0).limit(sampleSize)
        val bytes = ByteArray(sampleSize)
        sampleBuffer.get(bytes)
        val sourceOriginUs = sourceStartTimeUs ?: presentationTimeUs.also { sourceStartTimeUs = it }
        // Times earlier than the first sample's are clamped to 0.
        val sample = CoShootAudioSample(
            bytes = bytes,
            presentationTimeUs = (presentationTimeUs - sourceOriginUs).coerceAtLeast(0L),
            flags = mediaExtractorFlagsToCoShootCodecFlags(extractor.sampleFlags)
        )
        extractor.advance()
        return sample
    }

    companion object {
        private const val DEFAULT_AUDIO_BUFFER_BYTES = 256 * 1024
        private const val MAX_AUDIO_SAMPLE_BYTES = 8 * 1024 * 1024

        fun open(
            context: Context,
            source: LifeCapsuleResolvedVideoSource,
            maximumDurationUs: Long,
            timelineOffsetUs: Long
        ): CoShootAudioTrackCopier? {
            val extractor = MediaExtractor()
            var descriptor: ParcelFileDescriptor? = null
            return try {
                val uri = Uri.parse(source.uriString)
                // Scheme matching ignores case and surrounding spaces; any other scheme, including
                // none, is opened through the content resolver.
                when (uri.scheme?.trim()?.lowercase(Locale.ROOT)) {
                    "http", "https" -> extractor.setDataSource(source.uriString, source.headers)
                    "file" -> extractor.setDataSource(
                        uri.path?.takeIf { it.isNotBlank() } ?: error("Audio source file path is empty.")
                    )
                    else -> {
                        descriptor = context.contentResolver.openFileDescriptor(uri, "r")
                            ?: error("Audio source could not be opened.")
                        extractor.setDataSource(descriptor.fileDescriptor)
                    }
                }
                // Only the first track whose MIME type starts with audio/ is used.
                val trackIndex = (0 until extractor.trackCount).firstOrNull { index ->
                    extractor.getTrackFormat(index).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
                } ?: run {
                    extractor.release()
                    runCatching { descriptor?.close() }
                    return null
                }
                extractor.selectTrack(trackIndex)
                // Negative durations and offsets are clamped to 0 here.
                CoShootAudioTrackCopier(
                    extractor = extractor,
                    format = extractor.getTrackFormat(trackIndex),
                    maximumDurationUs = maximumDurationUs.coerceAtLeast(0L),
                    timelineOffsetUs = timelineOffsetUs.coerceAtLeast(0L),
                    sourceDescriptor = descriptor
                )
            } catch (e: Exception) {
                // Any exception while opening, including those from error() for a blank path or
                // unopenable descriptor, releases both resources and yields null.
                runCatching { extractor.release() }
                runCatching { descriptor?.close() }
                null
            }
        }
    }
}
