package com.pelvania.mobile.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.pelvania.mobile.chat.ChatConversationMode
import com.pelvania.mobile.plan.PelvaniaContractRoute
import com.pelvania.mobile.profile.ProfileSettingsRoute
import com.pelvania.mobile.savedcontent.PrivateSavedContentKind
import com.pelvania.mobile.swipeback.SwipeBackSceneTransition
import com.pelvania.mobile.swipeback.SwipeBackSceneTransitionMode

// Navigation helpers of the shell: private saved-content route moves, shell navigation,
// override surfaces, deferred actions after scene transitions and tab selection.
// Members used here but declared elsewhere in the shell:
//   sceneTransitionOf(state: MutableState<SwipeBackSceneTransition?>): SwipeBackSceneTransition?
//   navigationGeneration(state: MutableIntState): Int
//   ensureNavigationTransactionId(state: MutableLongState, transition: SwipeBackSceneTransition): SwipeBackSceneTransition
//   queueShellInput(retention: RelationshipRetentionState, physicalSystemBackNavigationActive: Boolean, queuedInput: MutableState<MobileShellQueuedInput?>, input: MobileShellQueuedInput): Boolean
//   privateSavedContentRouteHistory(routeHistory: MutableState<List<String?>>, alternateRouteHistory: MutableState<List<String?>>, contentKind: PrivateSavedContentKind): List<String?>
//   setPrivateRouteTransition(state: MutableState<MobileShellPrivateSavedContentRouteTransition?>, transition: MobileShellPrivateSavedContentRouteTransition?)
//   setSceneTransition(state: MutableState<SwipeBackSceneTransition?>, transition: SwipeBackSceneTransition?)
//   setSceneCompletionCallbacks(state: MutableState<List<() -> Unit>>, callbacks: List<() -> Unit>)
//   by name only: shellNavigationIsBlocked, capturePhysicalNavigationSnapshot, beginImmediatePhysicalNavigationTransaction,
//   setPrivateSavedContentRouteHistory, setNavigationGeneration, setNavigationTransactionId, setNavigationTransaction,
//   setTransitionReason, transitionReasonOf, surfaceHistoryOf, setSurfaceHistory, tabHistoriesOf, setTabHistories,
//   setChatMode, chatModeOf, sceneCompletionCallbacksOf, setProfileRoutes, setProfileRouteTransition
private fun startPrivateSavedContentRouteNavigation(
    profile: ListenBondMotionProfile,
    surface: MutableState<MobileAppShellSurface?>,
    routeHistory: MutableState<List<String?>>,
    alternateRouteHistory: MutableState<List<String?>>,
    retention: RelationshipRetentionState,
    navigationLocked: MutableState<Boolean>,
    physicalSystemBackNavigationActive: Boolean,
    currentTransitionReason: MutableState<MobileShellTransitionReason>,
    navigationTransactionId: MutableLongState,
    physicalNavigationSnapshot: MutableState<MobileShellPhysicalNavigationSnapshot?>,
    currentNavigationTransaction: MutableState<MobileShellNavigationTransaction?>,
    sceneTransition: MutableState<SwipeBackSceneTransition?>,
    queuedInput: MutableState<MobileShellQueuedInput?>,
    requestedNavigationTransactionId: MutableLongState,
    currentSurfaceKey: String,
    key: MobileRelationshipScopeKey?,
    tab: MobileAppTab,
    surfaceHistory: MutableState<List<MobileAppShellSurface>>,
    tabHistories: MutableState<Map<MobileAppTab, List<MobileAppShellSurface>>>,
    chatMode: MutableState<ChatConversationMode>,
    profileRoutes: MutableState<List<ProfileSettingsRoute>>,
    contractRoutes: MutableState<List<PelvaniaContractRoute>>,
    contractSignatureRouteHistory: MutableState<List<String?>>,
    privateSavedContentRouteTransition: MutableState<MobileShellPrivateSavedContentRouteTransition?>,
    navigationGeneration: MutableIntState,
    contentKind: PrivateSavedContentKind,
    nextRouteHistory: List<String?>,
    immediate: Boolean = false,
): Boolean {
    // An empty target means the root, written as a single null entry. A null last entry is what
    // marks a history as being at its root.
    val targetHistory = nextRouteHistory.ifEmpty { listOf(null) }
    val currentHistory = privateSavedContentRouteHistory(
        routeHistory = routeHistory,
        alternateRouteHistory = alternateRouteHistory,
        contentKind = contentKind,
    )
    // Asking for the history that is already current is a no-op. It returns false and does not
    // queue anything.
    if (targetHistory == currentHistory) return false
    if (shellNavigationIsBlocked(
            retention = retention,
            isNavigationLocked = navigationLocked,
            physicalSystemBackNavigationActive = physicalSystemBackNavigationActive,
            currentTransitionReason = currentTransitionReason,
            navigationTransactionId = navigationTransactionId,
            physicalNavigationSnapshot = physicalNavigationSnapshot,
            currentNavigationTransaction = currentNavigationTransaction,
            sceneTransition = sceneTransition,
        )
    ) {
        // While navigation is blocked, the request is queued with the normalized target history
        // and the immediate flag. The caller gets queueShellInput's result instead of a navigation
        // result.
        return queueShellInput(
            retention = retention,
            physicalSystemBackNavigationActive = physicalSystemBackNavigationActive,
            queuedInput = queuedInput,
            input = MobileShellQueuedInput.PrivateSavedContentRouteNavigation(
                contentKind = contentKind,
                routeHistory = targetHistory,
                immediate = immediate,
            ),
        )
    }
    // Whether this counts as a pop depends only on the last entry being null, not on the history
    // getting shorter. Going back from [null, "a", "b"] to [null, "a"] ends on "a", so it uses the
    // FORWARD mode.
    val isPop = targetHistory.lastOrNull() == null
    val nextTransition = if (immediate) {
        null
    } else {
        SwipeBackSceneTransition(
            mode = if (isPop) SwipeBackSceneTransitionMode.BACKWARD else SwipeBackSceneTransitionMode.FORWARD,
            durationMillis = if (profile.reducedMotion) {
                0L
            } else {
                // The overall duration is the longer of the two phases; enter 300 and exit 250
                // give 300. With reduced motion all three are 0, but a transition object is still
                // built, so the animated path below is still taken.
                maxOf(
                    profile.pageEnterDurationMs.toLong(),
                    profile.pageExitDurationMs.toLong(),
                )
            },
            enterDurationMillis = if (profile.reducedMotion) {
                0L
            } else {
                profile.pageEnterDurationMs.toLong()
            },
            exitDurationMillis = if (profile.reducedMotion) {
                0L
            } else {
                profile.pageExitDurationMs.toLong()
            },
        )
    }
    val transition = nextTransition?.let { candidate ->
        ensureNavigationTransactionId(requestedNavigationTransactionId, candidate)
    }
    // An immediate move made during a back swipe still records a physical-navigation snapshot and
    // begins a transaction. Both happen before the history write below, so the snapshot holds the
    // state from before the change.
    if (
        immediate &&
        transitionReasonOf(currentTransitionReason) ==
        MobileShellTransitionReason.BACK_SWIPE
    ) {
        capturePhysicalNavigationSnapshot(
            currentSurface = currentSurfaceKey,
            key = key,
            tab = tab,
            physicalNavigationSnapshot = physicalNavigationSnapshot,
            surfaceHistory = surfaceHistory,
            tabHistories = tabHistories,
            chatMode = chatMode,
            profileRoutes = profileRoutes,
            contractRoutes = contractRoutes,
            contractSignatureRouteHistory = contractSignatureRouteHistory,
            privateSavedContentRouteHistory = routeHistory,
            alternateSavedContentRouteHistory = alternateRouteHistory,
        )
        beginImmediatePhysicalNavigationTransaction(
            navigationTransactionId = navigationTransactionId,
        )
    }
    // nextTransition is null exactly when immediate, so both halves of this test select the same
    // case. The history is written at once, and any pending private route or scene transition is
    // cleared so nothing animates over the new state.
    if (transition == null || immediate) {
        setPrivateSavedContentRouteHistory(
            routeHistory = routeHistory,
            alternateRouteHistory = alternateRouteHistory,
            contentKind = contentKind,
            nextHistory = targetHistory,
        )
        setPrivateRouteTransition(privateSavedContentRouteTransition, null)
        setSceneTransition(sceneTransition, null)
        return true
    }
    // The block check runs again after the transaction id has been requested. Unlike the first
    // check, a block here returns false and drops the request instead of queueing it.
    if (
        shellNavigationIsBlocked(
            retention = retention,
            isNavigationLocked = navigationLocked,
            physicalSystemBackNavigationActive = physicalSystemBackNavigationActive,
            currentTransitionReason = currentTransitionReason,
            navigationTransactionId = navigationTransactionId,
            physicalNavigationSnapshot = physicalNavigationSnapshot,
            currentNavigationTransaction = currentNavigationTransaction,
            sceneTransition = sceneTransition,
        )
    ) return false
    // The snapshot is taken before the surface is cleared and the transition is published, so it
    // describes the shell as it was before this navigation.
    capturePhysicalNavigationSnapshot(
        currentSurface = currentSurfaceKey,
        key = key,
        tab = tab,
        physicalNavigationSnapshot = physicalNavigationSnapshot,
        surfaceHistory = surfaceHistory,
        tabHistories = tabHistories,
        chatMode = chatMode,
        profileRoutes = profileRoutes,
        contractRoutes = contractRoutes,
        contractSignatureRouteHistory = contractSignatureRouteHistory,
        privateSavedContentRouteHistory = routeHistory,
        alternateSavedContentRouteHistory = alternateRouteHistory,
    )
    // routeHistory is not written on this path. The target history is carried inside
    // MobileShellPrivateSavedContentRouteTransition, so the visible history keeps its old value
    // while the transition runs.
    surface.value = null
    // The generation is bumped on every started animated navigation, including private
    // saved-content moves.
    setNavigationGeneration(
        navigationGeneration,
        navigationGeneration(navigationGeneration) + 1,
    )
    setPrivateRouteTransition(
        privateSavedContentRouteTransition,
        MobileShellPrivateSavedContentRouteTransition(
            transactionId = transition.transactionId,
            contentKind = contentKind,
            targetHistory = targetHistory,
            transition = transition,
        ),
    )
    // The scene transition and the navigation transaction id are set from the same
    // transition.transactionId, so the two stay matched.
    setSceneTransition(sceneTransition, transition)
    setNavigationTransactionId(navigationTransactionId, transition.transactionId)
    return true
}

