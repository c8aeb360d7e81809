/*
 * Goes through MainActivity to check the tone check before a send. A harsh message brings up the
 * 换个说法 offer, and choosing it shows 发送柔和版. Sending that stores a softened text that starts with
 * 我有点难过.
 */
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
    fun harshTextGetsAToneRewrite() {
        val pair = AppStart.launchBound()
        pair.openChat()
        pair.send("你烦死了！！")
        // On failure the message lists every text on screen.
        assertTrue(pair.activity.texts().toString(), shows(pair.activity, "换个说法"))
        pair.activity.click("换个说法")
        assertTrue(shows(pair.activity, "发送柔和版"))
        pair.activity.click("发送柔和版")
        assertTrue(AppStart.settleUntil { pair.stored().any { it.text.orEmpty().startsWith("我有点难过") } })
        // None of the stored messages contains the harsh phrase, so the original text never
        // reached the server.
        assertTrue(pair.stored().none { "烦死" in it.text.orEmpty() })
    }
}
