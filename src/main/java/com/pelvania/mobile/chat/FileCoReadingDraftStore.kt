/*
 * Keeps each co-reading draft in its own JSON file under one root directory, named by a SHA-256
 * hash of the trimmed session id. Every public operation switches to the IO dispatcher and then
 * locks on this store instance, so reads, saves and removals through one instance never
 * interleave. save checks the draft, then writes, syncs and moves a temporary file into place.
 * read and readLatest parse files back and delete any file that fails. serialize and parse use the
 * same key names, so renaming a key in one means renaming it in the other.
 */
package com.pelvania.mobile.chat

import android.content.Context
import com.pelvania.mobile.auth.NativeCoReadingRecordedClip
import com.pelvania.mobile.auth.NativeCoReadingSegment
import com.pelvania.mobile.json.SimpleJsonObject
import com.pelvania.mobile.json.simpleJsonObject
import com.pelvania.mobile.json.simpleJsonString
import java.io.File
import java.io.FileOutputStream
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Durable local persistence for co-reading drafts.
 *
 * One JSON file per co-reading session, written to a temporary file and then
 * renamed into place so a completed file is not replaced by a partial write.
 * A file that fails to parse is deleted and treated as absent.
 */
internal class FileCoReadingDraftStore(private val rootDirectory: File) : CoReadingDraftStore {

    /**
     * Returns null both when no file exists and when the file fails to parse; in the second case
     * parseFileOrNull has already deleted it.
     */
    override suspend fun read(sessionId: String): CoReadingDraft? = withContext(Dispatchers.IO) {
        synchronized(this@FileCoReadingDraftStore) {
            val file = fileFor(sessionId)
            if (!file.isFile) null else parseFileOrNull(file)
        }
    }

    override suspend fun readLatest(predicate: (CoReadingDraft) -> Boolean): CoReadingDraft? = withContext(Dispatchers.IO) {
        synchronized(this@FileCoReadingDraftStore) {
            // listFiles gives null when the directory is missing or unreadable, which becomes a
            // null result here. The suffix check skips leftover ".json.tmp" files from an
            // interrupted save.
            val files = rootDirectory.listFiles { file ->
                file.isFile && file.name.startsWith("co-reading-") && file.name.endsWith(".json")
            } ?: return@synchronized null
            // Every matching file is parsed before filtering, so this call also deletes any
            // corrupt draft file. maxByOrNull keeps the first maximum it meets, so ties on
            // updatedAtEpochMs follow listFiles order, which is unspecified.
            files.mapNotNull { parseFileOrNull(it) }
                .filter(predicate)
                .maxByOrNull { it.updatedAtEpochMs }
        }
    }

    override suspend fun save(draft: CoReadingDraft) {
        withContext(Dispatchers.IO) {
            synchronized(this@FileCoReadingDraftStore) {
                // Checks run before any file is touched, so a rejected draft leaves the stored
                // file unchanged.
                require(draft.sessionId.isNotBlank()) { "co-reading sessionId is required" }
                // The same clip limits are enforced again in parse, so an oversized clip is
                // refused both on write and on read.
                draft.clip?.let { requireCoReadingClipLimits(it.audioBase64.length, it.durationMs) }
                rootDirectory.mkdirs()
                val destination = fileFor(draft.sessionId)
                // The temporary name comes from the destination name, so each session has one
                // fixed temporary file, and repeated saves overwrite it.
                val temporary = File(rootDirectory, "${destination.name}.tmp")
                FileOutputStream(temporary).use { output ->
                    output.write(serialize(draft).toByteArray(Charsets.UTF_8))
                    // Flushes the bytes to storage before the move, so a crash after the rename
                    // cannot leave a named file with missing content.
                    output.fd.sync()
                }
                try {
                    Files.move(
                        temporary.toPath(),
                        destination.toPath(),
                        StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING,
                    )
                } catch (_: AtomicMoveNotSupportedException) {
                    // Falls back to a plain replacing move where the filesystem cannot rename
                    // atomically. Here the replacement is not guaranteed to be atomic.
                    Files.move(temporary.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING)
                }
            }
        }
    }

    override suspend fun remove(sessionId: String) {
        withContext(Dispatchers.IO) {
            synchronized(this@FileCoReadingDraftStore) {
                // The Boolean result is ignored, so removing a session with no file does nothing
                // and does not fail.
                fileFor(sessionId).delete()
            }
        }
    }

