/*
 * Checks the local upload outbox, which keeps upload tasks in a JSON file and stores their media
 * bytes, readable only from paths inside the outbox. One test saves a voice recording and reopens
 * the same file as a new process would. It expects the task that was uploading to be queued again,
 * with its bytes still readable. The other test checks how upload errors are sorted into a task
 * state and a failure kind.
 */
package com.pelvania.mobile.records

import com.pelvania.mobile.auth.NativeAuthApiException
import java.io.FileNotFoundException
import java.io.IOException
import java.nio.file.Files
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class LocalUploadOutboxTest {
    /**
     * JUnit creates a new instance for each test, so each test gets its own temporary directory.
     */
    private val dir = Files.createTempDirectory("outbox").toFile()
    private val scope = LifeCapsuleRequestScope(accountId = "acc-1", spaceId = "space-1", lifecycleEpoch = "e1")
    private val today = LifeScreenToday(
        dayId = "day-1", spaceId = "space-1", capsuleDate = "2026-12-16", status = "empty",
        prompts = emptyList(), photos = emptyList(), voicePostcards = emptyList(),
    )

    @Test
    fun stagedVoiceUploadSurvivesRestartAndIsRequeued() {
        val outbox = LocalUploadOutbox(dir.resolve("tasks-v1.json"))
        val draft = LifeScreenVoiceDraft("audio/mp4", byteArrayOf(1, 2, 3), 4_000, "/tmp/rec.m4a")
        // Writes the bytes and upserts the task the factory builds. The task starts in UPLOADING,
        // and its slot key joins the capsule date, the kind "voice" and the role "self".
        val task = outbox.saveMediaFileAndUpsert(
            taskId = "voice-1", mimeType = draft.mimeType, fileName = "rec.m4a", bytes = draft.bytes,
            taskFactory = LifeScreenVoiceUploadTaskFactory("voice-1", "acc-1", "space-1", "e1", scope, today, draft, "rec.m4a", 1_000L),
        )
        assertEquals(LocalUploadTaskState.UPLOADING, task.state)
        assertEquals("2026-12-16:voice:self", task.targetSlotKey)

        // A new process reads the same file: the interrupted upload goes back to the queue.
        val restored = LocalUploadOutbox(dir.resolve("tasks-v1.json")).restoreAfterProcessStart(2_000L).single()
        assertEquals(LocalUploadTaskState.QUEUED, restored.state)
        // The restored path is read back through the first outbox instance. A path outside the
        // outbox, such as /etc/hosts, is refused with IllegalArgumentException.
        assertArrayEquals(draft.bytes, outbox.readMediaBytesInsideOutbox(restored.localFilePath))
        assertThrows(IllegalArgumentException::class.java) { outbox.readMediaBytesInsideOutbox("/etc/hosts") }
    }

    @Test
    fun failuresAreClassifiedByTheFirstMatchingRule() {
        // Reduces a classification to a (state, kind) pair for comparison.
        fun kind(error: Throwable) = classifyLocalUploadFailure(error).let { it.state to it.kind }
        // A capacity error wins even with a 401 in its cause chain, giving terminal with quota
        // exceeded.
        assertEquals(
            LocalUploadTaskState.FAILED_TERMINAL to LocalUploadFailureKind.QUOTA_EXCEEDED,
            kind(LocalUploadOutboxCapacityException("full").apply { initCause(NativeAuthApiException(401, "x")) }),
        )
        // A 401 that is only the cause of a plain IOException still pauses the task for
        // authentication, so the cause chain is examined.
        assertEquals(
            LocalUploadTaskState.PAUSED_AUTH_REQUIRED to LocalUploadFailureKind.SESSION_REFRESH_FAILED,
            kind(IOException("wrapped", NativeAuthApiException(401, "expired"))),
        )
        assertEquals(
            LocalUploadTaskState.FAILED_TERMINAL to LocalUploadFailureKind.LOCAL_FILE_MISSING,
            kind(FileNotFoundException("gone")),
        )
        // A 503 is classed as a server error that can be retried.
        assertEquals(
            LocalUploadTaskState.FAILED_RETRYABLE to LocalUploadFailureKind.SERVER_5XX,
            kind(NativeAuthApiException(503, "busy")),
        )
    }
}
