/*
 * Captures mono 16-bit PCM from the microphone on a daemon worker thread and passes each non-empty
 * read to onFrame on that thread. The worker builds the recorder, reads until the stopped flag is
 * set, and releases the recorder when it exits. stop does its work only once: it interrupts the
 * worker and releases the recorder itself. Errors reach onFailure only before stop has been
 * requested.
 */
package com.pelvania.mobile.chat

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import androidx.core.content.ContextCompat
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

internal class AudioRecordPcmStreamer(
    private val context: Context,
    private val sampleRateHz: Int,
    private val onFrame: (ByteArray) -> Unit,
    private val onFailure: (Throwable) -> Unit
) {
    private val stopped = AtomicBoolean(false)
    /**
     * While true, the loop polls every 40 ms without reading, so no frames are delivered but the
     * recorder is not stopped.
     */
    private val paused = AtomicBoolean(false)
    private var recorder: AudioRecord? = null
    private var worker: Thread? = null

    /**
     * Throws IllegalStateException on the caller's thread when RECORD_AUDIO is not granted, before
     * any worker thread exists.
     */
    fun start() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED
        ) {
            error("请先允许麦克风权限。")
        }
        worker = thread(
            name = "pelvania-ai-realtime-audio-record",
            isDaemon = true
        ) {
            captureLoop()
        }
    }

    fun setPaused(enabled: Boolean) {
        paused.set(enabled)
    }

    fun stop() {
        if (!stopped.compareAndSet(false, true)) return
        worker?.interrupt()
        worker = null
        releaseRecorder()
    }

    private fun captureLoop() {
        try {
            val channelConfig = AudioFormat.CHANNEL_IN_MONO
            val encoding = AudioFormat.ENCODING_PCM_16BIT
            // Fall back to half a second of samples when the platform reports no minimum,
            // but never go below a fifth of a second.
            val minBufferSize = AudioRecord.getMinBufferSize(
                sampleRateHz,
                channelConfig,
                encoding
            ).takeIf { it > 0 } ?: (sampleRateHz / 2)
            // At 16000 Hz a zero or negative platform minimum becomes 8000 bytes, and any smaller
            // result is raised to 3200 bytes.
            val bufferSize = minBufferSize.coerceAtLeast(sampleRateHz / 5)
            val createdRecorder = AudioRecord.Builder()
                .setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION)
                .setAudioFormat(
                    AudioFormat.Builder()
                        .setEncoding(encoding)
                        .setSampleRate(sampleRateHz)
                        .setChannelMask(channelConfig)
                        .build()
                )
                .setBufferSizeInBytes(bufferSize)
                .build()
            // Stored before the state check so the finally block releases it even when
            // initialization failed.
            recorder = createdRecorder
            if (createdRecorder.state != AudioRecord.STATE_INITIALIZED) {
                error("当前设备暂不支持实时语音采集。")
            }
            createdRecorder.startRecording()
            val buffer = ByteArray(bufferSize)
            while (!stopped.get()) {
                if (paused.get()) {
                    Thread.sleep(40)
                    continue
                }
                val count = createdRecorder.read(buffer, 0, buffer.size)
                // Negative counts are error codes and end the loop; zero counts are skipped.
                if (count < 0) error("AudioRecord read failed: $count")
                if (count == 0) continue
                // Copies only the bytes read, because the same buffer is reused by the next read.
                onFrame(buffer.copyOf(count))
            }
        } catch (e: InterruptedException) {
            // An interrupt ends capture without calling onFailure, and the thread's interrupt flag
            // is restored.
            Thread.currentThread().interrupt()
        } catch (error: Throwable) {
            if (!stopped.get()) {
                onFailure(error)
            }
        } finally {
            releaseRecorder()
        }
    }

    /**
     * Both stop and the worker's finally call this. Clearing the field first lets a later call
     * return early, and runCatching ignores errors from stopping or releasing.
     */
    private fun releaseRecorder() {
        val current = recorder
        recorder = null
        if (current == null) return
        runCatching { current.stop() }
        runCatching { current.release() }
    }
}