private fun navigatePrivateSavedContent(
    routeHistory: MutableState<List<String?>>,
    alternateRouteHistory: MutableState<List<String?>>,
    profile: ListenBondMotionProfile,
    surface: MutableState<MobileAppShellSurface?>,
    retention: RelationshipRetentionState,
    navigationLocked: MutableState<Boolean>,
    physicalSystemBackNavigationActive: Boolean,
    currentTransitionReason: MutableState<MobileShellTransitionReason>,
    navigationTransactionId: MutableLongState,
    physicalNavigationSnapshot: MutableState<MobileShellPhysicalNavigationSnapshot?>,
    currentNavigationTransaction: MutableState<MobileShellNavigationTransaction?>,
    sceneTransition: MutableState<SwipeBackSceneTransition?>,
    queuedInput: MutableState<MobileShellQueuedInput?>,
    requestedNavigationTransactionId: MutableLongState,
    currentSurfaceKey: String,
    key: MobileRelationshipScopeKey?,
    tab: MobileAppTab,
    surfaceHistory: MutableState<List<MobileAppShellSurface>>,
    tabHistories: MutableState<Map<MobileAppTab, List<MobileAppShellSurface>>>,
    chatMode: MutableState<ChatConversationMode>,
    profileRoutes: MutableState<List<ProfileSettingsRoute>>,
    contractRoutes: MutableState<List<PelvaniaContractRoute>>,
    contractSignatureRouteHistory: MutableState<List<String?>>,
    privateSavedContentRouteTransition: MutableState<MobileShellPrivateSavedContentRouteTransition?>,
    navigationGeneration: MutableIntState,
    contentKind: PrivateSavedContentKind,
    routeKey: String?,
): Boolean {
    // A null, empty or whitespace-only key becomes null, which resets the history to [null] and so
    // asks for a pop to the root.
    val normalizedRoute = routeKey?.trim()?.takeIf { it.isNotEmpty() }
    val currentHistory = privateSavedContentRouteHistory(
        routeHistory = routeHistory,
        alternateRouteHistory = alternateRouteHistory,
        contentKind = contentKind,
    )
    val nextHistory = when {
        normalizedRoute == null -> listOf(null)
        // At the root (last entry null, or an empty history) the route is pushed; otherwise the
        // top route is replaced. For example, [null] with "a" gives [null, "a"], and then "b"
        // gives [null, "b"]. An empty history with "a" gives ["a"].
        currentHistory.lastOrNull() == null ->
            currentHistory + normalizedRoute
        else -> currentHistory.dropLast(1) + normalizedRoute
    }
    return startPrivateSavedContentRouteNavigation(
        profile = profile,
        surface = surface,
        routeHistory = routeHistory,
        alternateRouteHistory = alternateRouteHistory,
        retention = retention,
        navigationLocked = navigationLocked,
        physicalSystemBackNavigationActive = physicalSystemBackNavigationActive,
        currentTransitionReason = currentTransitionReason,
        navigationTransactionId = navigationTransactionId,
        physicalNavigationSnapshot = physicalNavigationSnapshot,
        currentNavigationTransaction = currentNavigationTransaction,
        sceneTransition = sceneTransition,
        queuedInput = queuedInput,
        requestedNavigationTransactionId = requestedNavigationTransactionId,
        currentSurfaceKey = currentSurfaceKey,
        key = key,
        tab = tab,
        surfaceHistory = surfaceHistory,
        tabHistories = tabHistories,
        chatMode = chatMode,
        profileRoutes = profileRoutes,
        contractRoutes = contractRoutes,
        contractSignatureRouteHistory = contractSignatureRouteHistory,
        privateSavedContentRouteTransition = privateSavedContentRouteTransition,
        navigationGeneration = navigationGeneration,
        contentKind = contentKind,
        nextRouteHistory = nextHistory,
    )
}

