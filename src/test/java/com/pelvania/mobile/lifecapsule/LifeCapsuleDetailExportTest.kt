/*
 * Runs runLifeCapsuleDetailExport for a single-participant day with one local clip. It checks that
 * the clip's bytes reach a MediaStore video row, that progress goes from 0 to 1, and that the
 * success message is returned. Robolectric's content resolver records the insert and routes writes
 * to the registered stream.
 */
package com.pelvania.mobile.lifecapsule

import android.content.ContentUris
import android.provider.MediaStore
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LifeCapsuleDetailExportTest {
    @Test
    fun theDaysClipsAreExportedToThePhone() = runBlocking {
        val app = RuntimeEnvironment.getApplication()
        // Three known bytes. With one clip, the saved output is expected to be exactly these
        // bytes.
        val video = File(app.cacheDir, "clip.mp4").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val clip = LifeCapsuleClip("c1", "m1", "我", "09:00", durationSeconds = 2, caption = "", locationLabel = "", tone = "rose", videoUriString = video.path)
        val payload = DetailExportPayload("12月16日", LifeCapsuleParticipantMode.SINGLE, fallbackClips = listOf(clip))
        val gallery = ByteArrayOutputStream()
        // Writes to the inserted video row with id 1 go into gallery, so its contents show what
        // the export saved.
        shadowOf(app.contentResolver).registerOutputStream(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 1), gallery)
        val progress = mutableListOf<Float>()

        // The palette colours are all zero. This test checks only the saved bytes, progress and
        // message.
        val message = runLifeCapsuleDetailExport(app, payload, LifeCapsuleExportPalette(0, 0, 0, 0, 0, 0)) { progress += it }

        assertEquals("这一天的拼接视频已经存到手机。", message)
        // Only the endpoints are checked. Progress must start at 0 and finish at 1.
        assertEquals(listOf(0f, 1f), listOf(progress.first(), progress.last()))
        assertEquals(listOf<Byte>(1, 2, 3), gallery.toByteArray().toList())
        val insert = shadowOf(app.contentResolver).insertStatements.single()
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, insert.uri)
        // The gallery entry's display name must start with the life capsule prefix.
        assertTrue(insert.contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).startsWith("生活胶囊-"))
    }
}
