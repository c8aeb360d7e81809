package com.pelvania.mobile.app

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import com.pelvania.mobile.chat.AndroidCoReadingAudioRecorder
import com.pelvania.mobile.chat.FileCoReadingDraftStore
import com.pelvania.mobile.media.PermissionManager
import java.time.Duration
import kotlinx.coroutines.flow.emptyFlow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MobileAppShellTest {
    @Test
    fun queuedNavigationOpensItsSurfaceAndBackReturnsToTheTabRoot() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val request = MobileAppNavigationRequest(MobileAppNavigationTarget.MemoryAlbumRoot)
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
        fun settle() = repeat(8) { Thread.sleep(100); shadowOf(activity.mainLooper).idleFor(Duration.ofMillis(400)) }
        settle()
        assertEquals(listOf(request), committed)
        assertTrue(activity.hasComposeText("回忆册"))
        activity.onBackPressedDispatcher.onBackPressed()
        settle()
        assertFalse(activity.hasComposeText("回忆册"))
    }
}
