/*
 * Records short microphone clips into AAC files in the app cache and returns each finished clip as
 * an in-memory draft. The public start, stop and cancel calls each take the same mutex and run on
 * the IO dispatcher, so the recorder, output file, start time and max-duration flag change
 * together. start discards any current recording before opening a new one. stop either returns a
 * draft or deletes the file and returns null, and cancel always discards.
 */
package com.pelvania.mobile.records

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AndroidLifeScreenVoiceRecorder(
    private val context: Context,
) : LifeScreenVoiceRecorder {
    /**
     * Serializes start, stop and cancel so that one call's state changes never interleave with
     * another's.
     */
    private val recorderMutex = Mutex()

    private var recorder: MediaRecorder? = null
    private var outputFile: File? = null
    private var startedAtEpochMs: Long = 0
    /**
     * Set from the recorder's info callback rather than under the mutex, so it is marked volatile.
     */
    @Volatile
    private var maxDurationReached = false

    /**
     * True from a successful start until stop or cancel clears the recorder.
     */
    override val isRecording: Boolean get() = recorder != null

    override suspend fun start(sessionKey: String) {
        recorderMutex.withLock {
            withContext(Dispatchers.IO) {
                // Any earlier recording and its file are thrown away first.
                cancelInternal()

                val outputDir = File(context.cacheDir, "life-screen-recordings").apply { mkdirs() }
                // For example, the key "a/b c-1" becomes "abc-1", and a key with no allowed
                // characters becomes "life-screen"; the timestamp suffix gives each start its own
                // file.
                val safeKey = sessionKey.filter { it.isLetterOrDigit() || it == '-' || it == '_' }.ifEmpty { "life-screen" }
                val file = File(outputDir, "$safeKey-${System.currentTimeMillis()}.m4a")
                val nextRecorder = buildRecorder(file)
                try {
                    nextRecorder.prepare()
                    nextRecorder.start()
                    // State is assigned only after start succeeds, so a failed start leaves
                    // nothing recording.
                    recorder = nextRecorder
                    outputFile = file
                    startedAtEpochMs = System.currentTimeMillis()
                } catch (error: Throwable) {
                    releaseRecorder(nextRecorder)
                    file.delete()
                    throw error
                }
            }
        }
    }

    override suspend fun stop(): LifeScreenVoiceDraft? {
        return recorderMutex.withLock {
            withContext(Dispatchers.IO) {
                val activeRecorder = recorder ?: return@withContext null
                val file = outputFile ?: run {
                    cancelInternal()
                    return@withContext null
                }
                // This is the elapsed time before any stop delay; the final duration is measured
                // again after the delay, so the waited time counts.
                val preStopElapsed = (System.currentTimeMillis() - startedAtEpochMs).coerceAtLeast(0L)
                // Very short recordings are kept running a little longer before stopping.
                val requiredStopDelay = if (
                    shouldApplyVoiceRecorderStopDelay(preStopElapsed, maxDurationReached)
                ) {
                    requiredVoiceRecorderStopDelayMs(preStopElapsed)
                } else {
                    0L
                }
                if (requiredStopDelay > 0L) {
                    delay(requiredStopDelay)
                }
                val durationMs = (System.currentTimeMillis() - startedAtEpochMs).coerceAtLeast(0L).toInt()
                val reachedMaxDuration = maxDurationReached || durationMs >= AndroidLifeScreenVoiceRecorder.maxVoiceDurationMs
                // For example, a clip measured at 10_040 ms, or one flagged by the info listener,
                // is reported as exactly 10_000 ms.
                val measuredDurationMs = if (reachedMaxDuration) AndroidLifeScreenVoiceRecorder.maxVoiceDurationMs else durationMs
                try {
                    activeRecorder.stop()
                } catch (_: RuntimeException) {
                    // A recorder that already stopped itself at the max duration may fail here; its file is still usable.
                    if (!reachedMaxDuration) {
                        cancelInternal()
                        return@withContext null
                    }
                } finally {
                    // This runs even when stop throws, so the native recorder is always released
                    // and cleared.
                    releaseRecorder(activeRecorder)
                    recorder = null
                }

                outputFile = null
                startedAtEpochMs = 0
                maxDurationReached = false

                // A missing or empty file yields null.
                if (!file.exists() || file.length() <= 0L) {
                    file.delete()
                    return@withContext null
                }
                // Drafts are also rejected over 2_000_000 bytes; every rejection deletes the file.
                if (!isVoiceDraftLongEnough(measuredDurationMs) || !isVoiceDraftWithinMaxDuration(measuredDurationMs) || file.length() > 2_000_000L) {
                    file.delete()
                    return@withContext null
                }

                val audioBytes = runCatching { file.readBytes() }.getOrElse {
                    file.delete()
                    return@withContext null
                }
                // On success the file stays on disk, and its path is returned alongside the bytes.
                LifeScreenVoiceDraft(
                    mimeType = "audio/mp4",
                    bytes = audioBytes,
                    durationMs = measuredDurationMs,
                    localFilePath = file.absolutePath,
                )
            }
        }
    }

    override suspend fun cancel() {
        recorderMutex.withLock {
            withContext(Dispatchers.IO) {
                cancelInternal()
            }
        }
    }

    /**
     * Fields are cleared before the recorder is touched, and stop failures are swallowed. When
     * nothing is active, only the fields are reset and any leftover file is deleted.
     */
    private fun cancelInternal() {
        val activeRecorder = recorder
        recorder = null
        val file = outputFile
        outputFile = null
        startedAtEpochMs = 0
        maxDurationReached = false
        if (activeRecorder != null) {
            runCatching { activeRecorder.stop() }
            releaseRecorder(activeRecorder)
        }
        file?.delete()
    }

    /**
     * MediaRecorder needs the source before the format and the format before the encoder. The
     * result is configured but not yet prepared.
     */
    private fun buildRecorder(outputFile: File): MediaRecorder {
        val mediaRecorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            MediaRecorder(context)
        } else {
            @Suppress("DEPRECATION")
            MediaRecorder()
        }

        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC)
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        mediaRecorder.setAudioSamplingRate(44_100)
        mediaRecorder.setAudioEncodingBitRate(128_000)
        mediaRecorder.setMaxDuration(maxVoiceDurationMs)
        // Raised when the recorder stops itself at the duration cap, which lets stop accept a
        // failing stop call.
        mediaRecorder.setOnInfoListener { _, what, _ ->
            if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                maxDurationReached = true
            }
        }
        mediaRecorder.setOutputFile(outputFile.absolutePath)
        return mediaRecorder
    }

    /**
     * Reset and release each ignore errors so that cleanup always reaches release.
     */
    private fun releaseRecorder(activeRecorder: MediaRecorder) {
        runCatching { activeRecorder.reset() }
        runCatching { activeRecorder.release() }
    }

    private companion object {
        /**
         * This caps both the recorder's own limit and the duration reported by stop.
         */
        const val maxVoiceDurationMs = 10_000
    }
}