    /**
     * Trimming makes " abc" and "abc" share one file. The 32 digest bytes become 64 lowercase hex
     * characters, so the file name has a fixed length and cannot contain path separators from the
     * id.
     */
    private fun fileFor(sessionId: String): File {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(sessionId.trim().toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        return File(rootDirectory, "co-reading-$digest.json")
    }

    /**
     * Any exception from reading or parsing deletes the file and yields null, including failed
     * require checks and an unknown stage.
     */
    private fun parseFileOrNull(file: File): CoReadingDraft? =
        runCatching { parse(SimpleJsonObject.parse(file.readText())) }
            .onFailure { file.delete() }
            .getOrNull()

    private fun serialize(draft: CoReadingDraft): String {
        val clip = draft.clip?.let {
            simpleJsonObject(
                "mimeType" to simpleJsonString(it.mimeType),
                "audioBase64" to simpleJsonString(it.audioBase64),
                "durationMs" to it.durationMs.toString(),
            )
        }
        // Builds the array text by hand from the segment objects; an empty segment list gives
        // "[]".
        val segments = draft.segments.joinToString(prefix = "[", postfix = "]", separator = ",") { segment ->
            simpleJsonObject(
                "segmentId" to simpleJsonString(segment.segmentId),
                "coReadingSessionId" to simpleJsonString(segment.coReadingSessionId),
                "recordedByAccountId" to simpleJsonString(segment.recordedByAccountId),
                "startLineIndex" to segment.startLineIndex.toString(),
                "endLineIndex" to segment.endLineIndex.toString(),
                "durationMs" to segment.durationMs.toString(),
                "mimeType" to simpleJsonString(segment.mimeType),
                "audioBase64" to simpleJsonString(segment.audioBase64),
                "createdAt" to simpleJsonString(segment.createdAt),
                "supersededAt" to segment.supersededAt?.let(::simpleJsonString),
            )
        }
        return simpleJsonObject(
            "sessionId" to simpleJsonString(draft.sessionId),
            "callSessionId" to draft.callSessionId?.let(::simpleJsonString),
            "mode" to simpleJsonString(draft.mode),
            "stage" to simpleJsonString(draft.stage.wireValue),
            "clip" to clip,
            "mediaKey" to draft.mediaKey?.let(::simpleJsonString),
            "updatedAtEpochMs" to draft.updatedAtEpochMs.toString(),
            "cursorLineIndex" to draft.cursorLineIndex.toString(),
            "segments" to segments,
            "replacementSessionId" to draft.replacementSessionId?.let(::simpleJsonString),
            "accountId" to draft.accountId?.let(::simpleJsonString),
            "spaceId" to draft.spaceId?.let(::simpleJsonString),
        )
    }

    private fun parse(json: SimpleJsonObject): CoReadingDraft {
        val clip = json.obj("clip")?.let { clipJson ->
            NativeCoReadingRecordedClip(
                mimeType = clipJson.requiredString("mimeType"),
                audioBase64 = clipJson.requiredString("audioBase64"),
                durationMs = clipJson.requiredInt("durationMs"),
            ).also { requireCoReadingClipLimits(it.audioBase64.length, it.durationMs) }
        }
        // A missing segments array gives an empty list. A non-object entry throws, which discards
        // the whole file.
        val segments = json.array("segments")?.let { array ->
            List(array.length()) { index ->
                val segment = requireNotNull(array.obj(index)) { "segments[$index] must be an object" }
                // audioBase64 is optional on read and becomes an empty string when missing. The
                // other non-null segment strings are required.
                NativeCoReadingSegment(
                    segmentId = segment.requiredString("segmentId"),
                    coReadingSessionId = segment.requiredString("coReadingSessionId"),
                    recordedByAccountId = segment.requiredString("recordedByAccountId"),
                    startLineIndex = segment.requiredInt("startLineIndex"),
                    endLineIndex = segment.requiredInt("endLineIndex"),
                    durationMs = segment.requiredInt("durationMs"),
                    mimeType = segment.requiredString("mimeType"),
                    audioBase64 = segment.string("audioBase64").orEmpty(),
                    createdAt = segment.requiredString("createdAt"),
                    supersededAt = segment.string("supersededAt"),
                )
            }
        }.orEmpty()
        // cursorLineIndex is narrowed from Long to Int and clamped at zero, so a stored -3 reads
        // back as 0.
        return CoReadingDraft(
            sessionId = json.requiredString("sessionId"),
            callSessionId = json.string("callSessionId"),
            mode = json.requiredString("mode"),
            stage = requireNotNull(CoReadingDraftStage.fromWireValue(json.requiredString("stage"))),
            clip = clip,
            mediaKey = json.string("mediaKey"),
            updatedAtEpochMs = json.long("updatedAtEpochMs"),
            cursorLineIndex = json.long("cursorLineIndex").toInt().coerceAtLeast(0),
            segments = segments,
            replacementSessionId = json.string("replacementSessionId"),
            accountId = json.string("accountId"),
            spaceId = json.string("spaceId"),
        )
    }

    companion object {
        /**
         * Uses the application context so the store never holds an Activity. Locking is per
         * instance, so separately created stores on the same directory do not exclude each other.
         */
        fun fromContext(context: Context): FileCoReadingDraftStore =
            FileCoReadingDraftStore(File(context.applicationContext.filesDir, "co-reading-drafts"))
    }
}
