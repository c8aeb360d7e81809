package com.pelvania.mobile.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.pelvania.mobile.chat.ChatConversationMode
import com.pelvania.mobile.chat.CoReadingViewModel
import com.pelvania.mobile.chat.PairChatRouteCommandPort
import com.pelvania.mobile.companionprobe.CompanionProbeViewModel
import com.pelvania.mobile.handbook.RelationshipHandbookPageKey
import com.pelvania.mobile.home.HomeProactivePromptTarget
import com.pelvania.mobile.plan.PelvaniaContractEntrySource
import com.pelvania.mobile.plan.PelvaniaContractRoute
import com.pelvania.mobile.plan.PelvaniaContractRouteRequest
import com.pelvania.mobile.profile.ProfileSettingsRoute
import com.pelvania.mobile.records.LifeScreenRouteSurface
import com.pelvania.mobile.savedcontent.PrivateSavedContentKind
import com.pelvania.mobile.swipeback.SwipeBackSceneTransition

/**
 * Opens what a home proactive prompt points at. A target resolved by resolveHomeNavigationTarget
 * takes precedence. Otherwise only the two handbook actions are acted on, and any other action
 * does nothing.
 */
private fun openHomeProactivePrompt(
    homeTargetsEnabled: Boolean,
    moduleTargetsEnabled: Boolean,
    retentionState: RelationshipRetentionState,
    navigationBusy: MutableState<Boolean>,
    animated: Boolean,
    transitionReason: MutableState<MobileShellTransitionReason>,
    transactionCounter: MutableLongState,
    physicalSnapshot: MutableState<MobileShellPhysicalNavigationSnapshot?>,
    navigationTransaction: MutableState<MobileShellNavigationTransaction?>,
    sceneTransition: MutableState<SwipeBackSceneTransition?>,
    queuedInput: MutableState<MobileShellQueuedInput?>,
    surface: MobileAppShellSurface,
    keepHistory: Boolean,
    pelvaniaRouteRequest: MutableState<PelvaniaContractRouteRequest?>,
    pelvaniaRoutes: MutableState<List<PelvaniaContractRoute>>,
    messageId: String,
    scopeKey: MobileRelationshipScopeKey,
    tab: MobileAppTab,
    surfaceStack: MutableState<List<MobileAppShellSurface>>,
    surfaceHistoryByTab: MutableState<Map<MobileAppTab, List<MobileAppShellSurface>>>,
    chatMode: MutableState<ChatConversationMode>,
    profileRoutes: MutableState<List<ProfileSettingsRoute>>,
    selectedIds: MutableState<List<String>>,
    recentIds: MutableState<List<String>>,
    draftIds: MutableState<List<String>>,
    fallbackSurface: MobileAppShellSurface,
    fromSurface: MobileAppShellSurface,
    motionProfile: ListenBondMotionProfile,
    activeSurface: MutableState<MobileAppShellSurface>,
    tabSelector: State<(MobileAppTab) -> Unit>,
    pendingActions: MutableState<List<() -> Unit>>,
    transactionId: MutableLongState,
    requestCounter: MutableIntState,
    pelvaniaRouteTransition: MutableState<MobileShellPelvaniaContractRouteTransition?>,
    chatCommandPort: PairChatRouteCommandPort,
    threadId: String?,
    companionProbe: Lazy<CompanionProbeViewModel>,
    draftOne: MutableState<String>,
    draftTwo: MutableState<String>,
    draftThree: MutableState<String>,
    coReading: Lazy<CoReadingViewModel>,
    afterSettled: State<() -> Unit>,
    profileRouteTransition: MutableState<MobileShellProfileRouteTransition?>,
    isModal: Boolean,
    sharedTab: MutableState<SharedMomentsChromeTab>,
    sharedTabRequest: MutableState<SharedMomentsChromeTab?>,
    scrollRequest: MutableIntState,
    showCoReadingDiscover: MutableState<Boolean>,
    lifeSurface: MutableState<LifeScreenRouteSurface?>,
    handbookPage: MutableState<RelationshipHandbookPageKey>,
    backSwipeAnnouncement: MutableState<String>,
    announcementRequest: MutableState<String>,
    backRequest: MutableIntState,
    routeTextOne: MutableState<String>,
    routeTextTwo: MutableState<String>,
    routeTextThree: MutableState<String>,
    routeTextFour: MutableState<String>,
    target: HomeProactivePromptTarget,
) {
    val navigationTarget = resolveHomeNavigationTarget(target = target, enabled = homeTargetsEnabled)
    if (navigationTarget != null) {
        openNavigationTarget(
            homeTargetsEnabled = homeTargetsEnabled,
            moduleTargetsEnabled = moduleTargetsEnabled,
            retentionState = retentionState,
            navigationBusy = navigationBusy,
            animated = animated,
            transitionReason = transitionReason,
            transactionCounter = transactionCounter,
            physicalSnapshot = physicalSnapshot,
            navigationTransaction = navigationTransaction,
            sceneTransition = sceneTransition,
            queuedInput = queuedInput,
            surface = surface,
            keepHistory = keepHistory,
            pelvaniaRouteRequest = pelvaniaRouteRequest,
            pelvaniaRoutes = pelvaniaRoutes,
            messageId = messageId,
            scopeKey = scopeKey,
            tab = tab,
            surfaceStack = surfaceStack,
            surfaceHistoryByTab = surfaceHistoryByTab,
            chatMode = chatMode,
            profileRoutes = profileRoutes,
            selectedIds = selectedIds,
            recentIds = recentIds,
            draftIds = draftIds,
            fallbackSurface = fallbackSurface,
            fromSurface = fromSurface,
            motionProfile = motionProfile,
            activeSurface = activeSurface,
            tabSelector = tabSelector,
            pendingActions = pendingActions,
            transactionId = transactionId,
            requestCounter = requestCounter,
            pelvaniaRouteTransition = pelvaniaRouteTransition,
            chatCommandPort = chatCommandPort,
            threadId = threadId,
            companionProbe = companionProbe,
            draftOne = draftOne,
            draftTwo = draftTwo,
            draftThree = draftThree,
            coReading = coReading,
            afterSettled = afterSettled,
            profileRouteTransition = profileRouteTransition,
            isModal = isModal,
            sharedTab = sharedTab,
            sharedTabRequest = sharedTabRequest,
            scrollRequest = scrollRequest,
            showCoReadingDiscover = showCoReadingDiscover,
            lifeSurface = lifeSurface,
            handbookPage = handbookPage,
            backSwipeAnnouncement = backSwipeAnnouncement,
            announcementRequest = announcementRequest,
            backRequest = backRequest,
            routeTextOne = routeTextOne,
            routeTextTwo = routeTextTwo,
            routeTextThree = routeTextThree,
            routeTextFour = routeTextFour,
            navigationTarget = navigationTarget,
        )
        // Returning here stops the handbook check below from also running for a resolved target.
        return
    }
    // Action names are matched after trimming and ignoring case, so " Open_Relationship_Handbook"
    // matches. Both names open RELATIONSHIP_BINDING.
    if (target.action.trim().equals("open_relationship_handbook", ignoreCase = true) ||
        target.action.trim().equals("open_relationship_handbook_page", ignoreCase = true)
    ) {
        openModuleSurface(
            surface = surface,
            keepHistory = keepHistory,
            retentionState = retentionState,
            navigationBusy = navigationBusy,
            animated = animated,
            transitionReason = transitionReason,
            transactionCounter = transactionCounter,
            physicalSnapshot = physicalSnapshot,
            navigationTransaction = navigationTransaction,
            sceneTransition = sceneTransition,
            queuedInput = queuedInput,
            pelvaniaRouteRequest = pelvaniaRouteRequest,
            pelvaniaRoutes = pelvaniaRoutes,
            messageId = messageId,
            scopeKey = scopeKey,
            tab = tab,
            surfaceStack = surfaceStack,
            surfaceHistoryByTab = surfaceHistoryByTab,
            chatMode = chatMode,
            profileRoutes = profileRoutes,
            selectedIds = selectedIds,
            recentIds = recentIds,
            draftIds = draftIds,
            fallbackSurface = fallbackSurface,
            fromSurface = fromSurface,
            motionProfile = motionProfile,
            activeSurface = activeSurface,
            tabSelector = tabSelector,
            pendingActions = pendingActions,
            transactionId = transactionId,
            requestCounter = requestCounter,
            pelvaniaRouteTransition = pelvaniaRouteTransition,
            chatCommandPort = chatCommandPort,
            threadId = threadId,
            companionProbe = companionProbe,
            draftOne = draftOne,
            draftTwo = draftTwo,
            draftThree = draftThree,
            coReading = coReading,
            targetSurface = MobileAppShellSurface.RELATIONSHIP_BINDING,
        )
    }
}

