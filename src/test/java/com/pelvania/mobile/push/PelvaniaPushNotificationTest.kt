/*
 * Checks that a realtime message event becomes a notification payload for the signed-in session,
 * and that the launch token issued for that payload can be reserved and consumed only by its own
 * session, and only once. Both tests share one session snapshot and one message event. The mapper
 * also receives a visibility state for the chat. The token store is backed by the Robolectric
 * application's shared preferences.
 */
package com.pelvania.mobile.push

import org.robolectric.RuntimeEnvironment
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeAuthStage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import android.app.Application
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PelvaniaPushNotificationTest {
    /**
     * Session of account "me" with session id "s1". The second test expects the sender "ME" to
     * count as this same account, so the own-message check is expected to ignore letter case.
     */
    private val session = NativeAuthSessionSnapshot(
        baseUrl = "http://127.0.0.1:9", accessToken = "a", refreshToken = "r", accountId = "me",
        endpointId = "e1", expiresAt = "", refreshExpiresAt = "", authStage = NativeAuthStage.COMPLETE,
        rawJson = "{}", sessionId = "s1",
    )
    private val message = PelvaniaPushRealtimeEvent(
        eventId = "ev1", topic = "message.created", aggregateId = "m1", threadId = "t1", messageId = "m1",
        senderAccountId = "peer", senderDisplayName = "小林", text = "晚上见",
    )

    @Test
    fun realtimeMessageBecomesANotificationWhoseLaunchTokenWorksOnceForItsSession() {
        val payload = requireNotNull(PelvaniaPushNotificationMapper.toPayload(message, session, PelvaniaPushVisibleChat()))
        assertEquals("chat/t1", payload.route)
        assertEquals("晚上见", payload.body)
        val store = SharedPreferencesPelvaniaPushLaunchTokenStore.fromContext(RuntimeEnvironment.getApplication())
        val token = store.issue(payload.launchTokenIdentity(), payload.accountId, payload.sessionId)
        // A reserve from another session is refused. The right session reserves, then consumes
        // once, and a second consume is refused, so a tapped notification cannot be replayed.
        assertFalse(store.reserve(token, payload.launchTokenIdentity(), "other-session"))
        assertTrue(store.reserve(token, payload.launchTokenIdentity(), "s1"))
        assertTrue(store.consume(token, payload.launchTokenIdentity(), "s1"))
        assertFalse(store.consume(token, payload.launchTokenIdentity(), "s1"))
    }

    @Test
    fun ownMessagesAndTheOpenThreadPostNothing() {
        assertNull(PelvaniaPushNotificationMapper.toPayload(message.copy(senderAccountId = "ME"), session, PelvaniaPushVisibleChat()))
        // A thread that is open and visible on screen suppresses the notification for its own
        // messages.
        assertNull(PelvaniaPushNotificationMapper.toPayload(message, session, PelvaniaPushVisibleChat("t1", visible = true)))
    }
}
