/*
 * Mounts the whole MobileAppShell in a bare ComponentActivity, opened on the bound shell's pair
 * world tab, and checks that the world feed is requested from the loopback backend. Every callback
 * is a no-op and every event flow is empty, since only the world tab's loading is tested. Before
 * the content is set, the test installs the test key store, sets the backend URL as a system
 * property and saves the server's session to the session store. The property is cleared again
 * before the assertion.
 */
package com.pelvania.mobile.records

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.pelvania.mobile.PELVANIA_LOCAL_BACKEND_PROPERTY
import com.pelvania.mobile.app.MobileAppShell
import com.pelvania.mobile.app.MobileAppShellState
import com.pelvania.mobile.app.MobileAppTab
import com.pelvania.mobile.app.MobileChatRefreshCoordinator
import com.pelvania.mobile.app.MobileRootDestination
import com.pelvania.mobile.app.RelationshipRetentionState
import com.pelvania.mobile.chat.AndroidCoReadingAudioRecorder
import com.pelvania.mobile.chat.FileCoReadingDraftStore
import com.pelvania.mobile.chat.TestAndroidKeyStore
import com.pelvania.mobile.auth.NativeAuthSessionStore
import com.pelvania.mobile.session.SessionMirrorStore
import com.pelvania.mobile.media.PermissionManager
import com.pelvania.mobile.testing.LoopbackBackend
import java.time.Duration
import kotlinx.coroutines.flow.emptyFlow
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RecordsShellMountTest {
    @Test
    fun thePairWorldTabOfTheShellLoadsTheWorldFeedFromTheBackend() {
        LoopbackBackend("me").use { server ->
            val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
            // Installed before the session store saves anything, since saving the session needs a
            // key store under Robolectric.
            TestAndroidKeyStore.install()
            // Points the app's backend at the loopback server for the whole JVM until it is
            // cleared below.
            System.setProperty(PELVANIA_LOCAL_BACKEND_PROPERTY, server.url)
            NativeAuthSessionStore(SessionMirrorStore.fromContext(activity)).save(server.session)
            // Starts directly in the bound shell on the pair world tab, for account "me", the same
            // account as the loopback session.
            val state = MobileAppShellState(MobileRootDestination.BOUND_SHELL, MobileAppTab.PAIR_WORLD, sessionAccountId = "me")
            activity.setContent {
                MobileAppShell(
                    state = state, currentSession = server.session, selfCallActive = false, onSliderToMain = {}, chatUnreadCount = 0,
                    onWorkshopTransitionFinished = {}, onOpenConversation = {}, onLoadEndedRelationshipIdentity = { null },
                    relationshipRetentionState = RelationshipRetentionState(), onCloseRelationshipRetention = {},
                    onEnableRelationshipRetention = {}, callRefreshNonce = 0L, onOpenProfileEditNameDecision = { _, _ -> },
                    onSaveProfileEditName = { _, _ -> }, onRtcEvent = { _, _, _ -> }, onHistoryPlayRemoteMarker = { _, _, _ -> },
                    callPermissionManager = PermissionManager(activity), onHistoryStopRemoteAudio = {}, activeSurface = null,
                    onRetryChatGeneration = {}, onSendChatMessage = {}, onChatUiEvent = {}, snapshotRequests = emptyFlow(),
                    refreshCoordinator = MobileChatRefreshCoordinator(), decisionWheelAnimationRequests = emptyFlow(),
                    comfortVoucherEvents = emptyFlow(), comfortVoucherResponseSurface = null, moodNativeCommands = null,
                    coReadingRecorder = AndroidCoReadingAudioRecorder(activity),
                    coReadingDraftStore = FileCoReadingDraftStore(activity.cacheDir),
                )
            }
            // Ten rounds: each 100 ms real sleep gives background work wall-clock time, and each
            // idleFor advances the main looper by 400 ms so posted results and delays run.
            repeat(10) { Thread.sleep(100); shadowOf(activity.mainLooper).idleFor(Duration.ofMillis(400)) }

            // Cleared before asserting, so a failed assertion does not leave the property set for
            // later tests in the same JVM.
            System.clearProperty(PELVANIA_LOCAL_BACKEND_PROPERTY)
            // The recorded lines serve as the failure message, so a failure shows what was
            // requested.
            assertTrue(server.lines.toString(), server.lines.any { it.startsWith("GET /world/feed") })
        }
    }
}
