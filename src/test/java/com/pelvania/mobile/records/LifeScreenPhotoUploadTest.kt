/*
 * Follows one camera photo from the life screen's view model, through the local upload outbox, to
 * the server. The app requests an upload intent, puts the bytes to the signed URL, completes the
 * upload, then posts the photo as a moment item for a prompt position. The day JSON supplies a
 * prompt snapshot with three photo positions, so the draft's snapshot id and prompt have something
 * to match. The outbox writes to a fresh temporary directory, so it reads no earlier task.
 */
package com.pelvania.mobile.records

import com.pelvania.mobile.testing.LoopbackBackend
import java.nio.file.Files
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LifeScreenPhotoUploadTest {
    /**
     * Builds one prompt object per position, photo_1 to photo_3, joined with commas to fill the
     * JSON array below.
     */
    private val prompts = listOf("photo_1", "photo_2", "photo_3").joinToString { """{"position":"$it","text":"题目"}""" }
    private val day = """{"productDate":"2026-12-16","slots":[],"moment":{"members":[]},""" +
        """"promptSnapshot":{"productDate":"2026-12-16","snapshotId":"snap-1","version":"v1","prompts":[$prompts]}}"""
    private val item = """{"position":"photo_1","itemId":"item-1","productDate":"2026-12-16","role":"self","state":"retained","media":{"kind":"image","mediaId":"media-1"}}"""

    @Test
    fun photoIsStagedInTheOutboxUploadedAndPostedAsTodaysMoment() = runBlocking {
        // linkedMapOf keeps this order, which puts the longer .../complete route ahead of the POST
        // /media/upload-intents route that is its prefix.
        LoopbackBackend(
            "acc-1",
            linkedMapOf(
                "GET /life-capsule/days/" to day,
                "POST /media/upload-intents/media-1/complete" to "{}",
                "POST /media/upload-intents" to """{"mediaKey":"media-1","uploadUrl":"https://storage.test/put/media-1","expiresAt":"2026-12-16T02:00:00Z"}""",
                "POST /life-capsule/moment/items" to item,
            ),
        ).use { server ->
            val outbox = LocalUploadOutbox(Files.createTempDirectory("outbox").resolve("tasks-v1.json").toFile())
            val viewModel = LifeScreenViewModel(lifeTransport(server), dispatcher = Dispatchers.IO, localUploadOutbox = outbox)
            // The day and its prompt snapshot must be loaded before the upload starts.
            viewModel.openLifeScreen().join()
            val draft = LifeScreenPhotoDraft(
                promptType = LifeScreenPromptSpec.CURRENT_VIEW.wireValue, uploadSource = "camera", mimeType = "image/jpeg",
                bytes = byteArrayOf(1, 2, 3), fileName = "a.jpg", productDate = "2026-12-16", promptSnapshotId = "snap-1",
            )
            // join waits for the whole chain, so every request below has been sent before the
            // asserts run.
            viewModel.uploadLifeScreenPhoto(draft).join()

            assertEquals(null, viewModel.state.value.lifeScreen.errorMessage)
            // GET lines are dropped so the indices count only the four writes, in order: intent,
            // byte PUT (recorded with its byte count, 3), complete, moment item.
            val sent = server.lines.filterNot { it.startsWith("GET ") }
            assertTrue(sent[0], sent[0].startsWith("POST /media/upload-intents {"))
            assertEquals("PUT https://storage.test/put/media-1 3", sent[1])
            assertEquals("POST /media/upload-intents/media-1/complete {}", sent[2])
            // The moment item is expected to carry the snapshot id and the position photo_1 for
            // the CURRENT_VIEW prompt.
            assertTrue(sent[3], sent[3].startsWith("POST /life-capsule/moment/items") && "\"snap-1\"" in sent[3] && "\"photo_1\"" in sent[3])
            // Once the server holds the photo, the staged task and its file leave the outbox.
            assertEquals(emptyList<LocalUploadTask>(), outbox.readAll())
        }
    }
}
