/*
 * Packs everything a back press on the visible shell surface needs into one zero-argument function
 * object that returns Boolean, so it can be passed wherever a () -> Boolean back handler is
 * expected. The constructor captures the transition reason, plain flags, surfaces, the selected
 * tab, the motion profile and ids, along with many Compose state holders for route histories,
 * pending transitions, queued input, transaction ids and callbacks. Calling it hands all of them
 * to handleVisibleSurfaceBack, which produces the result and does the work, since this class has
 * no branching or logic of its own.
 */
package com.pelvania.mobile.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.pelvania.mobile.chat.ChatConversationMode
import com.pelvania.mobile.plan.PelvaniaContractRoute
import com.pelvania.mobile.profile.ProfileSettingsRoute
import com.pelvania.mobile.swipeback.SwipeBackSceneTransition

/**
 * Plain values such as the Booleans, the surfaces, selectedShellTab, sessionAccountId and
 * relationshipScopeKey are fixed when the object is built, so an instance kept after those inputs
 * change still passes the old values. The MutableState, MutableIntState and MutableLongState
 * holders are shared references, so handleVisibleSurfaceBack reads and can change the same state
 * as every other holder of them. The two callbacks come wrapped in State, so the lambda used is
 * whatever the holder contains when back is handled, not when the object was built. reason is the
 * first constructor parameter but goes last in the call.
 */
private class RelationshipHandbookRouteBackAction(
    private val reason: MobileShellTransitionReason,
    private val captureOwnerOwnsCurrentSurface: Boolean,
    private val instantNavigationBlockedForShell: Boolean,
    private val displaySurface: MobileAppShellSurface,
    private val petDiarySelectedDiaryId: MutableState<String?>,
    private val petDiaryCloseRequestVersion: MutableIntState,
    private val petDiaryInitialDiaryId: MutableState<String?>,
    private val petDiaryInitialDiaryDate: MutableState<String?>,
    private val baseSurface: MobileAppShellSurface,
    private val selectedShellTab: MobileAppTab,
    private val committedDisplaySurface: MobileAppShellSurface,
    private val motionProfile: ListenBondMotionProfile,
    private val onSelectTab: State<(MobileAppTab) -> Unit>,
    private val pendingShellNavigation: MutableState<MobileShellNavigationTransaction?>,
    private val pendingSceneTransition: MutableState<SwipeBackSceneTransition?>,
    private val navigationTransitionReason: MutableState<MobileShellTransitionReason>,
    private val pendingSceneTransitionFollowUps: MutableState<List<() -> Unit>>,
    private val profileSettingsRouteHistory: MutableState<List<ProfileSettingsRoute>>,
    private val pelvaniaContractRouteHistory: MutableState<List<PelvaniaContractRoute>>,
    private val coReadingRecordRouteHistory: MutableState<List<String?>>,
    private val chatFavoritesRouteHistory: MutableState<List<String?>>,
    private val privateMemoryRouteHistory: MutableState<List<String?>>,
    private val surfaceHistory: MutableState<List<MobileAppShellSurface>>,
    private val sessionAccountId: String,
    private val relationshipScopeKey: MobileRelationshipScopeKey,
    private val pendingPhysicalNavigationRecovery: MutableState<MobileShellPhysicalNavigationSnapshot?>,
    private val tabSurfaceHistories: MutableState<Map<MobileAppTab, List<MobileAppShellSurface>>>,
    private val chatConversationMode: MutableState<ChatConversationMode>,
    private val directRootTabTargetState: MutableState<MobileAppShellSurface?>,
    private val relationshipRetentionState: RelationshipRetentionState,
    private val shellBackGestureActiveState: MutableState<Boolean>,
    private val activeNavigationTransactionId: MutableLongState,
    private val pendingShellQueuedInput: MutableState<MobileShellQueuedInput?>,
    private val navigationRequestTransactionId: MutableLongState,
    private val pendingProfileRouteTransition: MutableState<MobileShellProfileRouteTransition?>,
    private val sceneContentGeneration: MutableIntState,
    private val pendingPelvaniaContractRouteTransition: MutableState<MobileShellPelvaniaContractRouteTransition?>,
    private val pendingCoReadingRecordRouteTransition: MutableState<MobileShellCoReadingRecordRouteTransition?>,
    private val pendingPrivateSavedContentRouteTransition: MutableState<MobileShellPrivateSavedContentRouteTransition?>,
    private val relationshipBoundForShell: Boolean,
    private val onChatTabOpened: State<() -> Unit>,
) : () -> Boolean {
    // Delegates entirely to handleVisibleSurfaceBack and returns its Boolean unchanged. The
    // arguments go in the callee's parameter order, which names several of them otherwise.
    override fun invoke(): Boolean = handleVisibleSurfaceBack(
        captureOwnerOwnsCurrentSurface,
        instantNavigationBlockedForShell,
        displaySurface,
        petDiarySelectedDiaryId,
        petDiaryCloseRequestVersion,
        petDiaryInitialDiaryId,
        petDiaryInitialDiaryDate,
        baseSurface,
        selectedShellTab,
        committedDisplaySurface,
        motionProfile,
        onSelectTab,
        pendingShellNavigation,
        pendingSceneTransition,
        navigationTransitionReason,
        pendingSceneTransitionFollowUps,
        profileSettingsRouteHistory,
        pelvaniaContractRouteHistory,
        coReadingRecordRouteHistory,
        chatFavoritesRouteHistory,
        privateMemoryRouteHistory,
        surfaceHistory,
        sessionAccountId,
        relationshipScopeKey,
        pendingPhysicalNavigationRecovery,
        tabSurfaceHistories,
        chatConversationMode,
        directRootTabTargetState,
        relationshipRetentionState,
        shellBackGestureActiveState,
        activeNavigationTransactionId,
        pendingShellQueuedInput,
        navigationRequestTransactionId,
        pendingProfileRouteTransition,
        sceneContentGeneration,
        pendingPelvaniaContractRouteTransition,
        pendingCoReadingRecordRouteTransition,
        pendingPrivateSavedContentRouteTransition,
        relationshipBoundForShell,
        onChatTabOpened,
        reason,
    )
}
