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
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAudioRecord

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
        // The answered turn's use shows in the wallet's consumption history: a credit for each character heard.
        activity.click("返回")
        activity.click("我的")
        activity.click("钱包")
        activity.click("精力消费记录")
        assertTrue(activity.texts().toString(), AppStart.settleUntil { "llm_chat" in activity.texts() && "-5" in activity.texts() })
    }

    /**
     * Realtime voice: a grant, the socket, the microphone's PCM, a final transcript that becomes a turn. Robolectric's
     * shadow microphone hands out silence at once, as fast as it is read; paced like a real one (16 kHz, 16-bit: 32 bytes
     * a millisecond; Robolectric resets the source after each test), the stand-in's ASR hears 2 s of speech after 2 s.
     */
    @Test
    fun realtimeVoiceTurnsATranscriptIntoATurn() {
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean) = size.also { Thread.sleep(it / 32L) }
        })
        val me = Partner.existing("小满", "harbor2024")
        val activity = AppStart.launchFresh()
        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        activity.logIn(me, "harbor2024")
        assertTrue(activity.texts().toString(), AppStart.settleUntil { "聊天" in activity.texts() })
        activity.click("聊天")
        assertTrue(activity.texts().toString(), AppStart.settleUntil { "跟聆伴说句话..." in activity.texts() })
        activity.click("MIC")
        assertTrue(activity.texts().toString(), AppStart.settleUntil(30_000) { reply("我说了2.0秒的话") in activity.texts() })
        // The reply is spoken (its tone in frames within the grant's limit), then the session listens again.
        var seen = emptyList<String>()
        AppStart.settleUntil(30_000) { seen = activity.texts(); "你可以继续说话" in seen || "暂时还没能连上实时语音。" in seen }
        assertTrue(seen.toString(), "你可以继续说话" in seen)
        // 挂断 ends the session with its usage alone: the audio left over becomes no turn and no error shows.
        activity.click("挂断")
        assertFalse(activity.texts().toString(), AppStart.settleUntil(3000) { "实时语音还没有接通。" in activity.texts() })
    }
}