/**
 * Switches to the CHAT tab in PAIR mode and, once the scene settles, jumps to messageId, in
 * threadId when one is given. Returns false for a blank messageId or a refused tab switch. While
 * blocked it returns the queueing result.
 */
private fun openChatAtMessage(
    retentionState: RelationshipRetentionState,
    navigationBusy: MutableState<Boolean>,
    animated: Boolean,
    transitionReason: MutableState<MobileShellTransitionReason>,
    transactionCounter: MutableLongState,
    physicalSnapshot: MutableState<MobileShellPhysicalNavigationSnapshot?>,
    navigationTransaction: MutableState<MobileShellNavigationTransaction?>,
    sceneTransition: MutableState<SwipeBackSceneTransition?>,
    queuedInput: MutableState<MobileShellQueuedInput?>,
    tab: MobileAppTab,
    fallbackSurface: MobileAppShellSurface,
    keepHistory: Boolean,
    fromSurface: MobileAppShellSurface,
    motionProfile: ListenBondMotionProfile,
    activeSurface: MutableState<MobileAppShellSurface>,
    tabSelector: State<(MobileAppTab) -> Unit>,
    afterSettled: State<() -> Unit>,
    profileRoutes: MutableState<List<ProfileSettingsRoute>>,
    profileRouteTransition: MutableState<MobileShellProfileRouteTransition?>,
    pendingActions: MutableState<List<() -> Unit>>,
    surfaceHistoryByTab: MutableState<Map<MobileAppTab, List<MobileAppShellSurface>>>,
    surfaceStack: MutableState<List<MobileAppShellSurface>>,
    chatMode: MutableState<ChatConversationMode>,
    transactionId: MutableLongState,
    requestCounter: MutableIntState,
    chatCommandPort: PairChatRouteCommandPort,
    messageId: String,
    threadId: String? = null,
): Boolean {
    // A blank id is rejected before anything is queued or switched.
    if (messageId.trim().isEmpty()) return false
    if (
        shellNavigationIsBlocked(
            retentionState = retentionState,
            navigationBusy = navigationBusy,
            animated = animated,
            transitionReason = transitionReason,
            transactionCounter = transactionCounter,
            physicalSnapshot = physicalSnapshot,
            navigationTransaction = navigationTransaction,
            sceneTransition = sceneTransition,
        )
    ) {
        // While navigation is blocked, the whole request is queued as ChatAtMessage, with threadId
        // stored untrimmed.
        return queueShellInput(
            retentionState = retentionState,
            animated = animated,
            queuedInput = queuedInput,
            input = MobileShellQueuedInput.ChatAtMessage(messageId, threadId),
        )
    }
    if (
        !selectTab(
            tab = tab,
            fromSurface = fromSurface,
            target = MobileAppTab.CHAT,
            targetChatMode = ChatConversationMode.PAIR,
            keepHistory = keepHistory,
            surfaceStack = surfaceStack,
            surfaceHistoryByTab = surfaceHistoryByTab,
            chatMode = chatMode,
            fallbackSurface = fallbackSurface,
            motionProfile = motionProfile,
            activeSurface = activeSurface,
            tabSelector = tabSelector,
            afterSettled = afterSettled,
            retentionState = retentionState,
            navigationBusy = navigationBusy,
            animated = animated,
            transitionReason = transitionReason,
            transactionCounter = transactionCounter,
            physicalSnapshot = physicalSnapshot,
            navigationTransaction = navigationTransaction,
            sceneTransition = sceneTransition,
            queuedInput = queuedInput,
            profileRoutes = profileRoutes,
            profileRouteTransition = profileRouteTransition,
            pendingActions = pendingActions,
            transactionId = transactionId,
            requestCounter = requestCounter,
        )
    ) {
        // A refused tab switch schedules no jump.
        return false
    }
    // A blank threadId counts as none. Example: " t1 " becomes "t1", and "  " becomes null.
    val requestedThreadId = threadId?.trim()?.takeIf { it.isNotEmpty() }
    // The port's state is read when this block runs after the scene settles, not at call time, so
    // any thread change in between is seen.
    runWhenSceneSettled(sceneTransition, pendingActions) {
        // The thread is chosen before the jump so that the jump lands in the intended thread. A
        // requested thread that differs from the port's current one is refreshed. With none
        // requested, a blank current thread is restored from the last one. Otherwise the current
        // thread stays. The current id is trimmed before comparing, so " t1" matches "t1".
        if (requestedThreadId != null && chatCommandPort.state.value.threadId.trim() != requestedThreadId) {
            chatCommandPort.refresh(requestedThreadId)
        } else if (chatCommandPort.state.value.threadId.isBlank()) {
            chatCommandPort.restoreLastThread()
        }
        // messageId goes to the port untrimmed; only its emptiness was checked after trimming.
        chatCommandPort.requestJumpToMessage(messageId)
    }
    // True means the jump was scheduled, not that it has happened.
    return true
}

