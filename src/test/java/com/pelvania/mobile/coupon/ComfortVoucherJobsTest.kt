/*
 * Drives the voucher screens end to end through the launched activity of a bound pair, while the
 * partner acts over HTTP against the backend. Each test starts a pair with launchBound, then
 * either opens the voucher tab with openVouchers or waits for a partner's grant to raise the
 * response sheet, and then taps and types through labelled controls. settleUntil polls the
 * activity's texts or the partner's API until a condition holds, so each check tolerates
 * asynchronous sync. The application's response coordinator state is read only to enrich a failure
 * message.
 */
package com.pelvania.mobile.coupon

import android.Manifest
import backend.CallArea
import backend.json
import backend.str
import com.pelvania.mobile.testing.AppStart
import com.pelvania.mobile.testing.AppStart.click
import com.pelvania.mobile.testing.AppStart.screenshot
import com.pelvania.mobile.PelvaniaApplication
import com.pelvania.mobile.testing.AppStart.texts
import com.pelvania.mobile.testing.AppStart.type
import com.pelvania.mobile.testing.BoundPair
import com.pelvania.mobile.testing.launchBound
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** 回忆册 → 哄哄券 and the response sheet that the partner's voucher opens, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class ComfortVoucherJobsTest {
    /**
     * The click sits inside the polling loop behind runCatching, so a tap that throws before the
     * home is interactive is swallowed and retried on the next round, with a screenshot each time.
     * The loop stops once the voucher label is among the texts. Its result is not asserted, so a
     * timeout shows up only at the click and assertion below.
     */
    private fun BoundPair.openVouchers() {
        // The home takes taps once its scene is interactive.
        AppStart.settleUntil(10_000) { activity.screenshot("home"); runCatching { activity.click("回忆册") }; "哄哄券" in activity.texts() }
        activity.click("哄哄券")
        // Waits for the pending-voucher label and prints the visible texts if it never appears.
        assertTrue(activity.texts().toString(), AppStart.settleUntil { "待使用" in activity.texts() })
    }

    /**
     * A fresh random Idempotency-Key is sent on every call, so two grants with the same title and
     * reason still carry distinct keys.
     */
    private fun BoundPair.partnerGrants(title: String, reason: String) = partner.call(
        "POST", "/comfort-coupons", json("title" to title, "reason" to reason), mapOf("Idempotency-Key" to "cpn-" + UUID.randomUUID()),
    )

    /**
     * The casts fail the test if availableCoupons is missing or is not an array of objects.
     */
    private fun BoundPair.partnerInventory() = (partner.call("GET", "/comfort-coupons")["availableCoupons"] as JsonArray).map { it as JsonObject }

    @Test
    fun createAndSendAVoucherThenUseOneFromThePartner() {
        val pair = AppStart.launchBound()
        pair.openVouchers()
        pair.activity.click("记录暖心事")
        pair.activity.type("一句简短标题", "周末陪你看展")
        pair.activity.type("写下当时的感受与缘由…", "上次爽约了，这次一定补上")
        pair.activity.click("写入金库")
        // The voucher written through the dialog counts as success only once it appears in the
        // partner's available list.
        assertTrue(AppStart.settleUntil { pair.partnerInventory().any { it.str("title") == "周末陪你看展" } })

        pair.partnerGrants("下次我洗碗", "昨天说话太冲了")
        // A partner's grant may take longer to arrive than a local action, so this wait is raised
        // to 20 seconds.
        assertTrue(pair.activity.texts().toString(), AppStart.settleUntil(20_000) { "下次我洗碗" in pair.activity.texts() })
        // The grantor's name and a server's millisecond time show on the card.
        val time = Regex("""\d{4}-\d\d-\d\d \d\d:\d\d:\d\d(\.\d{1,3})?""")
        // matches needs the whole text to fit, so "2026-12-01 08:00:00" and "2026-12-01
        // 08:00:00.123" pass, but a time embedded in a longer string does not.
        assertTrue(pair.activity.texts().toString(), "阿远" in pair.activity.texts() && pair.activity.texts().any(time::matches))
        pair.activity.click("下次我洗碗")
        pair.activity.click("使用")
        // Both sides must agree: the partner's history is non-empty, and the screen shows its
        // empty-state text because the only held voucher was used.
        assertTrue(AppStart.settleUntil {
            (pair.partner.call("GET", "/comfort-coupons")["history"] as JsonArray).isNotEmpty() && "当前没有待使用的哄哄券" in pair.activity.texts()
        })
        // Then the partner uses the voucher written for them: its history row names them (its avatar's initial), not "对方".
        pair.partner.call("POST", "/comfort-coupons/${pair.partnerInventory().single().str("couponId")}/use", json())
        pair.activity.click("刷新哄哄券")
        pair.activity.click("查看记录")
        // windowed(2) requires the avatar initial to be immediately followed by the title among
        // the texts, in that order.
        assertTrue(pair.activity.texts().toString(), AppStart.settleUntil { listOf("阿", "周末陪你看展") in pair.activity.texts().windowed(2) })
    }

    /** The partner grants a voucher: its response sheet opens over the shell. */
    private fun BoundPair.sheetForPartnersVoucher() {
        partnerGrants("抱抱券", "今天让你等太久了")
        // The coordinator state is read only to add its value to the failure message below.
        val responses = (activity.application as PelvaniaApplication).comfortVoucherResponseCoordinator.state
        AppStart.settleUntil(20_000) { "↻ 也给 TA 留句安心的话" in activity.texts() }
        // The wait above is not asserted, so a timeout fails here, reporting both required texts
        // along with the coordinator state.
        assertTrue("${activity.texts()} ${responses.value}", "↻ 也给 TA 留句安心的话" in activity.texts() && "来自阿远的回应" in activity.texts())
    }

    @Test
    fun thePartnersVoucherOpensTheResponseSheetRepliedByText() {
        val pair = AppStart.launchBound()
        pair.sheetForPartnersVoucher()
        pair.activity.click("↻ 也给 TA 留句安心的话")
        pair.activity.type("悄悄话", "没关系，抱一个")
        pair.activity.click("暖暖地发送")
        // The partner looks up the space's default thread. The reply then counts as sent once its
        // text occurs anywhere in the JSON of that thread's latest 50 messages.
        val thread = pair.partner.call("GET", "/spaces/${pair.spaceId}/threads/default").str("threadId")
        assertTrue(AppStart.settleUntil {
            pair.partner.call("GET", "/message-threads/$thread/messages?limit=50&order=desc").toString().contains("没关系，抱一个")
        })
    }

    @Test
    fun thePartnersVoucherRepliedByAVoiceCall() {
        val pair = AppStart.launchBound()
        // The microphone permission is granted on the shadow application before the sheet opens,
        // so the voice-call button runs with the permission already held.
        shadowOf(pair.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        pair.sheetForPartnersVoucher()
        // The label is matched exactly, including its leading space.
        pair.activity.click(" 语音通话")
        val calls = AppStart.backend.area<CallArea>()
        assertTrue(AppStart.settleUntil(20_000) { synchronized(AppStart.backend) { calls.callsIn(pair.spaceId).isNotEmpty() } })
        // The most recent call recorded for the space must be a voice call.
        assertEquals("voice", calls.callsIn(pair.spaceId).last().mediaMode)
    }
}