private fun navigatePrivateSavedContentBack(
    routeHistory: MutableState<List<String?>>,
    alternateRouteHistory: MutableState<List<String?>>,
    profile: ListenBondMotionProfile,
    surface: MutableState<MobileAppShellSurface?>,
    retention: RelationshipRetentionState,
    navigationLocked: MutableState<Boolean>,
    physicalSystemBackNavigationActive: Boolean,
    currentTransitionReason: MutableState<MobileShellTransitionReason>,
    navigationTransactionId: MutableLongState,
    physicalNavigationSnapshot: MutableState<MobileShellPhysicalNavigationSnapshot?>,
    currentNavigationTransaction: MutableState<MobileShellNavigationTransaction?>,
    sceneTransition: MutableState<SwipeBackSceneTransition?>,
    queuedInput: MutableState<MobileShellQueuedInput?>,
    requestedNavigationTransactionId: MutableLongState,
    currentSurfaceKey: String,
    key: MobileRelationshipScopeKey?,
    tab: MobileAppTab,
    surfaceHistory: MutableState<List<MobileAppShellSurface>>,
    tabHistories: MutableState<Map<MobileAppTab, List<MobileAppShellSurface>>>,
    chatMode: MutableState<ChatConversationMode>,
    profileRoutes: MutableState<List<ProfileSettingsRoute>>,
    contractRoutes: MutableState<List<PelvaniaContractRoute>>,
    contractSignatureRouteHistory: MutableState<List<String?>>,
    privateSavedContentRouteTransition: MutableState<MobileShellPrivateSavedContentRouteTransition?>,
    navigationGeneration: MutableIntState,
    contentKind: PrivateSavedContentKind,
    immediate: Boolean = false,
): Boolean {
    val currentHistory = privateSavedContentRouteHistory(
        routeHistory = routeHistory,
        alternateRouteHistory = alternateRouteHistory,
        contentKind = contentKind,
    )
    // With one entry or none there is nothing to pop, so the call returns false. For example,
    // [null, "a"] goes back to [null], which is treated as a pop.
    if (currentHistory.size <= 1) return false
    return startPrivateSavedContentRouteNavigation(
        profile = profile,
        surface = surface,
        routeHistory = routeHistory,
        alternateRouteHistory = alternateRouteHistory,
        retention = retention,
        navigationLocked = navigationLocked,
        physicalSystemBackNavigationActive = physicalSystemBackNavigationActive,
        currentTransitionReason = currentTransitionReason,
        navigationTransactionId = navigationTransactionId,
        physicalNavigationSnapshot = physicalNavigationSnapshot,
        currentNavigationTransaction = currentNavigationTransaction,
        sceneTransition = sceneTransition,
        queuedInput = queuedInput,
        requestedNavigationTransactionId = requestedNavigationTransactionId,
        currentSurfaceKey = currentSurfaceKey,
        key = key,
        tab = tab,
        surfaceHistory = surfaceHistory,
        tabHistories = tabHistories,
        chatMode = chatMode,
        profileRoutes = profileRoutes,
        contractRoutes = contractRoutes,
        contractSignatureRouteHistory = contractSignatureRouteHistory,
        privateSavedContentRouteTransition = privateSavedContentRouteTransition,
        navigationGeneration = navigationGeneration,
        contentKind = contentKind,
        nextRouteHistory = currentHistory.dropLast(1),
        immediate = immediate,
    )
}

