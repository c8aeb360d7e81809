/*
 * Drives the whole app with a bound pair of accounts. The partner posts chat messages through the
 * backend API, and the tests watch what MainActivity shows: the notifications Robolectric's
 * notification manager recorded, the unread count text and the open chat thread. partnerSays sends
 * a message and notificationSaying finds the matching notification. settleUntil polls the UI until
 * its condition holds, with a longer limit of 20_000 where a message must travel the live path.
 */
package com.pelvania.mobile.push

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import backend.json
import backend.str
import com.pelvania.mobile.MainActivity
import com.pelvania.mobile.testing.AppStart
import com.pelvania.mobile.testing.AppStart.click
import com.pelvania.mobile.testing.AppStart.texts
import com.pelvania.mobile.testing.BoundPair
import com.pelvania.mobile.testing.launchBound
import java.util.UUID
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The partner's actions reaching the app through realtime push: notifications, their taps, the unread badge, the open chat. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class PushJobsTest {
    private fun BoundPair.partnerSays(text: String) {
        // The default thread is fetched before each send. Each send carries a new random
        // clientMessageId.
        val thread = partner.call("GET", "/spaces/$spaceId/threads/default").str("threadId")
        partner.call("POST", "/messages/text", json("threadId" to thread, "text" to text, "clientMessageId" to UUID.randomUUID().toString()))
    }

    /**
     * Returns the first posted notification whose body contains the text, or null. The match uses
     * contains, not equality.
     */
    private fun MainActivity.notificationSaying(text: String): Notification? =
        shadowOf(getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
            .firstOrNull { it.extras.getCharSequence(Notification.EXTRA_TEXT)?.contains(text) == true }

    @Test
    fun partnerMessageRaisesTheNotificationAndTheBadgeAndTheTapOpensTheChat() {
        val pair = AppStart.launchBound()
        // Granted before any message arrives so the app is allowed to post notifications. Without
        // it the waits below would only time out.
        shadowOf(pair.activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        pair.partnerSays("今晚一起吃饭吗")
        pair.partnerSays("我订好位子了")
        val activity = pair.activity
        // Waits for the second message's notification, then for the unread count "2" that covers
        // both messages.
        assertTrue(AppStart.settleUntil(20_000) { activity.notificationSaying("我订好位子了") != null })
        assertTrue(activity.texts().toString(), AppStart.settleUntil { "2" in activity.texts() })

        // The saved intent behind the first message's content intent is what a tap would deliver.
        // onNewIntent is protected, so it is invoked on the running activity through reflection.
        val tap = shadowOf(activity.notificationSaying("今晚一起吃饭吗")!!.contentIntent).savedIntent
        MainActivity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java).apply { isAccessible = true }.invoke(activity, tap)
        // The chat's input hint appearing and the "2" disappearing mean the chat opened and its
        // unread count cleared. The result is checked again below so that a failure prints the
        // visible texts.
        AppStart.settleUntil { "说点什么…" in activity.texts() && "2" !in activity.texts() }
        assertTrue(activity.texts().toString(), "说点什么…" in activity.texts() && "2" !in activity.texts())
        // The tapped notification is used up.
        assertTrue(AppStart.settleUntil { activity.notificationSaying("今晚一起吃饭吗") == null })
    }

    @Test
    fun theOpenChatShowsThePartnersMessageLive() {
        val pair = AppStart.launchBound()
        val activity = pair.activity
        pair.partnerSays("在吗")
        activity.click("聊天")
        // The first tap of the input loads the thread.
        activity.click("说点什么…")
        AppStart.settleUntil { "在吗" in activity.texts() }
        assertTrue(activity.texts().toString(), "在吗" in activity.texts())
        // Sent after the thread is already open, so it can only show up through the live realtime
        // path, not the initial load.
        pair.partnerSays("在的，马上到")
        assertTrue(activity.texts().toString(), AppStart.settleUntil(20_000) { "在的，马上到" in activity.texts() })
    }
}
