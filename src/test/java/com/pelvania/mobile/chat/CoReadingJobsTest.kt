package com.pelvania.mobile.chat

import backend.Backend
import backend.CoReadingArea
import backend.json
import backend.str
import com.pelvania.mobile.coreadingrecords.CoReadingPlaybackContracts
import com.pelvania.mobile.testing.AppStart
import com.pelvania.mobile.testing.AppStart.click
import com.pelvania.mobile.testing.AppStart.texts
import com.pelvania.mobile.testing.BoundPair
import com.pelvania.mobile.testing.HostMic
import backend.CallArea
import com.pelvania.mobile.testing.launchBound
import com.pelvania.mobile.testing.tap
import androidx.compose.ui.semantics.SemanticsActions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import android.Manifest
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Co-reading: the card from chat, the solo reader's controls and publish; the result card opens the work in 共读记录. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi", shadows = [HostMic::class])
class CoReadingJobsTest {
    private val area get() = AppStart.backend.area<CoReadingArea>()
    private fun BoundPair.session() = synchronized(AppStart.backend) { area.sessions.values.last { it.card.spaceId == spaceId } }

    @Test
    fun partnersReadingIsInTheChatAndTheRecords() {
        val pair = AppStart.launchBound()
        pair.partnerReadsAndPublishes()
        pair.openChat()
        assertTrue(pair.activity.texts().toString(), shows(pair.activity, "查看"))
        pair.activity.press("查看")
        assertTrue(pair.activity.texts().toString(), shows(pair.activity, "00:04"))
        assertTrue(pair.activity.texts().toString(), AppStart.settleUntil { "疑是地上霜" in pair.activity.texts() })
        // Play: the detail is fetched and CoReadingPlaybackService is started with the take's signed URL on the stand-in.
        pair.activity.press("播放共读录音")
        val app = shadowOf(pair.activity.application)
        assertTrue(AppStart.settleUntil { generateSequence { app.nextStartedService }.any {
            it.action == CoReadingPlaybackContracts.ACTION_PLAY && it.getStringExtra(CoReadingPlaybackContracts.EXTRA_AUDIO_URL)!!.startsWith(AppStart.url)
        } })
    }

    /** ＋ → 一起读 → 换一首 → 读给TA: the reader, sped up, records the poem (countdown first), previews and publishes it. */
    @Test
    fun cardFromChatIsReadRecordedAndPublished() {
        val pair = AppStart.launchBound()
        val activity = pair.activity
        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        pair.openChat()
        activity.click("＋")
        if (!shows(activity, "一起读")) activity.click("＋")
        activity.press("一起读")
        assertTrue(activity.texts().toString(), shows(activity, "换一首"))
        activity.press("换一首")
        assertTrue(activity.texts().toString(), shows(activity, "春眠不觉晓"))
        activity.press("读给TA")
        assertTrue(activity.texts().toString(), shows(activity, "文字滚动速度"))
        repeat(5) { activity.press("加快滚动") }
        assertTrue(activity.texts().toString(), shows(activity, "1.5x"))
        activity.press("开始录音")
        assertTrue(activity.texts().toString(), shows(activity, "取消倒计时"))
        assertTrue(activity.texts().toString(), AppStart.settleUntil { "录音中" in activity.texts() })
        assertEquals("recording", pair.session().state)
        assertTrue(activity.texts().toString(), AppStart.settleUntil(12_000) { "完成 100%" in activity.texts() })
        activity.press("完成录音")
        assertTrue(activity.texts().toString(), shows(activity, "发布共读录音"))
        activity.press("发布共读录音")
        assertTrue(activity.texts().toString(), shows(activity, "查看"))
        val session = pair.session()
        assertEquals("completed" to "read_to_partner", session.state to session.mode)
        // The completed card (hidden behind its result card) offers none of its actions any more.
        assertTrue(activity.texts().toString(), AppStart.settleUntil { activity.texts().none { it in listOf("自己读", "读给TA", "一起读", "换一首") } })
        activity.press("查看")
        assertTrue(activity.texts().toString(), AppStart.settleUntil { "处处闻啼鸟" in activity.texts() })
    }

    /** 自己读: a countdown is cancelled; a recorded line is paused, then 重新录音 clears it. */
    @Test
    fun countdownCancelsAndRewindClearsTheTake() {
        val pair = AppStart.launchBound()
        val activity = pair.activity
        pair.me.call("POST", "/co-reading/cards", json("contentVersion" to "v1", "entrySource" to "dual_chat_button", "contentId" to null))
        pair.openChat()
        assertTrue(activity.texts().toString(), shows(activity, "自己读"))
        activity.press("自己读")
        assertTrue(activity.texts().toString(), shows(activity, "开始录音"))
        activity.press("开始录音")
        activity.press("取消倒计时")
        assertTrue(AppStart.settleUntil { pair.session().state == "connected_idle" })
        assertTrue(activity.texts().toString(), shows(activity, "开始录音"))
        activity.press("开始录音")
        assertTrue(activity.texts().toString(), AppStart.settleUntil { "录音中" in activity.texts() })
        activity.press("暂停录音")
        assertTrue(activity.texts().toString(), shows(activity, "已录 1 段"))
        activity.press("重新录音")
        activity.press("重新录")
        assertTrue(activity.texts().toString(), shows(activity, "已录 0 段"))
    }

