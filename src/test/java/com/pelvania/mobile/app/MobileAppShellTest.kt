/*
 * Exercises MobileAppShell in two ways. One renders it directly from a hand-built state holding a
 * single pending MemoryAlbumRoot request. The other launches MainActivity against a loopback HTTPS
 * backend with a stored session. openAlbum lets the shell commit the queued request and clears the
 * queue from the commit callback, leaving the album open. The back and edge-swipe tests start from
 * there and expect the album title to disappear. settle alternates real sleeps with advancing the
 * looper clock, since both background work and clock-driven frames feed the content.
 */
package com.pelvania.mobile.app

import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import com.pelvania.mobile.MainActivity
import com.pelvania.mobile.PELVANIA_LOCAL_BACKEND_PROPERTY
import com.pelvania.mobile.auth.NativeAuthSessionStore
import com.pelvania.mobile.auth.NativeProductProfileStatus
import com.pelvania.mobile.auth.PLATFORM_NATIVE_AUTH_PROVIDER
import com.pelvania.mobile.chat.AndroidCoReadingAudioRecorder
import com.pelvania.mobile.chat.FileCoReadingDraftStore
import com.pelvania.mobile.chat.TestAndroidKeyStore
import com.pelvania.mobile.media.PermissionManager
import com.pelvania.mobile.session.SessionMirrorStore
import com.pelvania.mobile.swipeback.SwipeBackLayout
import com.pelvania.mobile.testing.LoopbackBackend
import java.time.Duration
import kotlinx.coroutines.flow.emptyFlow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
class MobileAppShellTest {
    private fun openAlbum(): ComponentActivity {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val request = MobileAppNavigationRequest(MobileAppNavigationTarget.MemoryAlbumRoot)
        // Kept in a mutableStateOf so that the copy made in the commit callback recomposes the
        // shell with an empty queue.
        val state = mutableStateOf(
            MobileAppShellState(MobileRootDestination.BOUND_SHELL, relationshipBound = true, sessionAccountId = "me", pendingNavigationRequests = listOf(request)),
        )
        val committed = mutableListOf<MobileAppNavigationRequest>()
        val permissionManager = PermissionManager(activity)
        activity.setContent {
            MobileAppShell(
                state = state.value, currentSession = null, selfCallActive = false, onSliderToMain = {}, chatUnreadCount = 0,
                onWorkshopTransitionFinished = {}, onOpenConversation = {}, onLoadEndedRelationshipIdentity = { null },
                relationshipRetentionState = RelationshipRetentionState(), onCloseRelationshipRetention = {},
                onEnableRelationshipRetention = {}, callRefreshNonce = 0L, onOpenProfileEditNameDecision = { _, _ -> },
                onSaveProfileEditName = { _, _ -> }, onRtcEvent = { _, _, _ -> }, onHistoryPlayRemoteMarker = { _, _, _ -> },
                callPermissionManager = permissionManager, onHistoryStopRemoteAudio = {}, activeSurface = null,
                onRetryChatGeneration = {}, onSendChatMessage = {}, onChatUiEvent = {}, snapshotRequests = emptyFlow(),
                refreshCoordinator = MobileChatRefreshCoordinator(), decisionWheelAnimationRequests = emptyFlow(),
                comfortVoucherEvents = emptyFlow(), comfortVoucherResponseSurface = null, moodNativeCommands = null,
                coReadingRecorder = AndroidCoReadingAudioRecorder(activity),
                coReadingDraftStore = FileCoReadingDraftStore(activity.cacheDir),
                onNavigationRequestCommitted = { committed += it; state.value = state.value.copy(pendingNavigationRequests = emptyList()) },
            )
        }
        activity.settle()
        // The shell reports the queued request exactly once.
        assertEquals(listOf(request), committed)
        assertTrue(activity.hasComposeText("回忆册"))
        return activity
    }

    /**
     * Eight rounds, each a 100 ms real sleep plus 400 ms of looper time, for 3.2 s of simulated
     * time in total.
     */
    private fun ComponentActivity.settle() = repeat(8) { Thread.sleep(100); shadowOf(mainLooper).idleFor(Duration.ofMillis(400)) }

    @Test
    fun homeMemoryAlbumEntranceOpensTheAlbumInTheAppShell() {
        TestAndroidKeyStore.install()
        LoopbackBackend(https = true).use { backend ->
            System.setProperty(PELVANIA_LOCAL_BACKEND_PROPERTY, backend.url)
            try {
                // Stores a session with a 40-character token, the platform provider and a complete
                // BFF-sourced product profile, so that MainActivity opens on the signed-in home,
                // as the 首页 check expects.
                NativeAuthSessionStore(SessionMirrorStore.fromContext(RuntimeEnvironment.getApplication())).save(
                    backend.session.copy(
                        accessToken = "t".repeat(40), authProvider = PLATFORM_NATIVE_AUTH_PROVIDER,
                        productProfileStatus = NativeProductProfileStatus.COMPLETE, rawJson = """{"productProfileStatusSource":"bff"}""",
                    ),
                )
                // The home hero draws every frame: frames come only as the clock moves.
                ShadowChoreographer.setPaused(true)
                val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
                activity.settle()
                assertTrue(activity.hasComposeText("首页"))
                activity.clickComposeNode("回忆册")
                activity.settle()
                // The album surface covers the home tab and its tab bar, under its own title.
                assertTrue(activity.hasComposeText("回忆册"))
                // The missing 首页 text shows the tab bar is covered as well.
                assertFalse(activity.hasComposeText("首页"))
            } finally {
                System.clearProperty(PELVANIA_LOCAL_BACKEND_PROPERTY)
            }
        }
    }

    @Test
    fun queuedNavigationOpensItsSurfaceAndBackReturnsToTheTabRoot() {
        val activity = openAlbum()
        // Back through the dispatcher pops the pushed album surface, leaving the tab root.
        activity.onBackPressedDispatcher.onBackPressed()
        activity.settle()
        assertFalse(activity.hasComposeText("回忆册"))
    }

    @Test
    fun edgeSwipeOnAnOpenedSurfaceGoesBackThroughTheSwipeBackContainer() {
        val activity = openAlbum()
        fun find(view: View): SwipeBackLayout? =
            view as? SwipeBackLayout ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        // Finds the first SwipeBackLayout depth-first under the decor view; checkNotNull fails the
        // test if there is none.
        val layout = checkNotNull(find(activity.window.decorView))
        // Every event has time 0 and y 400, so only x varies; events are dispatched straight to
        // the layout.
        fun touch(action: Int, x: Float) = MotionEvent.obtain(0L, 0L, action, x, 400f, 0).also { layout.dispatchTouchEvent(it) }
        // Goes down 2 px from the left edge, nudges to 40 px, then drags to 90% of the width and
        // releases there, far enough that the release completes the back.
        touch(MotionEvent.ACTION_DOWN, 2f)
        touch(MotionEvent.ACTION_MOVE, 40f)
        touch(MotionEvent.ACTION_MOVE, layout.width * 0.9f)
        touch(MotionEvent.ACTION_UP, layout.width * 0.9f)
        activity.settle()
        assertFalse(activity.hasComposeText("回忆册"))
    }
}