/**
 * Unlike the other entry points, this returns false when blocked and queues nothing. Callers that
 * want queueing check first. On success it clears the surface override, bumps the generation and
 * publishes both the transaction and its transition.
 */
private fun startShellNavigation(
    surface: MutableState<MobileAppShellSurface?>,
    retention: RelationshipRetentionState,
    navigationLocked: MutableState<Boolean>,
    physicalSystemBackNavigationActive: Boolean,
    currentTransitionReason: MutableState<MobileShellTransitionReason>,
    navigationTransactionId: MutableLongState,
    physicalNavigationSnapshot: MutableState<MobileShellPhysicalNavigationSnapshot?>,
    currentNavigationTransaction: MutableState<MobileShellNavigationTransaction?>,
    sceneTransition: MutableState<SwipeBackSceneTransition?>,
    requestedNavigationTransactionId: MutableLongState,
    navigationGeneration: MutableIntState,
    candidate: MobileShellNavigationTransaction,
): Boolean {
    if (
        shellNavigationIsBlocked(
            retention = retention,
            isNavigationLocked = navigationLocked,
            physicalSystemBackNavigationActive = physicalSystemBackNavigationActive,
            currentTransitionReason = currentTransitionReason,
            navigationTransactionId = navigationTransactionId,
            physicalNavigationSnapshot = physicalNavigationSnapshot,
            currentNavigationTransaction = currentNavigationTransaction,
            sceneTransition = sceneTransition,
        )
    ) return false
    val committedTransition = ensureNavigationTransactionId(
        requestedNavigationTransactionId,
        candidate.transition,
    )
    // The candidate object is reused only when ensureNavigationTransactionId returned the same
    // transition with the same id. Otherwise it is copied, so the committed transaction and its
    // transition always carry one transactionId.
    val committed = if (
        committedTransition === candidate.transition &&
        candidate.transactionId == committedTransition.transactionId
    ) candidate else candidate.copy(
        transactionId = committedTransition.transactionId,
        transition = committedTransition,
    )
    surface.value = null
    setNavigationGeneration(
        navigationGeneration,
        navigationGeneration(navigationGeneration) + 1,
    )
    setNavigationTransaction(currentNavigationTransaction, committed)
    setSceneTransition(sceneTransition, committedTransition)
    setNavigationTransactionId(navigationTransactionId, committedTransition.transactionId)
    return true
}

