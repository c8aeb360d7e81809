/*
 * Launches MainActivity through AppStart and checks its start paths: the sign-in gate without a
 * session, the home shell with one, and the runtime hooks that a stored session starts. Tests
 * needing a session save one via storeSessionOf before launch, then read on-screen texts or the
 * backend's request log, whose entries begin with method, path and status. The rest cover the
 * co-reading sync reload, the push and call claims, token revocation on a session switch and
 * declining a call from its notification.
 */
package com.pelvania.mobile

import android.Manifest
import android.app.NotificationManager
import androidx.lifecycle.lifecycleScope
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeAuthSessionStore
import com.pelvania.mobile.auth.NativeCoReadingSession
import com.pelvania.mobile.auth.nativeSessionScopeFingerprint
import com.pelvania.mobile.call.CallNotificationContracts
import com.pelvania.mobile.call.IncomingCallNotifier
import com.pelvania.mobile.call.NativeCoReadingControlSyncEvent
import com.pelvania.mobile.mirror.AppMirrorSnapshot
import com.pelvania.mobile.push.SharedPreferencesPelvaniaPushLaunchTokenStore
import com.pelvania.mobile.session.SessionMirrorStore
import com.pelvania.mobile.testing.AppStart
import com.pelvania.mobile.testing.AppStart.screenshot
import com.pelvania.mobile.testing.AppStart.texts
import com.pelvania.mobile.testing.Partner
import kotlinx.coroutines.launch
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as a launcher would, against the backend stand-in. Also the README's start command:
 * it saves what the screen shows to target/screenshots/start.png and prints the texts on it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class MainActivityTest {
    @Test
    fun opensOnTheSignInGateWhenNoSessionIsStored() {
        // The start: against a stand-in already running alone when -Dpelvania.localBackend names one.
        AppStart.start(AppStart.externalUrl ?: AppStart.backend.url)
        val activity = AppStart.launch().get()
        // Waits until the consent line is on screen, so the screenshot and texts show the finished
        // gate rather than an earlier frame.
        AppStart.settleUntil { "已阅读并同意《用户协议》、《隐私政策》" in activity.texts() }

        activity.screenshot("start")
        val texts = activity.texts()
        println("Texts on screen:\n" + texts.joinToString("\n") { "  $it" })
        // Any text containing either sign-in word passes, and the full text list is the failure
        // message.
        assertTrue(texts.toString(), texts.any { it.contains("登录") || it.contains("验证码") })
        // The consents came from the stand-in: their titles, with bodies matching their SHA-256.
        assertTrue(texts.toString(), "已阅读并同意《用户协议》、《隐私政策》" in texts)
    }

    @Test
    fun opensTheShellOnHomeWithAStoredSession() {
        storeSessionOf(Partner.existing())
        val activity = AppStart.launch().get()

        val texts = activity.texts()
        println("Shell texts: $texts")
        assertTrue(texts.toString(), texts.containsAll(listOf("首页", "我的", "回忆册")))
        // The " 200" in the prefix requires a successful home snapshot load, not just an attempt.
        assertTrue(AppStart.backend.requests().toString(), AppStart.backend.requests().any { it.startsWith("GET /home/snapshot 200") })
    }

    @Test
    fun coReadingControlSyncFromTheCallRuntimeReloadsThePresentedSession() {
        storeSessionOf(Partner.existing())
        val activity = AppStart.launch().get()
        // The invite is presented first so that the sync event for "cr1" names the session on
        // screen.
        activity.nativeCallViewModel.presentCoReadingInvite(
            NativeCoReadingSession("cr1", "s1", "peer", "together_read", "active", "p1", 0, "静夜思", "李白", cursorLineIndex = 0, createdAt = "", updatedAt = ""),
        )
        // The realtime controller hands a partner's control change to the runtime callbacks.
        activity.lifecycleScope.launch {
            // Runs in the activity's lifecycle scope, and AppStart.settle() below lets it finish
            // before the request log is read.
            activity.nativeCallRuntimeCallbacks.notifyCoReadingControlSynced(NativeCoReadingControlSyncEvent("cr1", action = "play_preview", cursorLineIndex = 2))
        }
        AppStart.settle()

        // The prefix ends with a space, so any status for that path counts.
        assertTrue(AppStart.backend.requests().toString(), AppStart.backend.requests().any { it.startsWith("GET /co-reading/sessions/cr1/content ") })
    }

    @Test
    fun startsThePushAndCallRealtimeLoopsForTheStoredSession() {
        storeSessionOf(Partner.existing())
        AppStart.launch()

        val claims = AppStart.backend.requests().filter { it.startsWith("POST /realtime/events/claim 200") }
        // Both kinds must appear among successful claims: message events for the push loop and
        // call invites for the call loop.
        assertTrue(AppStart.backend.requests().toString(), claims.any { "message.created" in it } && claims.any { "call.invited" in it })
    }

    @Test
    fun aSessionSwitchRevokesThePushLaunchTokensOfTheOldSessionOnly() {
        val session = storeSessionOf(Partner.existing())
        val activity = AppStart.launch().get()
        val tokens = SharedPreferencesPelvaniaPushLaunchTokenStore.fromContext(activity)
        val old = tokens.issue("n1", session.accountId, session.sessionId!!)
        // Two tokens for one account: "n1" bound to the stored session id, "n2" to "s2", the id
        // the switch moves to.
        val current = tokens.issue("n2", session.accountId, "s2")

        NativeAuthSessionStore(SessionMirrorStore.fromContext(activity)).save(session.copy(sessionId = "s2"))
        activity.handleAuthSessionChanged(session.copy(sessionId = "s2"))

        // Only the token of the replaced session stops matching; the one for "s2" still matches.
        assertFalse(tokens.matches(old, "n1"))
        assertTrue(tokens.matches(current, "n2"))
    }

    @Test
    fun declineFromTheIncomingCallNotificationRejectsTheCallOnTheBackend() {
        val session = storeSessionOf(Partner.existing())
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val controller = AppStart.launch()
        val activity = controller.get()
        // The mirror marks a bound relationship in space "s1", the same space the incoming call
        // below carries.
        activity.appMirrorStore.save(
            AppMirrorSnapshot(relationshipBound = true, activeSpaceId = "s1", activeSpaceType = "couple", relationshipMode = "relationship", relationshipLifecycleEpoch = "2"),
        )
        val incoming = activity.nativeCallRepository.recordIncomingCall(
            "c1", "voice", null, session.accountId, "s1", "n1", System.currentTimeMillis(), System.currentTimeMillis() + 60_000, 1L, session.sessionId,
            requireNotNull(session.nativeSessionScopeFingerprint()), null, null,
        )
        assertTrue(IncomingCallNotifier(activity).showIncoming(incoming))
        val posted = shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications.single()
        // The decline intent is picked out of the actions by its call-action extra, not by its
        // position.
        val decline = posted.actions.map { shadowOf(it.actionIntent).savedIntent }
            .single { it.getStringExtra(CallNotificationContracts.EXTRA_CALL_ACTION) == "decline" }

        // Delivers the intent to the running activity, as a tap on the decline action would.
        controller.newIntent(decline)
        AppStart.settle()

        assertTrue(AppStart.backend.requests().toString(), AppStart.backend.requests().any { it.startsWith("POST /call-sessions/c1/reject ") })
    }

    /** Stores [partner]'s session as a sign-in on this device would have left it. */
    private fun storeSessionOf(partner: Partner): NativeAuthSessionSnapshot {
        // The app is started before the session is saved, and each caller then launches the
        // activity with the session stored.
        AppStart.start()
        return partner.storedSession().also { NativeAuthSessionStore(SessionMirrorStore.fromContext(RuntimeEnvironment.getApplication())).save(it) }
    }
}
