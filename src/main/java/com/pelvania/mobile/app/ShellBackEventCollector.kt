/*
 * Turns predictive-back progress events into shell state. Each event passes its progress to the
 * dispatcher for the session held in the shared reference. The handoff flag, also shared across
 * events, latches true the first time the dispatcher reports a handoff. On the event that starts a
 * handoff while the target is the shell, the collector records a swipe transition reason,
 * snapshots the navigation histories and may claim the session's transaction id.
 */
package com.pelvania.mobile.app

import androidx.activity.BackEventCompat
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.pelvania.mobile.chat.ChatConversationMode
import com.pelvania.mobile.plan.PelvaniaContractRoute
import com.pelvania.mobile.profile.ProfileSettingsRoute
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

@Suppress("FunctionName")
private fun ShellBackEventCollector(
    shellBackDispatcher: MobileShellBackDispatcher,
    session: Ref.ObjectRef<MobileShellBackSession>,
    physicalBackHandoffAccepted: Ref.BooleanRef,
    shellBackGestureActiveState: MutableState<Boolean>,
    target: MobileShellBackTarget,
    navigationTransitionReason: MutableState<MobileShellTransitionReason?>,
    sessionAccountId: String?,
    relationshipScopeKey: MobileRelationshipScopeKey?,
    selectedShellTab: MobileAppTab,
    pendingPhysicalNavigationRecovery: MutableState<MobileShellPhysicalNavigationSnapshot?>,
    surfaceHistory: MutableState<List<MobileAppShellSurface>>,
    tabSurfaceHistories: MutableState<Map<MobileAppTab, List<MobileAppShellSurface>>>,
    chatConversationMode: MutableState<ChatConversationMode>,
    profileSettingsRouteHistory: MutableState<List<ProfileSettingsRoute>>,
    pelvaniaContractRouteHistory: MutableState<List<PelvaniaContractRoute>>,
    coReadingRecordRouteHistory: MutableState<List<String?>>,
    chatFavoritesRouteHistory: MutableState<List<String?>>,
    privateMemoryRouteHistory: MutableState<List<String?>>,
    activeNavigationTransactionId: MutableLongState,
): FlowCollector<BackEventCompat> = FlowCollector { backEvent ->
    val startedHandoff =
        shellBackDispatcher.updateProgress(
            session.element,
            backEvent.progress,
        ) && !physicalBackHandoffAccepted.element
    // Latching makes startedHandoff true for at most one event until something else clears the
    // flag. For example, two events that the dispatcher both accepts give true, then false.
    if (startedHandoff) {
        physicalBackHandoffAccepted.element = true
    }
    // This is recomputed on every event, so it follows the latched flag rather than the raw
    // progress.
    shellBackGestureActiveState.value =
        mobileShellBackGestureOwnsScene(
            physicalBackHandoffAccepted.element,
        )
    if (target == MobileShellBackTarget.SHELL && startedHandoff) {
        navigationTransitionReason.value = MobileShellTransitionReason.BACK_SWIPE
        // The snapshot goes into pendingPhysicalNavigationRecovery, together with the account,
        // relationship scope and selected tab.
        capturePhysicalNavigationSnapshot(
            accountId = sessionAccountId,
            relationshipScopeKey = relationshipScopeKey,
            tab = selectedShellTab,
            snapshotState = pendingPhysicalNavigationRecovery,
            surfaceHistory = surfaceHistory,
            tabSurfaceHistories = tabSurfaceHistories,
            chatConversationMode = chatConversationMode,
            profileRouteHistory = profileSettingsRouteHistory,
            pelvaniaContractRouteHistory = pelvaniaContractRouteHistory,
            coReadingRecordRouteHistory = coReadingRecordRouteHistory,
            chatFavoritesRouteHistory = chatFavoritesRouteHistory,
            privateMemoryRouteHistory = privateMemoryRouteHistory,
        )
        // Only a zero id is replaced, so a nonzero id that is already set is kept. For example, 7
        // stays 7 even if the session's id is 9.
        if (activeNavigationTransactionId.longValue == 0L) {
            activeNavigationTransactionId.longValue = session.element.transactionId
        }
    }
}
