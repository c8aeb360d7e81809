package com.pelvania.mobile.chat

import backend.Backend
import backend.CoReadingArea
import backend.json
import backend.str
import com.pelvania.mobile.testing.AppStart
import com.pelvania.mobile.testing.AppStart.click
import com.pelvania.mobile.testing.AppStart.texts
import com.pelvania.mobile.testing.BoundPair
import com.pelvania.mobile.testing.launchBound
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Co-reading: the partner reads to me; the result card in chat opens the work in 共读记录. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class CoReadingJobsTest {
    private val area get() = AppStart.backend.area<CoReadingArea>()
    private fun cards() = synchronized(AppStart.backend) { area.cards.values.toList() }
    private fun sessions() = synchronized(AppStart.backend) { area.sessions.values.toList() }

    @Test
    fun partnersReadingIsInTheChatAndTheRecords() {
        val pair = AppStart.launchBound()
        val cardId = pair.partner.call("POST", "/co-reading/cards", json("contentVersion" to "v1", "entrySource" to "dual_chat_button", "contentId" to null))
            .let { (it["card"] as kotlinx.serialization.json.JsonObject).str("cardId")!! }
        val sessionId = pair.partner.call("POST", "/co-reading/cards/$cardId/sessions", json("contentVersion" to "v1", "mode" to "read_to_partner"))
            .let { (it["session"] as kotlinx.serialization.json.JsonObject).str("sessionId")!! }
        val key = pair.recorded()
        pair.partner.call("POST", "/co-reading-sessions/$sessionId/takes", json("sessionId" to sessionId, "segmentId" to "txt_jingyesi_s1", "mediaKey" to key, "offsetMs" to 0, "durationMs" to 4000))
        pair.partner.call("POST", "/co-reading-sessions/$sessionId/complete", json("decision" to "publish", "workMediaUploadIntentId" to key, "mixedDurationMs" to 4000))
        pair.openChat()
        assertTrue(pair.activity.texts().toString(), shows(pair.activity, "查看"))
        pair.activity.press("查看")
        assertTrue(pair.activity.texts().toString(), shows(pair.activity, "00:04"))
    }

    /** The partner's recording (the host's microphone part): an uploaded take. */
    private fun BoundPair.recorded(): String = synchronized(AppStart.backend) {
        val media = Backend.Media("co-reading-take-" + System.nanoTime(), partner.accountId, "co-reading-take", "audio/mp4", 4, null, spaceId, "t")
        media.bytes = byteArrayOf(0, 0, 0, 0)
        media.completed = true
        AppStart.backend.mediaObjects[media.key] = media
        media.key
    }
}
