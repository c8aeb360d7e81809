package com.pelvania.mobile.call

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import backend.CallArea
import backend.json
import com.pelvania.mobile.MainActivity
import com.pelvania.mobile.testing.AppStart
import com.pelvania.mobile.testing.AppStart.click
import com.pelvania.mobile.testing.AppStart.screenshot
import com.pelvania.mobile.testing.AppStart.texts
import com.pelvania.mobile.testing.BoundPair
import com.pelvania.mobile.testing.launchBound
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Calls of a bound pair through MainActivity against the stand-in; the partner acts over HTTP. A host
 * JVM can't load WebRTC, so an accepted call runs up to the room connect, which fails, and ends.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class CallJobsTest {
    private val calls get() = AppStart.backend.area<CallArea>()

    private fun BoundPair.lastCall() = synchronized(AppStart.backend) { calls.callsIn(spaceId).lastOrNull() }

    private fun BoundPair.settleOnCall(status: String) =
        assertTrue("call is ${lastCall()?.status}", AppStart.settleUntil(20_000) { lastCall()?.status == status })

    /** ＋ → 通话 → [kind] from the pair chat, with the microphone and camera granted. */
    private fun BoundPair.callFromChat(kind: String) {
        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS)
        activity.click("聊天")
        openCallMenu()
        activity.click(kind)
        settleOnCall("ringing")
        assertTrue(activity.texts().toString(), AppStart.settleUntil { "正在呼叫..." in activity.texts() })
    }

    /** Hands [intent] to the running activity, as a tapped notification does. */
    private fun MainActivity.deliver(intent: Intent) {
        MainActivity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java).apply { isAccessible = true }.invoke(this, intent)
        AppStart.settle(600)
    }

    /** ＋ → 通话; the first tap of ＋ also loads the thread, which may close the panel again. */
    private fun BoundPair.openCallMenu() {
        activity.click("＋")
        if (!AppStart.settleUntil(3000) { "通话" in activity.texts() } && "＋" in activity.texts()) activity.click("＋")
        // The tool pager lays its pages out on a drawn frame.
        AppStart.settleUntil(5000) { activity.screenshot("call-menu"); "通话" in activity.texts() }
        activity.click("通话")
    }

    /** The app's own call state has left and the call screen is no longer shown. */
    private fun MainActivity.callEnded() = AppStart.settleUntil(20_000) {
        nativeCallRepository.readState()?.status == "left" && !nativeCallViewModel.state.value.shouldPresent &&
            texts().none { "正在接通" in it }
    }

    private fun MainActivity.callScreenGone() = AppStart.settleUntil(20_000) { "正在呼叫..." !in texts() && "来电邀请" !in texts() }

    @Test
    fun voiceCallThePartnerAcceptsRunsUpToTheRoomAndEnds() {
        val pair = AppStart.launchBound()
        pair.callFromChat("语音通话")
        val call = pair.lastCall()!!
        assertEquals("voice", call.mediaMode)
        pair.partner.call("POST", "/call-sessions/${call.id}/accept", json("contractVersion" to "v1"))
        pair.partner.call("POST", "/call-sessions/${call.id}/join", json("contractVersion" to "v1"))
        // The app joins on call.accepted and gets the stand-in's rtcContext; the room connect then fails.
        assertTrue(AppStart.settleUntil(20_000) { pair.me.accountId in call.joined })
        pair.settleOnCall("ended")
        // The failed join leaves the call; its call.ended ends the app's call and closes the call screen.
        assertTrue(pair.activity.texts().toString(), pair.activity.callEnded())
    }

    @Test
    fun videoCallThePartnerRejectsAndACancelledCall() {
        val pair = AppStart.launchBound()
        pair.callFromChat("视频通话")
        assertEquals("video", pair.lastCall()!!.mediaMode)
        pair.partner.call("POST", "/call-sessions/${pair.lastCall()!!.id}/reject", json("contractVersion" to "v1"))
        assertTrue(pair.activity.callScreenGone())

        pair.openCallMenu()
        pair.activity.click("语音通话")
        pair.settleOnCall("ringing")
        pair.activity.click("取消通话")
        pair.settleOnCall("ended")
        assertEquals("cancelled", pair.lastCall()!!.endReason)
        assertTrue(pair.activity.callScreenGone())
    }

    private fun BoundPair.incomingCall(): String {
        val id = partner.call("POST", "/spaces/$spaceId/call-sessions", json(
            "contractVersion" to "v1", "mediaMode" to "voice", "activityType" to "other", "coReadingSessionId" to null,
        )).let { (it["id"] as kotlinx.serialization.json.JsonPrimitive).content }
        assertTrue(activity.texts().toString(), AppStart.settleUntil(20_000) { "来电邀请" in activity.texts() })
        return id
    }

    @Test
    fun incomingCallDeclinedFromTheNotificationThenAcceptedOnTheCallScreen() {
        val pair = AppStart.launchBound()
        shadowOf(pair.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        pair.incomingCall()
        val manager = shadowOf(pair.activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // The notifier posts the notification just after the call screen shows the invite; CallStyle carries its decline intent.
        assertTrue(AppStart.settleUntil { manager.allNotifications.any { it.extras.containsKey(Notification.EXTRA_DECLINE_INTENT) } })
        manager.allNotifications.single { it.extras.containsKey(Notification.EXTRA_DECLINE_INTENT) }
            .extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent::class.java)!!.send()
        // The system hands the launched intent to the running singleTask MainActivity.
        pair.activity.deliver(shadowOf(pair.activity.application).nextStartedActivity)
        pair.settleOnCall("ended")
        assertEquals("rejected", pair.lastCall()!!.endReason)
        assertTrue(pair.activity.callScreenGone())

        pair.incomingCall()
        pair.activity.click("接听")
        pair.settleOnCall("ended")
        assertTrue(pair.activity.texts().toString(), pair.activity.callEnded())
    }

    @Test
    fun incomingCallAcceptedFromTheNotification() {
        val pair = AppStart.launchBound()
        shadowOf(pair.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        val id = pair.incomingCall()
        val manager = shadowOf(pair.activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        assertTrue(AppStart.settleUntil { manager.allNotifications.any { it.extras.containsKey(Notification.EXTRA_ANSWER_INTENT) } })
        manager.allNotifications.single { it.extras.containsKey(Notification.EXTRA_ANSWER_INTENT) }
            .extras.getParcelable(Notification.EXTRA_ANSWER_INTENT, PendingIntent::class.java)!!.send()
        pair.activity.deliver(shadowOf(pair.activity.application).nextStartedActivity)
        // The app accepted on the stand-in (then joins; the host's room connect fails and ends it).
        assertTrue("call is ${pair.lastCall()?.status}", AppStart.settleUntil(20_000) { pair.lastCall()!!.let { it.id == id && pair.me.accountId in it.joined } })
        assertTrue(AppStart.backend.requests().any { it.startsWith("POST /call-sessions/$id/accept") && " 200" in it })
        assertTrue(pair.activity.texts().toString(), "来电邀请" !in pair.activity.texts())
    }
}
