/*
 * Records microphone audio for co-reading sessions to m4a files with MediaRecorder. Each stopped
 * take comes back as a base64 clip and is kept in a per-session archive, so takes can later be
 * merged into one clip. Each suspending operation runs under one mutex on the IO dispatcher, so
 * the mutable fields change one operation at a time. A session is bound to an owner key: start
 * claims a process-wide capture lease and resets the archives when the key changes, and stop
 * checks the take's length and size, feeds the optional segment capture to the mixed archive and
 * stores the encoded file by line index. Combining prefers the mixed archive and otherwise remuxes
 * the archived files onto one timeline, while every cancel path drops the recorder, files,
 * archives and lease together.
 */
package com.pelvania.mobile.chat

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.media.MediaRecorder
import android.os.Build
import android.util.Base64
import com.pelvania.mobile.auth.NativeCoReadingRecordedClip
import io.livekit.android.room.Room
import java.io.File
import java.nio.ByteBuffer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * The segment capture factory supplies the per-take capture whose stopped result goes to the mixed
 * archive; when none is given, the Noop factory is used.
 */
internal class AndroidCoReadingAudioRecorder @JvmOverloads constructor(
    private val context: Context,
    private val segmentAudioCaptureFactory: CoReadingSegmentAudioCaptureFactory = NoopCoReadingSegmentAudioCaptureFactory
) : CoReadingAudioRecorder {
    /**
     * Wires segment capture to a LiveKit factory that is handed the room reader function.
     */
    constructor(
        context: Context,
        roomReader: () -> Room?
    ) : this(
        context = context,
        segmentAudioCaptureFactory = LiveKitCoReadingSegmentAudioCaptureFactory(roomReader)
    )

    /**
     * An archived take: its file stays on disk for later remuxing, and its already-encoded clip is
     * returned as is when it is the only take. Takes are ordered by lineIndex, then by sequence.
     */
    private data class ArchivedEncodedClip(
        val lineIndex: Int,
        val sequence: Long,
        val file: File,
        val clip: NativeCoReadingRecordedClip
    )

    /**
     * Track index within the extractor that found it, paired with that track's format.
     */
    private data class ExtractedAudioTrack(
        val index: Int,
        val format: MediaFormat
    )

    /**
     * Volatile because isRecording reads it without taking the mutex.
     */
    @Volatile
    private var recorder: MediaRecorder? = null
    private val operationMutex = Mutex()
    private val ownerCleanupScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Process-wide lease shared per context; start acquires it, and every teardown that drops the
     * session releases it under the same owner key.
     */
    private val processCaptureLease = CoReadingAudioCaptureLeaseRegistry.forContext(context)
    /**
     * File the running recorder writes to; cancelInternal deletes it, while a successful stop
     * clears this field and hands the file to the archive.
     */
    private var outputFile: File? = null
    private var activeStartLineIndex: Int = 0
    private var startedAtEpochMs: Long = 0L
    private val archivedClips = mutableListOf<ArchivedEncodedClip>()
    private val mixedAudioArchive = CoReadingMixedAudioArchive()
    /**
     * Key of the session that last started. It is not cleared by stop, so the same session can
     * start again while the archive is kept.
     */
    private var activeOwnerKey: String? = null
    /**
     * Key whose archived takes are held; a start under any other key is refused until a cancel
     * clears it.
     */
    private var archivedSessionKey: String? = null
    /**
     * Insertion counter for archived takes, reset to 0 whenever the archive is cleared.
     */
    private var archiveSequence: Long = 0L
    private var activeSegmentCapture: CoReadingSegmentAudioCapture? = null

    /**
     * Reads the volatile field without the mutex, so it can briefly disagree with an operation
     * still in progress.
     */
    override fun isRecording(): Boolean {
        return recorder != null
    }

    override suspend fun start(sessionKey: String, startLineIndex: Int) = withSerializedOperation {
        val ownerKey = normalizeStartOwnerKey(sessionKey)
        // A start under the same key passes, which lets one session record several takes; any
        // other key throws while a session is active or still has archived takes.
        check((activeOwnerKey == null || activeOwnerKey == ownerKey) && (archivedSessionKey == null || archivedSessionKey == ownerKey)) {
            "已有其他共读会话正在录音或等待发布。"
        }
        // If the lease is refused here, no field has been changed yet.
        check(processCaptureLease.tryAcquire(this, ownerKey)) {
            "已有其他共读会话正在占用麦克风。"
        }
        // Only a new key wipes the archives; restarting the same session keeps its earlier takes
        // for combining.
        if (archivedSessionKey != ownerKey) {
            archivedSessionKey = ownerKey
            clearEncodedArchive()
            mixedAudioArchive.clear()
        }
        activeOwnerKey = ownerKey
        // A take still recording under this session is discarded and its file deleted before the
        // new one begins.
        cancelInternal()
        val recordingDir = File(context.cacheDir, "co-reading-recordings").apply { mkdirs() }
        val safeSession = ownerKey.filter { it.isLetterOrDigit() || it == '-' || it == '_' }.ifEmpty { "co-reading" }
        val targetFile = File(recordingDir, "$safeSession-$startLineIndex-${System.currentTimeMillis()}.m4a")
        val newRecorder = try {
            buildRecorder(targetFile)
        } catch (error: Throwable) {
            // A recorder that cannot be configured drops the session and gives up the lease, as a
            // failed start does below.
            activeOwnerKey = null
            archivedSessionKey = null
            processCaptureLease.release(this, ownerKey)
            clearEncodedArchive()
            mixedAudioArchive.clear()
            throw error
        }
        try {
            newRecorder.prepare()
            newRecorder.start()
            recorder = newRecorder
            outputFile = targetFile
            // A negative start line is stored as 0, while the segment capture below still receives
            // the raw value.
            activeStartLineIndex = startLineIndex.coerceAtLeast(0)
            startedAtEpochMs = System.currentTimeMillis()
            activeSegmentCapture = segmentAudioCaptureFactory.open(ownerKey, startLineIndex)
        } catch (error: Throwable) {
            // Roll back every piece of session state so a failed start leaves nothing held.
            activeSegmentCapture?.cancel()
            activeSegmentCapture = null
            if (recorder === newRecorder) {
                recorder = null
            }
            outputFile = null
            activeStartLineIndex = 0
            startedAtEpochMs = 0L
            runCatching { newRecorder.stop() }
            releaseRecorder(newRecorder)
            runCatching { targetFile.delete() }
            activeOwnerKey = null
            archivedSessionKey = null
            processCaptureLease.release(this, ownerKey)
            clearEncodedArchive()
            mixedAudioArchive.clear()
            throw error
        }
    }

    override suspend fun stop(archivePlan: CoReadingAudioArchivePlan?): NativeCoReadingRecordedClip? = withSerializedOperation {
        stopInternal(archivePlan)
    }

    override suspend fun stopForOwner(
        ownerKey: String,
        archivePlan: CoReadingAudioArchivePlan?
    ): NativeCoReadingRecordedClip? = withSerializedOperation {
        // A key that matches neither the active nor the archived session returns null and leaves
        // all state alone.
        if (!ownsOwner(ownerKey)) {
            return@withSerializedOperation null
        }
        stopInternal(archivePlan)
    }

    override suspend fun buildCombinedClip(): NativeCoReadingRecordedClip? = withSerializedOperation {
        // Prefers the mixed archive; the encoded-file archive is used only when the mixed one
        // yields nothing.
        mixedAudioArchive.buildCombinedClip() ?: buildCombinedEncodedClip()
    }

    override suspend fun buildCombinedClipForOwner(ownerKey: String): NativeCoReadingRecordedClip? = withSerializedOperation {
        if (!ownsOwner(ownerKey)) {
            return@withSerializedOperation null
        }
        mixedAudioArchive.buildCombinedClip() ?: buildCombinedEncodedClip()
    }

    override suspend fun cancel() = withSerializedOperation {
        cancelAllInternal()
    }

    override suspend fun cancelForOwner(ownerKey: String) = withSerializedOperation {
        if (ownsOwner(ownerKey)) {
            cancelAllInternal()
        }
    }

    /**
     * Not suspending, so it cannot wait for the mutex. A blank key returns at once, and on the
     * fast path the teardown (recorder stop, file deletes) runs on the caller's thread.
     */
    override fun releaseOwner(ownerKey: String) {
        val normalizedOwner = normalizeExistingOwnerKey(ownerKey) ?: return
        if (operationMutex.tryLock()) {
            try {
                releaseOwnerInternal(normalizedOwner)
            } finally {
                operationMutex.unlock()
            }
            return
        }
        // Another operation holds the lock; release once it finishes.
        ownerCleanupScope.launch {
            // Ownership is checked again inside the lock, so a session under a different key that
            // started in the meantime is left untouched.
            operationMutex.withLock {
                releaseOwnerInternal(normalizedOwner)
            }
        }
    }

    /**
     * The lock is taken before switching to IO, and the block cannot suspend, so it runs entirely
     * while the lock is held. The Mutex is not reentrant, so a block must not call the public
     * operations.
     */
    private suspend fun <T> withSerializedOperation(block: () -> T): T {
        operationMutex.withLock {
            return withContext(Dispatchers.IO) {
                block()
            }
        }
    }

    private fun stopInternal(archivePlan: CoReadingAudioArchivePlan?): NativeCoReadingRecordedClip? {
        val activeRecorder = recorder ?: return null
        // A recorder with no output file is torn down and yields nothing.
        val file = outputFile ?: run {
            cancelInternal()
            return null
        }
        // Wall-clock time from start to this stop, clamped at 0.
        val durationMs = (System.currentTimeMillis() - startedAtEpochMs).coerceAtLeast(0L).toInt()
        val segmentCapture = activeSegmentCapture
        // The capture is detached before the recorder stops, so every path below either stops it
        // or cancels it itself.
        activeSegmentCapture = null
        try {
            // MediaRecorder.stop throws a RuntimeException when no valid audio was captured;
            // cancelInternal then deletes the file, which is still in outputFile.
            activeRecorder.stop()
        } catch (_: RuntimeException) {
            segmentCapture?.cancel()
            cancelInternal()
            return null
        } finally {
            releaseRecorder(activeRecorder)
            recorder = null
        }
        // From here the file is no longer in outputFile, so each rejection below has to discard it
        // explicitly.
        outputFile = null
        startedAtEpochMs = 0L
        // Recordings longer than 10 minutes are discarded.
        if (durationMs > 600_000L) {
            discardCoReadingRecordingOutput(segmentCapture, file)
            return null
        }
        if (!file.exists() || file.length() <= 0L) {
            discardCoReadingRecordingOutput(segmentCapture, file)
            return null
        }
        // Files above 32 MiB are discarded.
        if (file.length() > 33_554_432L) {
            discardCoReadingRecordingOutput(segmentCapture, file)
            return null
        }
        // If the segment capture fails to stop, it is cancelled and the encoded clip is still
        // returned. The mixed archive receives a clip only when a plan is given and the capture
        // stopped successfully.
        val capturedClip = runCatching { segmentCapture?.stop() }
        if (capturedClip.isFailure) {
            segmentCapture?.cancel()
        }
        if (archivePlan != null) {
            capturedClip.getOrNull()?.let { clip ->
                mixedAudioArchive.archive(archivePlan, clip)
            }
        }
        val rawBytes = file.readBytes()
        if (rawBytes.size > 33_554_432L) {
            file.delete()
            return null
        }
        val clip = NativeCoReadingRecordedClip(
            mimeType = "audio/mp4",
            audioBase64 = Base64.encodeToString(rawBytes, Base64.NO_WRAP),
            durationMs = durationMs
        )
        val archiveLineIndex = archivePlan?.slices?.minOfOrNull { it.lineIndex } ?: activeStartLineIndex
        // The file is not deleted here; the archive now owns it until it is replaced or cleared.
        archiveEncodedClip(file, archiveLineIndex.coerceAtLeast(0), clip)
        return clip
    }

    private fun cancelAllInternal() {
        // The key is read before the fields are cleared so that the lease can be released under
        // it; the active key is preferred.
        val ownerKey = activeOwnerKey ?: archivedSessionKey
        cancelInternal()
        clearEncodedArchive()
        mixedAudioArchive.clear()
        activeOwnerKey = null
        archivedSessionKey = null
        if (ownerKey != null) {
            processCaptureLease.release(this, ownerKey)
        }
    }

    private fun releaseOwnerInternal(ownerKey: String) {
        if (ownsOwner(ownerKey)) {
            cancelAllInternal()
        }
    }

    /**
     * Matches either the active or the archived session; a blank key never matches.
     */
    private fun ownsOwner(ownerKey: String): Boolean {
        val normalizedOwner = normalizeExistingOwnerKey(ownerKey) ?: return false
        return activeOwnerKey == normalizedOwner || archivedSessionKey == normalizedOwner
    }

    /**
     * A blank start key becomes "co-reading", while normalizeExistingOwnerKey maps blank to null.
     * A session started blank can therefore be addressed only by passing "co-reading".
     */
    private fun normalizeStartOwnerKey(ownerKey: String): String {
        return ownerKey.trim().ifEmpty { "co-reading" }
    }

    private fun normalizeExistingOwnerKey(ownerKey: String): String? {
        return ownerKey.trim().ifEmpty { null }
    }

    /**
     * Drops only the current take and leaves the archives, keys and lease in place. The recorder
     * field is cleared before stopping, so isRecording reports false first.
     */
    private fun cancelInternal() {
        activeSegmentCapture?.cancel()
        activeSegmentCapture = null
        val activeRecorder = recorder
        recorder = null
        outputFile?.delete()
        outputFile = null
        activeStartLineIndex = 0
        startedAtEpochMs = 0L
        if (activeRecorder != null) {
            runCatching { activeRecorder.stop() }
            releaseRecorder(activeRecorder)
        }
    }

    /**
     * Uses the Context constructor on API 31 and later, and the deprecated no-argument one before
     * that. MediaRecorder needs the source set before the output format, and the format before the
     * encoder, which this order follows. The encoding is AAC at 44.1 kHz and 128 kbps in an MPEG-4
     * container.
     */
    private fun buildRecorder(outputFile: File): MediaRecorder {
        return (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            MediaRecorder(context)
        } else {
            @Suppress("DEPRECATION")
            MediaRecorder()
        }).apply {
            try {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setAudioSamplingRate(44_100)
                setAudioEncodingBitRate(128_000)
                setOutputFile(outputFile.absolutePath)
            } catch (error: Throwable) {
                releaseRecorder(this)
                throw error
            }
        }
    }

    /**
     * Each call is wrapped on its own, so a failing reset still lets release run and nothing
     * escapes.
     */
    private fun releaseRecorder(activeRecorder: MediaRecorder) {
        runCatching { activeRecorder.reset() }
        runCatching { activeRecorder.release() }
    }

    private fun archiveEncodedClip(file: File, lineIndex: Int, clip: NativeCoReadingRecordedClip) {
        // A new clip replaces every archived clip starting at the same or a later line.
        archivedClips
            .filter { it.lineIndex >= lineIndex }
            .forEach { runCatching { it.file.delete() } }
        archivedClips.removeAll { it.lineIndex >= lineIndex }
        archivedClips += ArchivedEncodedClip(
            lineIndex = lineIndex,
            sequence = archiveSequence++,
            file = file,
            clip = clip
        )
        archivedClips.sortWith(compareBy<ArchivedEncodedClip> { it.lineIndex }.thenBy { it.sequence })
    }

    private fun clearEncodedArchive() {
        archivedClips.forEach { runCatching { it.file.delete() } }
        archivedClips.clear()
        archiveSequence = 0L
    }

    /**
     * Takes whose files are missing or empty are skipped; a lone take is returned from its stored
     * clip without remuxing.
     */
    private fun buildCombinedEncodedClip(): NativeCoReadingRecordedClip? {
        val clips = archivedClips
            .filter { it.file.exists() && it.file.length() > 0L }
            .sortedWith(compareBy<ArchivedEncodedClip> { it.lineIndex }.thenBy { it.sequence })
        return when {
            clips.isEmpty() -> null
            clips.size == 1 -> clips.single().clip
            else -> concatenateEncodedClips(clips)
        }
    }

    /**
     * The output has one track built from the first take's audio format. Later takes' samples are
     * copied into that track without re-encoding, so they go under the first take's format.
     */
    private fun concatenateEncodedClips(clips: List<ArchivedEncodedClip>): NativeCoReadingRecordedClip? {
        val recordingDir = File(context.cacheDir, "co-reading-recordings").apply { mkdirs() }
        val outputFile = File(recordingDir, "combined-${System.currentTimeMillis()}.m4a")
        var muxer: MediaMuxer? = null

        return try {
            // If the first take has no readable audio track, the result is null and no muxer is
            // created.
            val firstTrack = resolveAudioTrack(clips.first().file) ?: return null
            val activeMuxer = MediaMuxer(outputFile.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            muxer = activeMuxer
            val outTrack = activeMuxer.addTrack(firstTrack.format)
            activeMuxer.start()
            // One direct 1 MiB buffer is reused for every sample of every take.
            val buffer = ByteBuffer.allocateDirect(1024 * 1024)
            val bufferInfo = MediaCodec.BufferInfo()
            // Start offset of the current take on the output timeline, in microseconds.
            var elapsedUs = 0L
            clips.forEach { archivedClip ->
                val extractor = MediaExtractor()
                try {
                    extractor.setDataSource(archivedClip.file.absolutePath)
                    // A take with no audio track is skipped and does not advance the timeline.
                    val track = findAudioTrack(extractor) ?: return@forEach
                    extractor.selectTrack(track.index)
                    // The take's first sample time is treated as zero, so each take starts exactly
                    // at its offset.
                    val firstSampleTimeUs = extractor.sampleTime.takeIf { it >= 0L } ?: 0L
                    var lastSampleTimeUs = 0L
                    while (true) {
                        buffer.clear()
                        val sampleSize = extractor.readSampleData(buffer, 0)
                        if (sampleSize < 0) {
                            // Advance the timeline by the clip's declared duration, but at least past its last sample.
                            val clipDeclaredDurationUs = archivedClip.clip.durationMs.toLong().coerceAtLeast(0L) * 1000L
                            val minDurationUs = lastSampleTimeUs + 1L
                            // For example, a take declared as 2000 ms gives 2,000,000 µs; if its
                            // last sample sits at 2,050,000 µs, the minimum is 2,050,001 µs and
                            // that larger value is added.
                            elapsedUs += maxOf(clipDeclaredDurationUs, minDurationUs)
                            break
                        }
                        // A sample without a timestamp is placed at the take's start, giving a
                        // trimmed time of 0.
                        val sampleTimeUs = extractor.sampleTime.takeIf { it >= 0L } ?: firstSampleTimeUs
                        val trimmedSampleTimeUs = (sampleTimeUs - firstSampleTimeUs).coerceAtLeast(0L)
                        lastSampleTimeUs = trimmedSampleTimeUs
                        bufferInfo.set(0, sampleSize, elapsedUs + trimmedSampleTimeUs, extractor.sampleFlags.mediaExtractorFlagsToCodecFlags())
                        activeMuxer.writeSampleData(outTrack, buffer, bufferInfo)
                        extractor.advance()
                    }
                } finally {
                    extractor.release()
                }
            }
            // A failing muxer stop is ignored; clearing the variable after release keeps the
            // finally block from releasing the muxer again.
            runCatching { activeMuxer.stop() }
            activeMuxer.release()
            muxer = null

            // The combined file must be non-empty and at most 32 MiB, the same limit applied to
            // single takes.
            if (!outputFile.exists() || outputFile.length() <= 0L || outputFile.length() > 33_554_432L) {
                outputFile.delete()
                null
            } else {
                val combinedBytes = outputFile.readBytes()
                outputFile.delete()
                NativeCoReadingRecordedClip(
                    mimeType = "audio/mp4",
                    audioBase64 = Base64.encodeToString(combinedBytes, Base64.NO_WRAP),
                    durationMs = clips.sumOf { it.clip.durationMs }.coerceAtLeast(0)
                )
            }
        } catch (_: Exception) {
            // Any exception discards the partial output and yields null.
            outputFile.delete()
            null
        } finally {
            runCatching { muxer?.release() }
        }
    }

    /**
     * Opens a separate extractor only to read the first take's format; any error counts as having
     * no track.
     */
    private fun resolveAudioTrack(file: File): ExtractedAudioTrack? {
        val extractor = MediaExtractor()
        return try {
            extractor.setDataSource(file.absolutePath)
            findAudioTrack(extractor)
        } catch (_: Exception) {
            null
        } finally {
            extractor.release()
        }
    }

    /**
     * Picks the first track whose MIME type starts with "audio/", ignoring case.
     */
    private fun findAudioTrack(extractor: MediaExtractor): ExtractedAudioTrack? {
        for (index in 0 until extractor.trackCount) {
            val format = extractor.getTrackFormat(index)
            val mimeType = format.getString(MediaFormat.KEY_MIME).orEmpty()
            if (mimeType.startsWith("audio/", ignoreCase = true)) {
                return ExtractedAudioTrack(index = index, format = format)
            }
        }
        return null
    }

    /**
     * Maps extractor sample flags to codec buffer flags: sync becomes key frame and partial frame
     * stays partial frame, and all other bits are dropped. A sync-only sample, for example, gives
     * just KEY_FRAME.
     */
    private fun Int.mediaExtractorFlagsToCodecFlags(): Int {
        var flags = 0
        if (this and MediaExtractor.SAMPLE_FLAG_SYNC != 0) {
            flags = flags or MediaCodec.BUFFER_FLAG_KEY_FRAME
        }
        if (this and MediaExtractor.SAMPLE_FLAG_PARTIAL_FRAME != 0) {
            flags = flags or MediaCodec.BUFFER_FLAG_PARTIAL_FRAME
        }
        return flags
    }
}
