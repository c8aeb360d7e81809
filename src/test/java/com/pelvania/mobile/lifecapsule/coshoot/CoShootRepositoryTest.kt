/*
 * Checks that CoShootRepository.stageCapture writes a capture into the LocalUploadOutbox as a
 * queued task linked to its slot. The payload records the slot hour and duration, and the media
 * bytes are stored inside the outbox. With no signed-in session, load still returns the staged
 * slot as PENDING.
 */
package com.pelvania.mobile.lifecapsule.coshoot

import com.pelvania.mobile.lifecapsule.parseLifeCapsuleOutboxPayload
import com.pelvania.mobile.records.LocalUploadOutbox
import com.pelvania.mobile.records.LocalUploadTaskState
import com.pelvania.mobile.records.personalLifeCapsuleScopeId
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CoShootRepositoryTest {
    @Test
    fun aCaptureIsStagedInTheOutboxAndShownAsAPendingSlotWhileOffline() = runBlocking {
        val app = RuntimeEnvironment.getApplication()
        // A single-participant personal scope, with an id derived from the account by
        // personalLifeCapsuleScopeId.
        val scope = CoShootScope("acc-1", personalLifeCapsuleScopeId("acc-1"), participantMode = CoShootParticipantMode.SINGLE)
        val key = CoShootSlotKey(LocalDate.of(2026, 12, 16), 9, CoShootOwner.SELF)
        val repository = CoShootRepository.fromContext(app)

        // Arguments after the key are the bytes, MIME type, file name and duration in seconds. The
        // duration of 2 shows up in the payload below.
        val staged = repository.stageCapture(scope, key, byteArrayOf(7, 7, 7), "video/mp4", "clip.mp4", 2)

        val task = LocalUploadOutbox.fromContext(app).readByTaskId(staged.taskId)!!
        assertEquals(LocalUploadTaskState.QUEUED, task.state)
        assertEquals(key.stableId, task.targetSlotKey)
        // The parsed payload must keep hour 9 from the key and the duration of 2 seconds.
        assertEquals(9 to 2, parseLifeCapsuleOutboxPayload(task.payloadJson)!!.let { it.slotHour to it.durationSeconds })
        // The bytes are read back from the outbox's own storage using the returned local path.
        assertArrayEquals(byteArrayOf(7, 7, 7), LocalUploadOutbox.fromContext(app).readMediaBytesInsideOutbox(staged.localFilePath))
        // No signed-in session: the server can't be read, the staged capture still shows in its slot.
        val snapshot = repository.load(scope)
        // The server read fails without a session, but the outbox task still fills the slot as
        // PENDING.
        assertEquals(CoShootSlotStatus.PENDING, snapshot.slots.getValue(key).status)
    }
}