/**
 * Switches to CHAT in AI mode, or queues that tab switch while navigation is blocked. Nothing is
 * returned, so callers cannot tell a queued switch from a performed one.
 */
private fun openAiChat(
    chatCommandPort: PairChatRouteCommandPort,
    retentionState: RelationshipRetentionState,
    navigationBusy: MutableState<Boolean>,
    animated: Boolean,
    transitionReason: MutableState<MobileShellTransitionReason>,
    transactionCounter: MutableLongState,
    physicalSnapshot: MutableState<MobileShellPhysicalNavigationSnapshot?>,
    navigationTransaction: MutableState<MobileShellNavigationTransaction?>,
    sceneTransition: MutableState<SwipeBackSceneTransition?>,
    queuedInput: MutableState<MobileShellQueuedInput?>,
    tab: MobileAppTab,
    fallbackSurface: MobileAppShellSurface,
    keepHistory: Boolean,
    fromSurface: MobileAppShellSurface,
    motionProfile: ListenBondMotionProfile,
    activeSurface: MutableState<MobileAppShellSurface>,
    tabSelector: State<(MobileAppTab) -> Unit>,
    afterSettled: State<() -> Unit>,
    profileRoutes: MutableState<List<ProfileSettingsRoute>>,
    profileRouteTransition: MutableState<MobileShellProfileRouteTransition?>,
    pendingActions: MutableState<List<() -> Unit>>,
    surfaceHistoryByTab: MutableState<Map<MobileAppTab, List<MobileAppShellSurface>>>,
    surfaceStack: MutableState<List<MobileAppShellSurface>>,
    chatMode: MutableState<ChatConversationMode>,
    transactionId: MutableLongState,
    requestCounter: MutableIntState,
) {
    if (
        shellNavigationIsBlocked(
            retentionState = retentionState,
            navigationBusy = navigationBusy,
            animated = animated,
            transitionReason = transitionReason,
            transactionCounter = transactionCounter,
            physicalSnapshot = physicalSnapshot,
            navigationTransaction = navigationTransaction,
            sceneTransition = sceneTransition,
        )
    ) {
        queueShellInput(
            retentionState = retentionState,
            animated = animated,
            queuedInput = queuedInput,
            input = MobileShellQueuedInput.Tab(
                target = MobileAppTab.CHAT,
                targetChatMode = ChatConversationMode.AI,
            ),
        )
        return
    }
    // Tool panels are closed only on this immediate path and before selectTab. selectTab's result
    // is ignored, so the panels stay closed even if the switch is refused.
    chatCommandPort.closeToolPanels()
    selectTab(
        tab = tab,
        fromSurface = fromSurface,
        target = MobileAppTab.CHAT,
        targetChatMode = ChatConversationMode.AI,
        keepHistory = keepHistory,
        surfaceStack = surfaceStack,
        surfaceHistoryByTab = surfaceHistoryByTab,
        chatMode = chatMode,
        fallbackSurface = fallbackSurface,
        motionProfile = motionProfile,
        activeSurface = activeSurface,
        tabSelector = tabSelector,
        afterSettled = afterSettled,
        retentionState = retentionState,
        navigationBusy = navigationBusy,
        animated = animated,
        transitionReason = transitionReason,
        transactionCounter = transactionCounter,
        physicalSnapshot = physicalSnapshot,
        navigationTransaction = navigationTransaction,
        sceneTransition = sceneTransition,
        queuedInput = queuedInput,
        profileRoutes = profileRoutes,
        profileRouteTransition = profileRouteTransition,
        pendingActions = pendingActions,
        transactionId = transactionId,
        requestCounter = requestCounter,
    )
}

