/*
 * Plays 16-bit mono PCM at 24 kHz through a bounded queue that a daemon thread, started at
 * construction, drains into a lazily built streaming AudioTrack. play enqueues copies of caller
 * buffers and drops the oldest frames when the queue is full. The thread writes each frame with a
 * blocking write. stop takes effect once: it marks the player closed, clears the queue, interrupts
 * the thread, releases the track and restores speakerphone and audio mode.
 */
package com.pelvania.mobile.chat

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

internal class PlatformPcmAudioPlayer(val applicationContext: Context) {
    private val audioManager = applicationContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
    private val closed = AtomicBoolean(false)
    /**
     * Capped at 96 frames, so a stalled track limits how much audio can pile up.
     */
    private val queue = LinkedBlockingQueue<ByteArray>(MAX_QUEUED_AUDIO_FRAMES)
    /**
     * Set by the playback thread and cleared by stop on another thread, so each read needs the
     * latest value.
     */
    @Volatile
    private var audioTrack: AudioTrack? = null
    private val playbackThread = thread(
        name = "pelvania-ai-realtime-pcm-playback",
        isDaemon = true,
    ) {
        playbackLoop()
    }

    fun play(audio: ByteArray) {
        if (closed.get() || audio.isEmpty()) {
            return
        }
        // The copy keeps later changes to the caller's array out of queued audio.
        val copy = audio.copyOf()
        // Drop the oldest queued frames until the new one fits.
        while (!queue.offer(copy)) {
            queue.poll()
        }
    }

    fun setSpeakerphoneEnabled(enabled: Boolean) {
        updateSpeakerphone(enabled)
    }

    fun stop() {
        if (!closed.compareAndSet(false, true)) {
            return
        }
        queue.clear()
        // Interrupting wakes the thread from its timed poll so it exits through its finally block.
        playbackThread.interrupt()
        releaseTrack()
        updateSpeakerphone(enabled = false)
        runCatching {
            audioManager?.mode = AudioManager.MODE_NORMAL
        }
    }

    private fun updateSpeakerphone(enabled: Boolean) {
        runCatching {
            // The mode is forced to in-communication even when disabling, which is why stop sets
            // MODE_NORMAL afterward.
            audioManager?.mode = AudioManager.MODE_IN_COMMUNICATION
            @Suppress("DEPRECATION")
            audioManager?.isSpeakerphoneOn = enabled
        }
    }

    private fun playbackLoop() {
        try {
            while (!closed.get()) {
                // The 250 ms timeout lets the loop recheck closed while no audio arrives.
                val audio = queue.poll(250, TimeUnit.MILLISECONDS) ?: continue
                ensureTrack().write(audio, 0, audio.size, AudioTrack.WRITE_BLOCKING)
            }
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
        } finally {
            releaseTrack()
        }
    }

    private fun ensureTrack(): AudioTrack {
        // Reuses the current track while it is initialized; otherwise releases it and builds a
        // fresh one.
        audioTrack?.takeIf { it.state == AudioTrack.STATE_INITIALIZED }?.let { return it }
        releaseTrack()
        // An error result from getMinBufferSize falls back to 48000 bytes, one second at 2 bytes
        // per sample; the builder then floors the size at 24000 bytes, half a second.
        val minBuffer = AudioTrack.getMinBufferSize(
            AI_TTS_SAMPLE_RATE_HZ,
            AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
        ).takeIf { it > 0 } ?: AI_TTS_SAMPLE_RATE_HZ * 2
        val track = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(AI_TTS_SAMPLE_RATE_HZ)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build(),
            )
            .setBufferSizeInBytes(minBuffer.coerceAtLeast(AI_TTS_SAMPLE_RATE_HZ))
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
        track.play()
        audioTrack = track
        return track
    }

    private fun releaseTrack() {
        val track = audioTrack
        audioTrack = null
        track?.let {
            runCatching { it.pause() }
            runCatching { it.flush() }
            runCatching { it.release() }
        }
    }

    companion object {
        private const val AI_TTS_SAMPLE_RATE_HZ = 24000
        private const val MAX_QUEUED_AUDIO_FRAMES = 96
    }
}