private fun openOverrideSurface(
    baseSurface: MobileAppShellSurface,
    currentSurface: MobileAppShellSurface,
    currentTab: MobileAppTab,
    profile: ListenBondMotionProfile,
    surface: MutableState<MobileAppShellSurface?>,
    onTabSelected: State<(MobileAppTab) -> Unit>,
    retention: RelationshipRetentionState,
    navigationLocked: MutableState<Boolean>,
    physicalSystemBackNavigationActive: Boolean,
    currentTransitionReason: MutableState<MobileShellTransitionReason>,
    navigationTransactionId: MutableLongState,
    physicalNavigationSnapshot: MutableState<MobileShellPhysicalNavigationSnapshot?>,
    currentNavigationTransaction: MutableState<MobileShellNavigationTransaction?>,
    sceneTransition: MutableState<SwipeBackSceneTransition?>,
    queuedInput: MutableState<MobileShellQueuedInput?>,
    sceneCompletionCallbacks: MutableState<List<() -> Unit>>,
    surfaceHistory: MutableState<List<MobileAppShellSurface>>,
    tabHistories: MutableState<Map<MobileAppTab, List<MobileAppShellSurface>>>,
    requestedNavigationTransactionId: MutableLongState,
    navigationGeneration: MutableIntState,
    overrideSurface: MobileAppShellSurface,
    reason: MobileShellTransitionReason = MobileShellTransitionReason.FORWARD,
    targetNativeBackHistory: List<MobileAppShellSurface>? = null,
    replaceNativeBackHistory: Boolean = false,
    preservedParentSurface: MobileAppShellSurface? = null,
    targetTabOverride: MobileAppTab? = null,
): Boolean {
    if (
        shellNavigationIsBlocked(
            retention = retention,
            isNavigationLocked = navigationLocked,
            physicalSystemBackNavigationActive = physicalSystemBackNavigationActive,
            currentTransitionReason = currentTransitionReason,
            navigationTransactionId = navigationTransactionId,
            physicalNavigationSnapshot = physicalNavigationSnapshot,
            currentNavigationTransaction = currentNavigationTransaction,
            sceneTransition = sceneTransition,
        )
    ) {
        // All override options are kept in the queued input so the same navigation can be replayed
        // once the shell unblocks.
        return queueShellInput(
            retention = retention,
            physicalSystemBackNavigationActive = physicalSystemBackNavigationActive,
            queuedInput = queuedInput,
            input = MobileShellQueuedInput.OverrideSurface(
                surface = overrideSurface,
                reason = reason,
                targetNativeBackHistory = targetNativeBackHistory,
                replaceNativeBackHistory = replaceNativeBackHistory,
                preservedParentSurface = preservedParentSurface,
                targetTab = targetTabOverride,
            ),
        )
    }
    // Completion callbacks from an earlier transition are discarded before this navigation starts,
    // so they cannot fire when this one ends.
    setSceneCompletionCallbacks(sceneCompletionCallbacks, emptyList())
    setTransitionReason(currentTransitionReason, reason)
    val targets = resolveMobileShellOverrideSurfaceTarget(
        targetSurface = overrideSurface,
        committedBaseSurface = baseSurface,
        committedCurrentSurface = currentSurface,
        committedSurfaceHistory = surfaceHistoryOf(surfaceHistory),
        committedSelectedTab = currentTab,
        committedTabHistories = tabHistoriesOf(tabHistories),
        targetNativeBackHistory = targetNativeBackHistory,
        replaceNativeBackHistory = replaceNativeBackHistory,
        preservedParentSurface = preservedParentSurface,
        targetTabOverride = targetTabOverride,
    )
    val nextTransition = mobileShellSceneTransition(
        fromSurface = currentSurface,
        toSurface = targets.targetSurface,
        reason = reason,
        profile = profile,
    )
    // With no transition to play, the histories are committed directly. onTabSelected runs only
    // when the resolved tab differs from the current one.
    if (nextTransition == null) {
        surface.value = null
        setSurfaceHistory(surfaceHistory, targets.targetHistory)
        setTabHistories(tabHistories, targets.targetTabHistories)
        if (targets.targetTab != currentTab) {
            onTabSelected.value.invoke(targets.targetTab)
        }
        return true
    }
    return startShellNavigation(
        surface = surface,
        retention = retention,
        navigationLocked = navigationLocked,
        physicalSystemBackNavigationActive = physicalSystemBackNavigationActive,
        currentTransitionReason = currentTransitionReason,
        navigationTransactionId = navigationTransactionId,
        physicalNavigationSnapshot = physicalNavigationSnapshot,
        currentNavigationTransaction = currentNavigationTransaction,
        sceneTransition = sceneTransition,
        requestedNavigationTransactionId = requestedNavigationTransactionId,
        navigationGeneration = navigationGeneration,
        candidate = MobileShellNavigationTransaction(
            transactionId = nextTransition.transactionId,
            sourceSurface = currentSurface,
            targetSurface = targets.targetSurface,
            targetBaseSurface = targets.targetBaseSurface,
            targetNativeBackHistory = targets.targetHistory,
            targetTab = targets.targetTab,
            targetTabHistories = targets.targetTabHistories,
            transition = nextTransition,
        ),
    )
}