/**
 * Opens the Pelvania contract flow with CHAT_CARD as the entry source; every other argument is
 * passed through unchanged.
 */
private fun openPelvaniaContractFlow(
    surface: MobileAppShellSurface,
    keepHistory: Boolean,
    retentionState: RelationshipRetentionState,
    navigationBusy: MutableState<Boolean>,
    animated: Boolean,
    transitionReason: MutableState<MobileShellTransitionReason>,
    transactionCounter: MutableLongState,
    physicalSnapshot: MutableState<MobileShellPhysicalNavigationSnapshot?>,
    navigationTransaction: MutableState<MobileShellNavigationTransaction?>,
    sceneTransition: MutableState<SwipeBackSceneTransition?>,
    queuedInput: MutableState<MobileShellQueuedInput?>,
    pelvaniaRouteRequest: MutableState<PelvaniaContractRouteRequest?>,
    pelvaniaRoutes: MutableState<List<PelvaniaContractRoute>>,
    messageId: String,
    scopeKey: MobileRelationshipScopeKey,
    tab: MobileAppTab,
    surfaceStack: MutableState<List<MobileAppShellSurface>>,
    surfaceHistoryByTab: MutableState<Map<MobileAppTab, List<MobileAppShellSurface>>>,
    chatMode: MutableState<ChatConversationMode>,
    profileRoutes: MutableState<List<ProfileSettingsRoute>>,
    selectedIds: MutableState<List<String>>,
    recentIds: MutableState<List<String>>,
    draftIds: MutableState<List<String>>,
    fallbackSurface: MobileAppShellSurface,
    fromSurface: MobileAppShellSurface,
    motionProfile: ListenBondMotionProfile,
    activeSurface: MutableState<MobileAppShellSurface>,
    tabSelector: State<(MobileAppTab) -> Unit>,
    pendingActions: MutableState<List<() -> Unit>>,
    transactionId: MutableLongState,
    requestCounter: MutableIntState,
    pelvaniaRouteTransition: MutableState<MobileShellPelvaniaContractRouteTransition?>,
    chatCommandPort: PairChatRouteCommandPort,
) {
    openPelvaniaContract(
        surface = surface,
        keepHistory = keepHistory,
        retentionState = retentionState,
        navigationBusy = navigationBusy,
        animated = animated,
        transitionReason = transitionReason,
        transactionCounter = transactionCounter,
        physicalSnapshot = physicalSnapshot,
        navigationTransaction = navigationTransaction,
        sceneTransition = sceneTransition,
        queuedInput = queuedInput,
        pelvaniaRouteRequest = pelvaniaRouteRequest,
        pelvaniaRoutes = pelvaniaRoutes,
        messageId = messageId,
        scopeKey = scopeKey,
        tab = tab,
        surfaceStack = surfaceStack,
        surfaceHistoryByTab = surfaceHistoryByTab,
        chatMode = chatMode,
        profileRoutes = profileRoutes,
        selectedIds = selectedIds,
        recentIds = recentIds,
        draftIds = draftIds,
        fallbackSurface = fallbackSurface,
        fromSurface = fromSurface,
        motionProfile = motionProfile,
        activeSurface = activeSurface,
        tabSelector = tabSelector,
        pendingActions = pendingActions,
        transactionId = transactionId,
        requestCounter = requestCounter,
        pelvaniaRouteTransition = pelvaniaRouteTransition,
        chatCommandPort = chatCommandPort,
        request = PelvaniaContractRouteRequest(
            source = PelvaniaContractEntrySource.CHAT_CARD,
        ),
    )
}