    /** 一起读 on the card rings the partner with the session's call, whose screen shows the reader; accepted, it runs up to the room connect and ends. */
    @Test
    fun readTogetherRingsThePartnerAndTheCallScreenReads() {
        val pair = AppStart.launchBound()
        val activity = pair.activity
        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        pair.me.call("POST", "/co-reading/cards", json("contentVersion" to "v1", "entrySource" to "dual_chat_button", "contentId" to null))
        pair.openChat()
        assertTrue(activity.texts().toString(), shows(activity, "自己读"))
        activity.press("一起读")
        val calls = AppStart.backend.area<CallArea>()
        assertTrue(AppStart.settleUntil { synchronized(AppStart.backend) { calls.callsIn(pair.spaceId).isNotEmpty() } })
        val call = synchronized(AppStart.backend) { calls.callsIn(pair.spaceId).single() }
        assertEquals(pair.session().id to "ringing", call.coReadingSessionId to call.status)
        // The caller's call screen is the together reader while the partner is rung.
        assertTrue(activity.texts().toString(), AppStart.settleUntil { activity.texts().containsAll(listOf("等待对方接听共读邀请。", "床前明月光", "完成 0%", "挂断")) })
        // The reader's speed syncs through the session's control, as the repository offers it.
        activity.press("加快滚动")
        assertTrue(AppStart.settleUntil { pair.session().speed == 1.1 })
        pair.partner.call("POST", "/call-sessions/${call.id}/accept", json("contractVersion" to "v1"))
        assertTrue(AppStart.settleUntil(20_000) { pair.me.accountId in call.joined })
        // The room connect fails on a host: the app leaves the call on the server, whose call.ended ends it here too.
        assertTrue(AppStart.settleUntil(20_000) { call.status == "ended" })
        assertTrue(activity.texts().toString(), AppStart.settleUntil(20_000) {
            activity.nativeCallRepository.readState()?.status == "left" && !activity.nativeCallViewModel.state.value.shouldPresent && "完成 0%" !in activity.texts()
        })
    }

    /** 回忆册 → 共读记录: the partner's work's menu (its … button) → 从回忆册移除, confirmed: gone from the list here and on the stand-in. */
    @Test
    fun aWorkIsRemovedFromTheRecords() {
        val pair = AppStart.launchBound()
        val activity = pair.activity
        val workId = "work_" + pair.partnerReadsAndPublishes()
        activity.tap("回忆册")
        activity.tap("打开共读记录")
        assertTrue(activity.texts().toString(), shows(activity, "《静夜思》"))
        // The menu button has no label: it is the card's one unlabelled clickable node.
        val card = roots().flatMap { nodes(it.semanticsOwner.rootSemanticsNode) }.first { n -> n.labels().any { it.startsWith("《静夜思》") } }
        nodes(card).first { it != card && SemanticsActions.OnClick in it.config && it.labels().isEmpty() }.config[SemanticsActions.OnClick].action!!.invoke()
        assertTrue(activity.texts().toString(), shows(activity, "从回忆册移除"))
        activity.press("从回忆册移除")
        assertTrue(activity.texts().toString(), shows(activity, "移除后，聊天和双人朋友圈里的卡片都不能再打开或播放该作品。"))
        activity.press("从回忆册移除")
        assertTrue(AppStart.settleUntil { AppStart.backend.requests().any { it.startsWith("DELETE /memory-album/co-reading/$workId/view") } })
        assertTrue(activity.texts().toString(), AppStart.settleUntil { activity.texts().none { "静夜思" in it } })
        assertEquals("[]", pair.me.call("GET", "/memory-album/co-reading")["items"].toString())
    }

    /** The partner reads 静夜思 to me and publishes it (the take as uploaded media); returns the session id. */
    private fun BoundPair.partnerReadsAndPublishes(): String {
        val cardId = partner.call("POST", "/co-reading/cards", json("contentVersion" to "v1", "entrySource" to "dual_chat_button", "contentId" to null))
            .let { (it["card"] as kotlinx.serialization.json.JsonObject).str("cardId")!! }
        val sessionId = partner.call("POST", "/co-reading/cards/$cardId/sessions", json("contentVersion" to "v1", "mode" to "read_to_partner"))
            .let { (it["session"] as kotlinx.serialization.json.JsonObject).str("sessionId")!! }
        val key = recorded()
        partner.call("POST", "/co-reading-sessions/$sessionId/takes", json("sessionId" to sessionId, "segmentId" to "txt_jingyesi_s1", "mediaKey" to key, "offsetMs" to 0, "durationMs" to 4000))
        partner.call("POST", "/co-reading-sessions/$sessionId/complete", json("decision" to "publish", "workMediaUploadIntentId" to key, "mixedDurationMs" to 4000))
        return sessionId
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