private fun runAfterSceneTransition(
    sceneTransition: MutableState<SwipeBackSceneTransition?>,
    sceneCompletionCallbacks: MutableState<List<() -> Unit>>,
    callback: () -> Unit,
) {
    // With no scene transition active, the callback runs synchronously. Otherwise it is appended,
    // so deferred callbacks keep their call order.
    if (sceneTransitionOf(sceneTransition) == null) {
        callback()
    } else {
        setSceneCompletionCallbacks(
            sceneCompletionCallbacks,
            sceneCompletionCallbacksOf(sceneCompletionCallbacks) + callback,
        )
    }
}

private fun runWhenSceneSettled(
    sceneTransition: MutableState<SwipeBackSceneTransition?>,
    sceneCompletionCallbacks: MutableState<List<() -> Unit>>,
    providerReleaseCallback: () -> Unit,
) {
    // The release callback runs at once when nothing is animating; otherwise it waits in the
    // completion list with the other deferred callbacks.
    if (sceneTransitionOf(sceneTransition) == null) {
        providerReleaseCallback()
    } else {
        runAfterSceneTransition(
            sceneTransition = sceneTransition,
            sceneCompletionCallbacks = sceneCompletionCallbacks,
            callback = providerReleaseCallback,
        )
    }
}

private fun selectTab(
    currentTab: MobileAppTab,
    baseSurface: MobileAppShellSurface,
    openFreshIfStopped: Boolean,
    currentSurface: MobileAppShellSurface,
    profile: ListenBondMotionProfile,
    surface: MutableState<MobileAppShellSurface?>,
    onTabSelected: State<(MobileAppTab) -> Unit>,
    onChatTabOpened: State<() -> Unit>,
    retention: RelationshipRetentionState,
    navigationLocked: MutableState<Boolean>,
    physicalSystemBackNavigationActive: Boolean,
    currentTransitionReason: MutableState<MobileShellTransitionReason>,
    navigationTransactionId: MutableLongState,
    physicalNavigationSnapshot: MutableState<MobileShellPhysicalNavigationSnapshot?>,
    currentNavigationTransaction: MutableState<MobileShellNavigationTransaction?>,
    sceneTransition: MutableState<SwipeBackSceneTransition?>,
    queuedInput: MutableState<MobileShellQueuedInput?>,
    profileRoutes: MutableState<List<ProfileSettingsRoute>>,
    profileRouteTransition: MutableState<MobileShellProfileRouteTransition?>,
    sceneCompletionCallbacks: MutableState<List<() -> Unit>>,
    tabHistories: MutableState<Map<MobileAppTab, List<MobileAppShellSurface>>>,
    surfaceHistory: MutableState<List<MobileAppShellSurface>>,
    chatMode: MutableState<ChatConversationMode>,
    requestedNavigationTransactionId: MutableLongState,
    navigationGeneration: MutableIntState,
    targetTab: MobileAppTab,
    requestedChatMode: ChatConversationMode? = null,
    reason: MobileShellTransitionReason = MobileShellTransitionReason.TAB_SELECTION,
): Boolean {
    if (
        shellNavigationIsBlocked(
            retention = retention,
            isNavigationLocked = navigationLocked,
            physicalSystemBackNavigationActive = physicalSystemBackNavigationActive,
            currentTransitionReason = currentTransitionReason,
            navigationTransactionId = navigationTransactionId,
            physicalNavigationSnapshot = physicalNavigationSnapshot,
            currentNavigationTransaction = currentNavigationTransaction,
            sceneTransition = sceneTransition,
        )
    ) {
        // The queued tab input keeps requestedChatMode but not the reason or openFreshIfStopped.
        return queueShellInput(
            retention = retention,
            physicalSystemBackNavigationActive = physicalSystemBackNavigationActive,
            queuedInput = queuedInput,
            input = MobileShellQueuedInput.Tab(targetTab, requestedChatMode),
        )
    }
    // Leaving MY resets its settings stack to HOME and drops any profile route animation, so
    // returning to the tab starts from HOME.
    if (currentTab == MobileAppTab.MY && targetTab != MobileAppTab.MY) {
        setProfileRoutes(profileRoutes, listOf(ProfileSettingsRoute.HOME))
        setProfileRouteTransition(profileRouteTransition, null)
    }
    setSceneCompletionCallbacks(sceneCompletionCallbacks, emptyList())
    val rootSurface = rootSurfaceForTab(tab = targetTab)
    // This must be set before mobileShellSceneTransition below, because that call reads
    // currentTransitionReason.value. TAB_SELECTION is refined from the committed base surface to
    // the target root; any other reason is kept unchanged.
    setTransitionReason(
        currentTransitionReason,
        if (reason == MobileShellTransitionReason.TAB_SELECTION) {
            mobileShellTabSelectionReason(
                committedSurface = baseSurface,
                destinationSurface = rootSurface,
            )
        } else {
            reason
        },
    )
    val reselectingTab = targetTab == currentTab
    val targetHistory = resolveMobileShellTabTargetHistory()
    // Map plus pairs keeps the later value for a repeated key. When reselecting, currentTab ==
    // targetTab, so the emptyList() pair is replaced by targetHistory. When switching, the
    // outgoing tab keeps its current surface history.
    val updatedTabHistories = tabHistoriesOf(tabHistories) +
        (currentTab to if (reselectingTab) emptyList() else surfaceHistoryOf(surfaceHistory)) +
        (targetTab to targetHistory)
    val targetChatMode = resolveMobileShellChatConversationMode(
        requestedTab = targetTab,
        requestedChatMode = requestedChatMode,
        openFreshIfStopped = openFreshIfStopped,
    )
    val targetDisplaySurface = resolveMobileShellDisplaySurface(
        baseSurface = rootSurface,
        nativeBackHistory = targetHistory,
    )
    // The transition is computed toward the tab's root surface, while the transaction's target
    // surface may be a deeper surface from targetHistory.
    val nextTransition = mobileShellSceneTransition(
        fromSurface = currentSurface,
        toSurface = rootSurface,
        reason = currentTransitionReason.value,
        profile = profile,
    )
    if (nextTransition == null) {
        // The override is cleared when the surface to show already matches the current one;
        // otherwise it is pointed at that surface.
        surface.value = if (targetDisplaySurface == currentSurface) null else targetDisplaySurface
        setSurfaceHistory(surfaceHistory, targetHistory)
        setTabHistories(tabHistories, updatedTabHistories)
        targetChatMode?.let { setChatMode(chatMode, it) }
        if (targetTab != currentTab) onTabSelected.value(targetTab)
        // This reads chatMode after the write above, so currentChatMode already holds the resolved
        // mode when the static update is computed.
        targetChatMode?.let { resolvedMode ->
            resolveStaticMobileShellChatModeUpdate(
                fromSurface = currentSurface,
                toSurface = targetDisplaySurface,
                currentChatMode = chatModeOf(chatMode),
                resolvedChatMode = resolvedMode,
            )?.let { setChatMode(chatMode, it) }
        }
        // This runs on every CHAT selection, including reselecting CHAT while already on it.
        if (targetTab == MobileAppTab.CHAT) {
            onChatTabOpened.value.invoke()
        }
        return true
    }
    val candidate = MobileShellNavigationTransaction(
        transactionId = nextTransition.transactionId,
        sourceSurface = currentSurface,
        targetSurface = targetDisplaySurface,
        targetBaseSurface = rootSurface,
        targetNativeBackHistory = targetHistory,
        targetTab = targetTab,
        targetTabHistories = updatedTabHistories,
        transition = nextTransition,
        targetChatMode = targetChatMode,
    )
    val started = startShellNavigation(
        surface = surface,
        retention = retention,
        navigationLocked = navigationLocked,
        physicalSystemBackNavigationActive = physicalSystemBackNavigationActive,
        currentTransitionReason = currentTransitionReason,
        navigationTransactionId = navigationTransactionId,
        physicalNavigationSnapshot = physicalNavigationSnapshot,
        currentNavigationTransaction = currentNavigationTransaction,
        sceneTransition = sceneTransition,
        requestedNavigationTransactionId = requestedNavigationTransactionId,
        navigationGeneration = navigationGeneration,
        candidate = candidate,
    )
    // The completion list was cleared at the start of this call and startShellNavigation has just
    // set a scene transition. So this callback is deferred until that transition finishes, and it
    // is registered only if navigation actually started.
    if (started && targetTab == MobileAppTab.CHAT) {
        runAfterSceneTransition(
            sceneTransition = sceneTransition,
            sceneCompletionCallbacks = sceneCompletionCallbacks,
        ) {
            onChatTabOpened.value.invoke()
        }
    }
    return started
}
