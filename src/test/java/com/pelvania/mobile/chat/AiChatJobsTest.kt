package com.pelvania.mobile.chat

import android.Manifest
import com.pelvania.mobile.testing.AppStart
import com.pelvania.mobile.testing.AppStart.click
import com.pelvania.mobile.testing.AppStart.texts
import com.pelvania.mobile.testing.AppStart.type
import com.pelvania.mobile.testing.Partner
import com.pelvania.mobile.testing.launchBound
import com.pelvania.mobile.testing.launchFresh
import com.pelvania.mobile.testing.logIn
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** AI chat with the pet, tapped through MainActivity against the stand-in's plain AI. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AiChatJobsTest {
    private fun reply(said: String) = "我听到你说「$said」，共${said.length}个字。我在这儿陪着你。"

    /** Bound, 聊天 opens the pair chat; its 聆伴 chip switches to the AI chat, where a text turn gets the model's reply. */
    @Test
    fun aBoundUserReachesAiChatFromThePairChatAndSendsATextTurn() {
        val activity = AppStart.launchBound().activity
        activity.click("聊天")
        assertTrue(activity.texts().toString(), AppStart.settleUntil { "聆伴" in activity.texts() })
        activity.click("聆伴")
        assertTrue(activity.texts().toString(), AppStart.settleUntil { "跟聆伴说句话..." in activity.texts() })
        activity.type("跟聆伴说句话...", "今天有点累")
        activity.click("SEND")
        assertTrue(activity.texts().toString(), AppStart.settleUntil { reply("今天有点累") in activity.texts() })
    }
}
