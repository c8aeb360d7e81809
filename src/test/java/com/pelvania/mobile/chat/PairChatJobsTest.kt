package com.pelvania.mobile.chat

import backend.json
import backend.str
import com.pelvania.mobile.testing.AppStart
import com.pelvania.mobile.testing.AppStart.click
import com.pelvania.mobile.testing.AppStart.texts
import com.pelvania.mobile.testing.launchBound
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Pair chat messages, tapped through MainActivity against the stand-in; the partner acts over HTTP. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class PairChatJobsTest {
    @Test
    fun chatOpensWithHistoryAndMessagesGoBothWays() {
        val pair = AppStart.launchBound()
        repeat(30) { pair.partnerSays("第${it + 1}条") }
        val early = pair.partnerSays("早安，今天也要开心")
        pair.openChat()
        // More messages than fit on screen: the chat opens at the newest.
        assertTrue("history loads when the tab opens", shows(pair.activity, "早安，今天也要开心"))
        assertFalse("第1条" in pair.activity.texts())
        // My side marks the partner's message read.
        assertTrue(AppStart.settleUntil { pair.stored().first { it.id == early.str("id") }.readAt != null })

        pair.send("晚上一起吃饭吧")
        val mine = AppStart.run { settleUntil { pair.stored().any { it.text == "晚上一起吃饭吧" } }; pair.stored().last { it.text == "晚上一起吃饭吧" } }
        assertEquals(pair.me.accountId, mine.senderAccountId)
        pair.partner.call("POST", "/messages/${mine.id}/read", json("surface" to "app-chat", "readAt" to "2026-01-01T00:00:00Z"))
        // The app claims and applies the partner's receipt (the bubble shows no read mark: showMeta is false since the first commit).
        assertTrue(AppStart.settleUntil { synchronized(AppStart.backend) { AppStart.backend.queues[pair.me.accountId].orEmpty().none { it.topic == "message.read" } } })

        assertTrue(shows(pair.activity, "晚上一起吃饭吧"))
        pair.activity.press("晚上一起吃饭吧", long = true)
        pair.activity.press("撤回")
        assertTrue(AppStart.settleUntil { pair.stored().first { it.id == mine.id }.status == "recalled" })
    }
}
