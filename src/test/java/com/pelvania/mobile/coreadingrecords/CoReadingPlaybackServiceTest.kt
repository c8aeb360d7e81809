/*
 * Drives CoReadingPlaybackService through Robolectric's service controller. play issues a start
 * intent that is then fed into a built service, and later intents deliver the skip-back, pause and
 * stop actions to that same instance. The main looper is idled so that the player's preparation
 * finishes before the snapshot is read.
 */
package com.pelvania.mobile.coreadingrecords

import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class CoReadingPlaybackServiceTest {
    private val url = "https://media.test/take.m4a"

    @Test
    fun playStartsForegroundPlaybackAndSkipsThenStops() {
        // Registers a 60-second track with no preparation delay for the URL, so the shadow player
        // has media to prepare.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(60_000, 0))
        val app = RuntimeEnvironment.getApplication()
        // The last argument, 5 000 ms, is the position that the snapshot reports once playback has
        // started.
        CoReadingPlaybackService.play(app, CoReadingPlaybackRequest("acc", "rec-1", url, 60_000L, 5_000L))
        val started = shadowOf(app).nextStartedService
        // Replays the intent that play started into a built service, with startId 1.
        val controller = Robolectric.buildService(CoReadingPlaybackService::class.java, started).create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idle()
        val service = controller.get()
        val snapshot = service.snapshot()
        assertEquals("rec-1", snapshot.recordId)
        assertTrue(snapshot.playing)
        assertEquals(5_000L, snapshot.positionMs)
        assertEquals(CoReadingPlaybackContracts.NOTIFICATION_ID, shadowOf(service).lastForegroundNotificationId)

        controller.withIntent(Intent(app, CoReadingPlaybackService::class.java).setAction(CoReadingPlaybackContracts.ACTION_SKIP_BACK)).startCommand(0, 2)
        // Skipping back from 5 000 ms ends at 0 ms.
        assertEquals(0L, service.snapshot().positionMs)
        controller.withIntent(Intent(app, CoReadingPlaybackService::class.java).setAction(CoReadingPlaybackContracts.ACTION_PAUSE)).startCommand(0, 3)
        assertEquals(false, service.snapshot().playing)

        controller.withIntent(Intent(app, CoReadingPlaybackService::class.java).setAction(CoReadingPlaybackContracts.ACTION_STOP)).startCommand(0, 4)
        // Stop clears the active record, and the service stops itself.
        assertNull(service.snapshot().recordId)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun resumeWithoutActiveRecordIsRejectedAndStops() {
        val app = RuntimeEnvironment.getApplication()
        // ACTION_PLAY arrives with no earlier request, so there is no record to resume.
        val intent = Intent(app, CoReadingPlaybackService::class.java).setAction(CoReadingPlaybackContracts.ACTION_PLAY)
        val service = Robolectric.buildService(CoReadingPlaybackService::class.java, intent).create().startCommand(0, 1).get()
        assertNull(service.snapshot().recordId)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}