/**
 * Handles one back press or swipe. A surface-stack pop or an exit from the CHAT or PAIR_WORLD root
 * returns true. An inner route step returns its helper's result. A running transition, or a
 * surface with nothing to go back to, returns false. reason defaults to BACK_BUTTON.
 */
private fun handleBack(
    surface: MobileAppShellSurface,
    fallbackSurface: MobileAppShellSurface,
    tab: MobileAppTab,
    fromSurface: MobileAppShellSurface,
    motionProfile: ListenBondMotionProfile,
    tabSelector: State<(MobileAppTab) -> Unit>,
    navigationTransaction: MutableState<MobileShellNavigationTransaction?>,
    sceneTransition: MutableState<SwipeBackSceneTransition?>,
    transitionReason: MutableState<MobileShellTransitionReason>,
    pendingActions: MutableState<List<() -> Unit>>,
    profileRoutes: MutableState<List<ProfileSettingsRoute>>,
    pelvaniaRoutes: MutableState<List<PelvaniaContractRoute>>,
    selectedIds: MutableState<List<String>>,
    recentIds: MutableState<List<String>>,
    draftIds: MutableState<List<String>>,
    surfaceStack: MutableState<List<MobileAppShellSurface>>,
    messageId: String,
    scopeKey: MobileRelationshipScopeKey,
    physicalSnapshot: MutableState<MobileShellPhysicalNavigationSnapshot?>,
    surfaceHistoryByTab: MutableState<Map<MobileAppTab, List<MobileAppShellSurface>>>,
    chatMode: MutableState<ChatConversationMode>,
    activeSurface: MutableState<MobileAppShellSurface>,
    retentionState: RelationshipRetentionState,
    navigationBusy: MutableState<Boolean>,
    animated: Boolean,
    transactionCounter: MutableLongState,
    queuedInput: MutableState<MobileShellQueuedInput?>,
    transactionId: MutableLongState,
    profileRouteTransition: MutableState<MobileShellProfileRouteTransition?>,
    requestCounter: MutableIntState,
    pelvaniaRouteTransition: MutableState<MobileShellPelvaniaContractRouteTransition?>,
    coReadingRouteTransition: MutableState<MobileShellCoReadingRecordRouteTransition?>,
    privateSavedRouteTransition: MutableState<MobileShellPrivateSavedContentRouteTransition?>,
    keepHistory: Boolean,
    afterSettled: State<() -> Unit>,
    reason: MobileShellTransitionReason = MobileShellTransitionReason.BACK_BUTTON,
): Boolean {
    // Back is refused while a navigation transaction or scene transition is still in flight.
    // Returning here leaves transitionReason and pendingActions untouched.
    if (navigationTransaction.value != null || sceneTransition.value != null) return false
    transitionReason.value = reason
    // Anything waiting in pendingActions is discarded on every back that passes the guard above.
    // This includes a back that finds nothing to pop and returns false at the end.
    pendingActions.value = emptyList()
    // A swipe-back that will navigate records the current navigation state before anything changes.
    if (
        reason == MobileShellTransitionReason.BACK_SWIPE &&
        (
            (surface == MobileAppShellSurface.PROFILE_SETTINGS && profileRoutes.value.size > 1) ||
                (surface == MobileAppShellSurface.PELVANIA_CONTRACT && pelvaniaRoutes.value.size > 1) ||
                (surface == MobileAppShellSurface.CO_READING_RECORDS && selectedIds.value.size > 1) ||
                (surface == MobileAppShellSurface.CHAT_FAVORITES && recentIds.value.size > 1) ||
                (surface == MobileAppShellSurface.PRIVATE_MEMORY && draftIds.value.size > 1) ||
                surfaceStack.value.isNotEmpty() ||
                (
                    surfaceStack.value.isEmpty() &&
                        (
                            fallbackSurface == MobileAppShellSurface.CHAT ||
                                fallbackSurface == MobileAppShellSurface.PAIR_WORLD
                        )
                    )
            )
    ) {
        // The condition above repeats the back branches below one for one. A new back branch needs
        // a matching clause there, or a swipe through it navigates without a snapshot. A non-empty
        // surfaceStack alone is enough to capture, whatever the inner route counts.
        capturePhysicalNavigationSnapshot(
            messageId = messageId,
            scopeKey = scopeKey,
            selectedTab = tab,
            physicalSnapshot = physicalSnapshot,
            surfaceStack = surfaceStack,
            surfaceHistoryByTab = surfaceHistoryByTab,
            chatMode = chatMode,
            profileRoutes = profileRoutes,
            pelvaniaRoutes = pelvaniaRoutes,
            selectedIds = selectedIds,
            recentIds = recentIds,
            draftIds = draftIds,
        )
    }
    // Inner route stacks are tried before the shell surface stack. A surface with more than one
    // inner route pops an inner route first. With only its root route left, back falls through to
    // the surface stack below. For a swipe the inner step is told to defer until settled.
    if (surface == MobileAppShellSurface.PROFILE_SETTINGS && profileRoutes.value.size > 1) {
        return navigateProfileBack(
            profileRoutes = profileRoutes,
            motionProfile = motionProfile,
            activeSurface = activeSurface,
            retentionState = retentionState,
            navigationBusy = navigationBusy,
            animated = animated,
            transitionReason = transitionReason,
            transactionCounter = transactionCounter,
            physicalSnapshot = physicalSnapshot,
            navigationTransaction = navigationTransaction,
            sceneTransition = sceneTransition,
            queuedInput = queuedInput,
            transactionId = transactionId,
            messageId = messageId,
            scopeKey = scopeKey,
            tab = tab,
            surfaceStack = surfaceStack,
            surfaceHistoryByTab = surfaceHistoryByTab,
            chatMode = chatMode,
            pelvaniaRoutes = pelvaniaRoutes,
            selectedIds = selectedIds,
            recentIds = recentIds,
            draftIds = draftIds,
            profileRouteTransition = profileRouteTransition,
            requestCounter = requestCounter,
            deferUntilSettled = reason == MobileShellTransitionReason.BACK_SWIPE,
        )
    }
    if (surface == MobileAppShellSurface.PELVANIA_CONTRACT && pelvaniaRoutes.value.size > 1) {
        return navigatePelvaniaContractBack(
            pelvaniaRoutes = pelvaniaRoutes,
            motionProfile = motionProfile,
            activeSurface = activeSurface,
            retentionState = retentionState,
            navigationBusy = navigationBusy,
            animated = animated,
            transitionReason = transitionReason,
            transactionCounter = transactionCounter,
            physicalSnapshot = physicalSnapshot,
            navigationTransaction = navigationTransaction,
            sceneTransition = sceneTransition,
            queuedInput = queuedInput,
            transactionId = transactionId,
            messageId = messageId,
            scopeKey = scopeKey,
            tab = tab,
            surfaceStack = surfaceStack,
            surfaceHistoryByTab = surfaceHistoryByTab,
            chatMode = chatMode,
            profileRoutes = profileRoutes,
            selectedIds = selectedIds,
            recentIds = recentIds,
            draftIds = draftIds,
            pelvaniaRouteTransition = pelvaniaRouteTransition,
            requestCounter = requestCounter,
            deferUntilSettled = reason == MobileShellTransitionReason.BACK_SWIPE,
        )
    }
    if (surface == MobileAppShellSurface.CO_READING_RECORDS && selectedIds.value.size > 1) {
        return navigateCoReadingRecordBack(
            selectedIds = selectedIds,
            motionProfile = motionProfile,
            activeSurface = activeSurface,
            retentionState = retentionState,
            navigationBusy = navigationBusy,
            animated = animated,
            transitionReason = transitionReason,
            transactionCounter = transactionCounter,
            physicalSnapshot = physicalSnapshot,
            navigationTransaction = navigationTransaction,
            sceneTransition = sceneTransition,
            queuedInput = queuedInput,
            transactionId = transactionId,
            messageId = messageId,
            scopeKey = scopeKey,
            tab = tab,
            surfaceStack = surfaceStack,
            surfaceHistoryByTab = surfaceHistoryByTab,
            chatMode = chatMode,
            profileRoutes = profileRoutes,
            pelvaniaRoutes = pelvaniaRoutes,
            recentIds = recentIds,
            draftIds = draftIds,
            coReadingRouteTransition = coReadingRouteTransition,
            requestCounter = requestCounter,
            deferUntilSettled = reason == MobileShellTransitionReason.BACK_SWIPE,
        )
    }
    // CHAT_FAVORITES keys on recentIds and PRIVATE_MEMORY on draftIds. Both use the same helper,
    // told apart only by kind.
    if (surface == MobileAppShellSurface.CHAT_FAVORITES && recentIds.value.size > 1) {
        return navigatePrivateSavedContentBack(
            recentIds = recentIds,
            draftIds = draftIds,
            motionProfile = motionProfile,
            activeSurface = activeSurface,
            retentionState = retentionState,
            navigationBusy = navigationBusy,
            animated = animated,
            transitionReason = transitionReason,
            transactionCounter = transactionCounter,
            physicalSnapshot = physicalSnapshot,
            navigationTransaction = navigationTransaction,
            sceneTransition = sceneTransition,
            queuedInput = queuedInput,
            transactionId = transactionId,
            messageId = messageId,
            scopeKey = scopeKey,
            tab = tab,
            surfaceStack = surfaceStack,
            surfaceHistoryByTab = surfaceHistoryByTab,
            chatMode = chatMode,
            profileRoutes = profileRoutes,
            pelvaniaRoutes = pelvaniaRoutes,
            selectedIds = selectedIds,
            privateSavedRouteTransition = privateSavedRouteTransition,
            requestCounter = requestCounter,
            kind = PrivateSavedContentKind.FAVORITES,
            deferUntilSettled = reason == MobileShellTransitionReason.BACK_SWIPE,
        )
    }
    if (surface == MobileAppShellSurface.PRIVATE_MEMORY && draftIds.value.size > 1) {
        return navigatePrivateSavedContentBack(
            recentIds = recentIds,
            draftIds = draftIds,
            motionProfile = motionProfile,
            activeSurface = activeSurface,
            retentionState = retentionState,
            navigationBusy = navigationBusy,
            animated = animated,
            transitionReason = transitionReason,
            transactionCounter = transactionCounter,
            physicalSnapshot = physicalSnapshot,
            navigationTransaction = navigationTransaction,
            sceneTransition = sceneTransition,
            queuedInput = queuedInput,
            transactionId = transactionId,
            messageId = messageId,
            scopeKey = scopeKey,
            tab = tab,
            surfaceStack = surfaceStack,
            surfaceHistoryByTab = surfaceHistoryByTab,
            chatMode = chatMode,
            profileRoutes = profileRoutes,
            pelvaniaRoutes = pelvaniaRoutes,
            selectedIds = selectedIds,
            privateSavedRouteTransition = privateSavedRouteTransition,
            requestCounter = requestCounter,
            kind = PrivateSavedContentKind.NOTES,
            deferUntilSettled = reason == MobileShellTransitionReason.BACK_SWIPE,
        )
    }
    // Pops one entry of the shell surface stack for the current tab. The popped stack is also
    // stored in surfaceHistoryByTab under tab, so a later return to this tab shows it.
    if (surfaceStack.value.isNotEmpty()) {
        transitionReason.value = reason
        val restored = popMobileShellSurfaceHistory(surfaceStack.value)
        val layerSurface = resolveMobileShellDisplaySurface(fallbackSurface, restored)
        val nextSurfaceHistoryByTab = surfaceHistoryByTab.value + (tab to restored)
        // A swipe builds no scene transition. The physical transaction is begun first, then the
        // popped stack and history are written directly, and the swipe counts as handled.
        if (reason == MobileShellTransitionReason.BACK_SWIPE) {
            beginImmediatePhysicalNavigationTransaction(transactionCounter)
            surfaceStack.value = restored
            surfaceHistoryByTab.value = nextSurfaceHistoryByTab
            return true
        }
        val transition = mobileShellSceneTransition(
            fromSurface = fromSurface,
            toSurface = layerSurface,
            reason = reason,
            motionProfile = motionProfile,
        )
        // With no transition for this pair of surfaces, the pop is applied at once without
        // starting a physical transaction, unlike the swipe case.
        if (transition == null) {
            surfaceStack.value = restored
            surfaceHistoryByTab.value = nextSurfaceHistoryByTab
            return true
        }
        // The popped stack and history are not written to surfaceStack or surfaceHistoryByTab
        // here. They are carried in the transaction under the transition's id, and
        // startShellNavigation's result becomes the back result.
        return startShellNavigation(
            activeSurface = activeSurface,
            retentionState = retentionState,
            navigationBusy = navigationBusy,
            animated = animated,
            transitionReason = transitionReason,
            transactionCounter = transactionCounter,
            physicalSnapshot = physicalSnapshot,
            navigationTransaction = navigationTransaction,
            sceneTransition = sceneTransition,
            transactionId = transactionId,
            requestCounter = requestCounter,
            transaction = MobileShellNavigationTransaction(
                id = transition.transactionId,
                fromSurface = fromSurface,
                toSurface = layerSurface,
                fallbackSurface = fallbackSurface,
                restoredSurfaceStack = restored,
                selectedTab = tab,
                restoredSurfaceHistoryByTab = nextSurfaceHistoryByTab,
                sceneTransition = transition,
            ),
        )
    }
    // Reached only with an empty stack, since a non-empty one returned above. Backing out of the
    // root of CHAT or PAIR_WORLD leads to HOME, and any other root surface falls through to false.
    if (
        surfaceStack.value.isEmpty() &&
        (
            fallbackSurface == MobileAppShellSurface.CHAT ||
                fallbackSurface == MobileAppShellSurface.PAIR_WORLD
            )
    ) {
        if (reason == MobileShellTransitionReason.BACK_SWIPE) {
            beginImmediatePhysicalNavigationTransaction(transactionCounter)
            surfaceStack.value = emptyList()
            // The tab being left and HOME both lose their stored stacks, so each starts from an
            // empty stack next time it is shown.
            surfaceHistoryByTab.value =
                surfaceHistoryByTab.value + (tab to emptyList()) + (MobileAppTab.HOME to emptyList())
            // The swipe switches tab through the selector directly, bypassing selectTab and any
            // scene transition.
            tabSelector.value(MobileAppTab.HOME)
        } else {
            selectTab(
                tab = tab,
                fromSurface = fromSurface,
                target = MobileAppTab.HOME,
                keepHistory = keepHistory,
                surfaceStack = surfaceStack,
                surfaceHistoryByTab = surfaceHistoryByTab,
                chatMode = chatMode,
                fallbackSurface = fallbackSurface,
                motionProfile = motionProfile,
                activeSurface = activeSurface,
                tabSelector = tabSelector,
                afterSettled = afterSettled,
                retentionState = retentionState,
                navigationBusy = navigationBusy,
                animated = animated,
                transitionReason = transitionReason,
                transactionCounter = transactionCounter,
                physicalSnapshot = physicalSnapshot,
                navigationTransaction = navigationTransaction,
                sceneTransition = sceneTransition,
                queuedInput = queuedInput,
                profileRoutes = profileRoutes,
                profileRouteTransition = profileRouteTransition,
                pendingActions = pendingActions,
                transactionId = transactionId,
                requestCounter = requestCounter,
                reason = reason,
            )
        }
        // Reports handled even when selectTab declined the switch, because its result is ignored.
        return true
    }
    // Nothing was popped, yet transitionReason was already set and pendingActions cleared above.
    return false
}
