package com.pelvania.mobile.chat

import backend.json
import backend.str
import com.pelvania.mobile.testing.AppStart
import com.pelvania.mobile.testing.AppStart.click
import com.pelvania.mobile.testing.AppStart.texts
import com.pelvania.mobile.testing.launchBound
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The tone check before a send, and the retry of a failed send. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class PairChatToneJobsTest {
    @Test
    fun harshTextGetsToneRewriteAndAFailedSendIsRetried() {
        val pair = AppStart.launchBound()
        pair.openChat()
        pair.send("你烦死了！！")
        assertTrue(pair.activity.texts().toString(), shows(pair.activity, "换个说法"))
        pair.activity.click("换个说法")
        assertTrue(shows(pair.activity, "发送柔和版"))
        pair.activity.click("发送柔和版")
        assertTrue(AppStart.settleUntil { pair.stored().any { it.text.orEmpty().startsWith("我有点难过") } })
        assertTrue(pair.stored().none { "烦死" in it.text.orEmpty() })

        synchronized(AppStart.backend) { chatArea.outage = true }
        pair.send("路上小心")
        // The send gives up only after the code's own retries, which take longer on a loaded machine.
        assertTrue(AppStart.settleUntil(60_000) { shows(pair.activity, "点击重试") })
        synchronized(AppStart.backend) { chatArea.outage = false }
        pair.activity.press("点击重试")
        assertTrue(AppStart.settleUntil { pair.stored().count { it.text == "路上小心" } == 1 })
    }
}
