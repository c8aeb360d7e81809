package com.pelvania.mobile.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.pelvania.mobile.chat.ChatConversationMode
import com.pelvania.mobile.plan.PelvaniaContractRoute
import com.pelvania.mobile.profile.ProfileSettingsRoute
import com.pelvania.mobile.profile.profileSettingsPopRoute
import com.pelvania.mobile.profile.profileSettingsPushRoute
import com.pelvania.mobile.profile.profileSettingsReplaceCurrentRoute
import com.pelvania.mobile.profile.profileSettingsSceneTransition
import com.pelvania.mobile.savedcontent.PrivateSavedContentKind
import com.pelvania.mobile.swipeback.SwipeBackSceneTransition
import kotlin.math.max

// Commit steps that apply finished route and scene transitions, and the profile
// route helpers that start, push, replace or pop routes.
private fun commitShellNavigation(
    tab: MobileAppTab,
    onTabChange: State<(MobileAppTab) -> Unit>,
    shellHistoryState: MutableState<List<MobileAppShellSurface>>,
    shellTabHistoriesState: MutableState<Map<MobileAppTab, List<MobileAppShellSurface>>>,
    chatConversationModeState: MutableState<ChatConversationMode>,
    profileRouteHistoryState: MutableState<List<ProfileSettingsRoute>>,
    pelvaniaContractRouteHistoryState: MutableState<List<PelvaniaContractRoute>>,
    shellNavigationTransactionState: MutableState<MobileShellNavigationTransaction?>,
    swipeBackTransitionState: MutableState<SwipeBackSceneTransition?>,
    transactionIdState: MutableLongState,
    pendingInputActionsState: MutableState<List<() -> Unit>>,
    transaction: MobileShellNavigationTransaction
) {
    shellHistoryState.value = transaction.targetHistory
    shellTabHistoriesState.value = transaction.targetTabHistories
    // A null target leaves that state as it is. Only the shell history and the per-tab histories
    // are always overwritten.
    transaction.targetChatConversationMode?.let { chatConversationModeState.value = it }
    transaction.targetProfileRouteHistory?.let { profileRouteHistoryState.value = it }
    transaction.targetPelvaniaContractRouteHistory?.let { pelvaniaContractRouteHistoryState.value = it }
    // The tab is not written here. It is reported through the callback, and only when it differs
    // from the current tab.
    if (transaction.targetTab != tab) {
        onTabChange.value(transaction.targetTab)
    }
    // Clear the pending transaction only if it is still this one. A newer transaction installed in
    // the meantime must stay in place.
    if (shellNavigationTransactionState.value === transaction) {
        shellNavigationTransactionState.value = null
    }
    // Same rule for the visible scene transition: a transition that has already replaced this one
    // is kept.
    if (swipeBackTransitionState.value === transaction.transition) {
        swipeBackTransitionState.value = null
    }
    // Resetting to 0 unblocks scene callbacks only if no newer transaction has claimed the id.
    if (transactionIdState.longValue == transaction.transactionId) {
        transactionIdState.longValue = 0L
    }
    // Take the queued actions and clear the list before running any of them. Actions queued while
    // these run land in the fresh list and wait for the next commit instead of joining this loop.
    // They run in queue order, after the navigation state above is already cleared.
    val pendingActions = pendingInputActionsState.value
    pendingInputActionsState.value = emptyList()
    pendingActions.forEach { action -> action() }
}

/**
 * Commits a finished profile route transition: writes its target history, then clears the
 * transition and the state it claimed.
 */
private fun commitProfileRouteNavigation(
    transitionState: MutableState<MobileShellProfileRouteTransition?>,
    profileRouteHistoryState: MutableState<List<ProfileSettingsRoute>>,
    swipeBackTransitionState: MutableState<SwipeBackSceneTransition?>,
    transactionIdState: MutableLongState,
    pendingInputActionsState: MutableState<List<() -> Unit>>,
    transition: MobileShellProfileRouteTransition
) {
    if (transitionState.value !== transition) {
        // A newer profile route transition has replaced this one; the stale
        // callback is ignored.
        return
    }
    profileRouteHistoryState.value = transition.targetHistory
    transitionState.value = null
    if (swipeBackTransitionState.value === transition.transition) {
        swipeBackTransitionState.value = null
    }
    if (transactionIdState.longValue == transition.transactionId) {
        transactionIdState.longValue = 0L
    }
    val pendingActions = pendingInputActionsState.value
    pendingInputActionsState.value = emptyList()
    pendingActions.forEach { action -> action() }
}

/**
 * Commits a finished contract route transition, following the same steps as the profile route
 * commit.
 */
private fun commitPelvaniaContractRouteNavigation(
    transitionState: MutableState<MobileShellPelvaniaContractRouteTransition?>,
    routeHistoryState: MutableState<List<PelvaniaContractRoute>>,
    swipeBackTransitionState: MutableState<SwipeBackSceneTransition?>,
    transactionIdState: MutableLongState,
    pendingInputActionsState: MutableState<List<() -> Unit>>,
    transition: MobileShellPelvaniaContractRouteTransition
) {
    // Stale callback: this contract route transition is no longer the pending one, so it is
    // ignored.
    if (transitionState.value !== transition) return
    routeHistoryState.value = transition.targetHistory
    transitionState.value = null
    if (swipeBackTransitionState.value === transition.transition) {
        swipeBackTransitionState.value = null
    }
    if (transactionIdState.longValue == transition.transactionId) {
        transactionIdState.longValue = 0L
    }
    val pendingActions = pendingInputActionsState.value
    pendingInputActionsState.value = emptyList()
    pendingActions.forEach { action -> action() }
}

/**
 * Commits a finished co-reading record route transition. Its history is a list of route strings.
 */
private fun commitCoReadingRecordRouteNavigation(
    transitionState: MutableState<MobileShellCoReadingRecordRouteTransition?>,
    routeHistoryState: MutableState<List<String>>,
    swipeBackTransitionState: MutableState<SwipeBackSceneTransition?>,
    transactionIdState: MutableLongState,
    pendingInputActionsState: MutableState<List<() -> Unit>>,
    transition: MobileShellCoReadingRecordRouteTransition
) {
    // Stale callback: this co-reading record transition is no longer the pending one, so it is
    // ignored.
    if (transitionState.value !== transition) return
    routeHistoryState.value = transition.targetHistory
    transitionState.value = null
    if (swipeBackTransitionState.value === transition.transition) {
        swipeBackTransitionState.value = null
    }
    if (transactionIdState.longValue == transition.transactionId) {
        transactionIdState.longValue = 0L
    }
    val pendingActions = pendingInputActionsState.value
    pendingInputActionsState.value = emptyList()
    pendingActions.forEach { action -> action() }
}

/**
 * Returns the history of whichever saved-content kind is asked for. Each kind keeps its own
 * separate route list.
 */
private fun privateSavedContentRouteHistory(
    favoritesRouteHistoryState: MutableState<List<String>>,
    notesRouteHistoryState: MutableState<List<String>>,
    kind: PrivateSavedContentKind
): List<String> = when (kind) {
    PrivateSavedContentKind.FAVORITES -> favoritesRouteHistory(favoritesRouteHistoryState)
    PrivateSavedContentKind.NOTES -> notesRouteHistory(notesRouteHistoryState)
}

private fun setPrivateSavedContentRouteHistory(
    favoritesRouteHistoryState: MutableState<List<String>>,
    notesRouteHistoryState: MutableState<List<String>>,
    kind: PrivateSavedContentKind,
    routes: List<String>
) {
    when (kind) {
        PrivateSavedContentKind.FAVORITES -> setFavoritesRouteHistory(favoritesRouteHistoryState, routes)
        PrivateSavedContentKind.NOTES -> setNotesRouteHistory(notesRouteHistoryState, routes)
    }
}

/**
 * Commits a finished private saved content transition into the history for its kind.
 */
private fun commitPrivateSavedContentRouteNavigation(
    transitionState: MutableState<MobileShellPrivateSavedContentRouteTransition?>,
    favoritesRouteHistoryState: MutableState<List<String>>,
    notesRouteHistoryState: MutableState<List<String>>,
    swipeBackTransitionState: MutableState<SwipeBackSceneTransition?>,
    transactionIdState: MutableLongState,
    pendingInputActionsState: MutableState<List<() -> Unit>>,
    transition: MobileShellPrivateSavedContentRouteTransition
) {
    // Stale callback: this private saved content transition is no longer the pending one, so it is
    // ignored.
    if (transitionState.value !== transition) return
    // The transition's kind chooses whether the favorites history or the notes history receives
    // the target routes.
    setPrivateSavedContentRouteHistory(
        favoritesRouteHistoryState,
        notesRouteHistoryState,
        transition.kind,
        transition.targetHistory
    )
    transitionState.value = null
    if (swipeBackTransitionState.value === transition.transition) {
        swipeBackTransitionState.value = null
    }
    if (transactionIdState.longValue == transition.transactionId) {
        transactionIdState.longValue = 0L
    }
    val pendingActions = pendingInputActionsState.value
    pendingInputActionsState.value = emptyList()
    pendingActions.forEach { action -> action() }
}

/**
 * Entry point for a finished scene transition. It hands the transition to whichever pending
 * navigation owns it.
 */
private fun commitSceneTransition(
    transactionIdState: MutableLongState,
    shellNavigationTransactionState: MutableState<MobileShellNavigationTransaction?>,
    tab: MobileAppTab,
    onTabChange: State<(MobileAppTab) -> Unit>,
    shellHistoryState: MutableState<List<MobileAppShellSurface>>,
    shellTabHistoriesState: MutableState<Map<MobileAppTab, List<MobileAppShellSurface>>>,
    chatConversationModeState: MutableState<ChatConversationMode>,
    profileRouteHistoryState: MutableState<List<ProfileSettingsRoute>>,
    pelvaniaContractRouteHistoryState: MutableState<List<PelvaniaContractRoute>>,
    swipeBackTransitionState: MutableState<SwipeBackSceneTransition?>,
    pendingInputActionsState: MutableState<List<() -> Unit>>,
    profileRouteNavigationTransactionState: MutableState<MobileShellProfileRouteTransition?>,
    pelvaniaContractRouteNavigationTransactionState: MutableState<MobileShellPelvaniaContractRouteTransition?>,
    coReadingRecordRouteNavigationTransactionState: MutableState<MobileShellCoReadingRecordRouteTransition?>,
    coReadingRecordRouteHistoryState: MutableState<List<String>>,
    privateSavedContentRouteNavigationTransactionState: MutableState<MobileShellPrivateSavedContentRouteTransition?>,
    favoritesRouteHistoryState: MutableState<List<String>>,
    notesRouteHistoryState: MutableState<List<String>>,
    transition: SwipeBackSceneTransition
) {
    // A transaction id of 0 means no transaction is active, so any transition is accepted. A
    // non-zero id accepts only the transition carrying that same id.
    val activeTransactionId = transactionIdState.longValue
    if (activeTransactionId != 0L && transition.transactionId != activeTransactionId) {
        return
    }
    // A callback from another transaction was ignored above; otherwise the
    // transition is committed by the pending navigation it belongs to.
    val transaction = shellNavigationTransactionState.value
    // Matching is by identity, not equality, and checks run in a fixed order: shell transaction,
    // then profile, contract, co-reading record, then private saved content. The first pending
    // transition holding this exact object commits; if none holds it, the callback does nothing.
    if (transaction?.transition === transition) {
        commitShellNavigation(
            tab = tab,
            onTabChange = onTabChange,
            shellHistoryState = shellHistoryState,
            shellTabHistoriesState = shellTabHistoriesState,
            chatConversationModeState = chatConversationModeState,
            profileRouteHistoryState = profileRouteHistoryState,
            pelvaniaContractRouteHistoryState = pelvaniaContractRouteHistoryState,
            shellNavigationTransactionState = shellNavigationTransactionState,
            swipeBackTransitionState = swipeBackTransitionState,
            transactionIdState = transactionIdState,
            pendingInputActionsState = pendingInputActionsState,
            transaction = transaction
        )
        return
    }
    val profileTransition = profileRouteNavigationTransactionState.value
    if (profileTransition?.transition === transition) {
        commitProfileRouteNavigation(
            transitionState = profileRouteNavigationTransactionState,
            profileRouteHistoryState = profileRouteHistoryState,
            swipeBackTransitionState = swipeBackTransitionState,
            transactionIdState = transactionIdState,
            pendingInputActionsState = pendingInputActionsState,
            transition = profileTransition
        )
        return
    }
    val pelvaniaTransition = pelvaniaContractRouteNavigationTransactionState.value
    if (pelvaniaTransition?.transition === transition) {
        commitPelvaniaContractRouteNavigation(
            transitionState = pelvaniaContractRouteNavigationTransactionState,
            routeHistoryState = pelvaniaContractRouteHistoryState,
            swipeBackTransitionState = swipeBackTransitionState,
            transactionIdState = transactionIdState,
            pendingInputActionsState = pendingInputActionsState,
            transition = pelvaniaTransition
        )
        return
    }
    val coReadingTransition = coReadingRecordRouteNavigationTransactionState.value
    if (coReadingTransition?.transition === transition) {
        commitCoReadingRecordRouteNavigation(
            transitionState = coReadingRecordRouteNavigationTransactionState,
            routeHistoryState = coReadingRecordRouteHistoryState,
            swipeBackTransitionState = swipeBackTransitionState,
            transactionIdState = transactionIdState,
            pendingInputActionsState = pendingInputActionsState,
            transition = coReadingTransition
        )
        return
    }
    val privateSavedTransition = privateSavedContentRouteNavigationTransactionState.value
    if (privateSavedTransition?.transition === transition) {
        commitPrivateSavedContentRouteNavigation(
            transitionState = privateSavedContentRouteNavigationTransactionState,
            favoritesRouteHistoryState = favoritesRouteHistoryState,
            notesRouteHistoryState = notesRouteHistoryState,
            swipeBackTransitionState = swipeBackTransitionState,
            transactionIdState = transactionIdState,
            pendingInputActionsState = pendingInputActionsState,
            transition = privateSavedTransition
        )
    }
}

/**
 * Starts a profile route change. It returns false when the target is unchanged or the lock is
 * found on the second check. When the lock holds at the first check, it returns what
 * queueShellInput reports. Otherwise it returns true after committing synchronously or installing
 * an animated transition.
 */
private fun startProfileRouteNavigation(
    profile: ListenBondMotionProfile,
    selectedSurfaceState: MutableState<MobileAppShellSurface?>,
    profileRouteHistoryState: MutableState<List<ProfileSettingsRoute>>,
    relationshipRetentionState: RelationshipRetentionState,
    profileRestorePendingState: MutableState<Boolean>,
    appBusy: Boolean,
    shellTransitionReasonState: MutableState<MobileShellTransitionReason>,
    shellTransactionIdState: MutableLongState,
    physicalNavigationSnapshotState: MutableState<MobileShellPhysicalNavigationSnapshot?>,
    shellNavigationTransactionState: MutableState<MobileShellNavigationTransaction?>,
    swipeBackTransitionState: MutableState<SwipeBackSceneTransition?>,
    pendingInputState: MutableState<MobileShellQueuedInput?>,
    navigationTransactionIdState: MutableLongState,
    physicalNavigationSnapshotLabelState: String,
    physicalNavigationSnapshotScopeKey: MobileRelationshipScopeKey,
    tab: MobileAppTab,
    shellHistoryState: MutableState<List<MobileAppShellSurface>>,
    shellTabHistoriesState: MutableState<Map<MobileAppTab, List<MobileAppShellSurface>>>,
    chatConversationModeState: MutableState<ChatConversationMode>,
    pelvaniaContractRouteHistoryState: MutableState<List<PelvaniaContractRoute>>,
    favoritesRouteHistoryState: MutableState<List<String>>,
    notesRouteHistoryState: MutableState<List<String>>,
    coReadingRecordRouteHistoryState: MutableState<List<String>>,
    profileRouteNavigationTransactionState: MutableState<MobileShellProfileRouteTransition?>,
    profileRouteNavigationCountState: MutableIntState,
    targetRoutes: List<ProfileSettingsRoute>,
    replaceCurrent: Boolean = false
): Boolean {
    // Profile sub-route navigation obeys the shell navigation lock; blocked
    // navigation is queued as shell input.
    if (targetRoutes == profileRouteHistory(profileRouteHistoryState)) return false
    // A target equal to the current history has already returned false above, so a no-op
    // navigation is never queued. When the lock holds, the result is whatever queueShellInput
    // reports.
    if (shellNavigationIsBlocked(
            relationshipRetentionState,
            profileRestorePendingState,
            appBusy,
            shellTransitionReasonState,
            shellTransactionIdState,
            physicalNavigationSnapshotState,
            shellNavigationTransactionState,
            swipeBackTransitionState
        )
    ) {
        return queueShellInput(
            relationshipRetentionState = relationshipRetentionState,
            appBusy = appBusy,
            pendingInputState = pendingInputState,
            input = MobileShellQueuedInput.ProfileRouteNavigation(
                targetRoutes = targetRoutes,
                replaceCurrent = replaceCurrent
            )
        )
    }
    // An empty history counts as being on HOME, so the scene transition always has a route to
    // start from.
    val currentRoute = profileRouteHistory(profileRouteHistoryState).lastOrNull()
        ?: ProfileSettingsRoute.HOME
    // An empty target also resolves to HOME.
    val targetRoute = targetRoutes.lastOrNull() ?: ProfileSettingsRoute.HOME
    // The overall duration is the longer of the enter and exit durations. For example, enter 300
    // ms and exit 250 ms give 300 ms. A null result means this route change has no scene
    // transition.
    val generatedTransition = profileSettingsSceneTransition(
        currentRoute = currentRoute,
        targetRoute = targetRoute,
        replaceCurrent = replaceCurrent,
        durationMs = max(
            profile.pageEnterDurationMs.toLong(),
            profile.pageExitDurationMs.toLong()
        ),
        enterDurationMs = profile.pageEnterDurationMs,
        exitDurationMs = profile.pageExitDurationMs,
        reduceMotion = profile.reducedMotion
    )
    // Attach a navigation transaction id to the generated transition. A null transition stays
    // null.
    val transition = generatedTransition?.let { candidate ->
        ensureNavigationTransactionId(navigationTransactionIdState, candidate)
    }
    if (replaceCurrent &&
        shellTransitionReasonState.value == MobileShellTransitionReason.BACK_SWIPE
    ) {
        // A replacement during a back-swipe first captures a physical navigation
        // snapshot and opens an immediate physical navigation transaction.
        capturePhysicalNavigationSnapshot(
            reason = physicalNavigationSnapshotLabelState,
            scopeKey = physicalNavigationSnapshotScopeKey,
            tab = tab,
            physicalNavigationSnapshotState = physicalNavigationSnapshotState,
            shellHistoryState = shellHistoryState,
            shellTabHistoriesState = shellTabHistoriesState,
            chatConversationModeState = chatConversationModeState,
            profileRouteHistoryState = profileRouteHistoryState,
            pelvaniaContractRouteHistoryState = pelvaniaContractRouteHistoryState,
            favoritesRouteHistoryState = favoritesRouteHistoryState,
            notesRouteHistoryState = notesRouteHistoryState,
            coReadingRecordRouteHistoryState = coReadingRecordRouteHistoryState
        )
        beginImmediatePhysicalNavigationTransaction(shellTransactionIdState)
    }
    // On a replacement the generated transition is discarded even when one was produced.
    if (transition == null || replaceCurrent) {
        // Replacements and routes without a scene transition commit the route
        // history synchronously and install no transition.
        setProfileRouteHistory(profileRouteHistoryState, targetRoutes)
        setProfileRouteTransition(profileRouteNavigationTransactionState, null)
        setSwipeBackTransition(swipeBackTransitionState, null)
        return true
    }
    // Unlike the first check, a lock found here returns false and queues nothing.
    if (shellNavigationIsBlocked(
            relationshipRetentionState,
            profileRestorePendingState,
            appBusy,
            shellTransitionReasonState,
            shellTransactionIdState,
            physicalNavigationSnapshotState,
            shellNavigationTransactionState,
            swipeBackTransitionState
        )
    ) {
        // Re-check the navigation lock after computing the scene transition.
        return false
    }
    // Clear the selected surface before the animated profile transition starts.
    selectedSurfaceState.value = null
    // Counts only animated profile navigations. Synchronous commits and replacements return before
    // this point.
    profileRouteNavigationCountState.value++
    profileRouteNavigationTransactionState.value = MobileShellProfileRouteTransition(
        transactionId = transition.transactionId,
        targetHistory = targetRoutes,
        transition = transition
    )
    // The route history is not changed yet. It is written only when the scene transition commits,
    // so until then profileRouteHistory still reports the old routes.
    swipeBackTransitionState.value = transition
    // Storing the transition's id makes commitSceneTransition accept only this transition's
    // callback. The id goes back to 0 when this transition commits.
    shellTransactionIdState.longValue = transition.transactionId
    return true
}

/**
 * Builds the target history by pushing or replacing the given route, then starts navigation toward
 * it.
 */
private fun navigateProfileRoute(
    profileRouteHistoryState: MutableState<List<ProfileSettingsRoute>>,
    profile: ListenBondMotionProfile,
    selectedSurfaceState: MutableState<MobileAppShellSurface?>,
    relationshipRetentionState: RelationshipRetentionState,
    profileRestorePendingState: MutableState<Boolean>,
    appBusy: Boolean,
    shellTransitionReasonState: MutableState<MobileShellTransitionReason>,
    shellTransactionIdState: MutableLongState,
    physicalNavigationSnapshotState: MutableState<MobileShellPhysicalNavigationSnapshot?>,
    shellNavigationTransactionState: MutableState<MobileShellNavigationTransaction?>,
    swipeBackTransitionState: MutableState<SwipeBackSceneTransition?>,
    pendingInputState: MutableState<MobileShellQueuedInput?>,
    navigationTransactionIdState: MutableLongState,
    physicalNavigationSnapshotLabelState: String,
    physicalNavigationSnapshotScopeKey: MobileRelationshipScopeKey,
    tab: MobileAppTab,
    shellHistoryState: MutableState<List<MobileAppShellSurface>>,
    shellTabHistoriesState: MutableState<Map<MobileAppTab, List<MobileAppShellSurface>>>,
    chatConversationModeState: MutableState<ChatConversationMode>,
    pelvaniaContractRouteHistoryState: MutableState<List<PelvaniaContractRoute>>,
    favoritesRouteHistoryState: MutableState<List<String>>,
    notesRouteHistoryState: MutableState<List<String>>,
    coReadingRecordRouteHistoryState: MutableState<List<String>>,
    profileRouteNavigationTransactionState: MutableState<MobileShellProfileRouteTransition?>,
    profileRouteNavigationCountState: MutableIntState,
    route: ProfileSettingsRoute,
    replaceCurrent: Boolean = false
): Boolean {
    val currentHistory = profileRouteHistory(profileRouteHistoryState)
    // replaceCurrent decides whether the route replaces the top of the history or is pushed onto
    // it.
    val targetHistory = if (replaceCurrent) {
        profileSettingsReplaceCurrentRoute(currentHistory, route)
    } else {
        profileSettingsPushRoute(currentHistory, route)
    }
    return startProfileRouteNavigation(
        profile = profile,
        selectedSurfaceState = selectedSurfaceState,
        profileRouteHistoryState = profileRouteHistoryState,
        relationshipRetentionState = relationshipRetentionState,
        profileRestorePendingState = profileRestorePendingState,
        appBusy = appBusy,
        shellTransitionReasonState = shellTransitionReasonState,
        shellTransactionIdState = shellTransactionIdState,
        physicalNavigationSnapshotState = physicalNavigationSnapshotState,
        shellNavigationTransactionState = shellNavigationTransactionState,
        swipeBackTransitionState = swipeBackTransitionState,
        pendingInputState = pendingInputState,
        navigationTransactionIdState = navigationTransactionIdState,
        physicalNavigationSnapshotLabelState = physicalNavigationSnapshotLabelState,
        physicalNavigationSnapshotScopeKey = physicalNavigationSnapshotScopeKey,
        tab = tab,
        shellHistoryState = shellHistoryState,
        shellTabHistoriesState = shellTabHistoriesState,
        chatConversationModeState = chatConversationModeState,
        pelvaniaContractRouteHistoryState = pelvaniaContractRouteHistoryState,
        favoritesRouteHistoryState = favoritesRouteHistoryState,
        notesRouteHistoryState = notesRouteHistoryState,
        coReadingRecordRouteHistoryState = coReadingRecordRouteHistoryState,
        profileRouteNavigationTransactionState = profileRouteNavigationTransactionState,
        profileRouteNavigationCountState = profileRouteNavigationCountState,
        targetRoutes = targetHistory
    )
}

/**
 * Pops the top profile route with a scene transition, if there is one to pop.
 */
private fun navigateProfileBack(
    profileRouteHistoryState: MutableState<List<ProfileSettingsRoute>>,
    profile: ListenBondMotionProfile,
    selectedSurfaceState: MutableState<MobileAppShellSurface?>,
    relationshipRetentionState: RelationshipRetentionState,
    profileRestorePendingState: MutableState<Boolean>,
    appBusy: Boolean,
    shellTransitionReasonState: MutableState<MobileShellTransitionReason>,
    shellTransactionIdState: MutableLongState,
    physicalNavigationSnapshotState: MutableState<MobileShellPhysicalNavigationSnapshot?>,
    shellNavigationTransactionState: MutableState<MobileShellNavigationTransaction?>,
    swipeBackTransitionState: MutableState<SwipeBackSceneTransition?>,
    pendingInputState: MutableState<MobileShellQueuedInput?>,
    navigationTransactionIdState: MutableLongState,
    physicalNavigationSnapshotLabelState: String,
    physicalNavigationSnapshotScopeKey: MobileRelationshipScopeKey,
    tab: MobileAppTab,
    shellHistoryState: MutableState<List<MobileAppShellSurface>>,
    shellTabHistoriesState: MutableState<Map<MobileAppTab, List<MobileAppShellSurface>>>,
    chatConversationModeState: MutableState<ChatConversationMode>,
    pelvaniaContractRouteHistoryState: MutableState<List<PelvaniaContractRoute>>,
    favoritesRouteHistoryState: MutableState<List<String>>,
    notesRouteHistoryState: MutableState<List<String>>,
    coReadingRecordRouteHistoryState: MutableState<List<String>>,
    profileRouteNavigationTransactionState: MutableState<MobileShellProfileRouteTransition?>,
    profileRouteNavigationCountState: MutableIntState,
    replaceCurrent: Boolean = false
): Boolean {
    val currentHistory = profileRouteHistory(profileRouteHistoryState)
    // At the root, or with an empty history, there is nothing to pop. This returns false without
    // queueing, even when navigation is locked.
    if (currentHistory.size <= 1) return false
    // The target history is the current history with its top route popped. replaceCurrent is
    // passed through unchanged.
    return startProfileRouteNavigation(
        profile = profile,
        selectedSurfaceState = selectedSurfaceState,
        profileRouteHistoryState = profileRouteHistoryState,
        relationshipRetentionState = relationshipRetentionState,
        profileRestorePendingState = profileRestorePendingState,
        appBusy = appBusy,
        shellTransitionReasonState = shellTransitionReasonState,
        shellTransactionIdState = shellTransactionIdState,
        physicalNavigationSnapshotState = physicalNavigationSnapshotState,
        shellNavigationTransactionState = shellNavigationTransactionState,
        swipeBackTransitionState = swipeBackTransitionState,
        pendingInputState = pendingInputState,
        navigationTransactionIdState = navigationTransactionIdState,
        physicalNavigationSnapshotLabelState = physicalNavigationSnapshotLabelState,
        physicalNavigationSnapshotScopeKey = physicalNavigationSnapshotScopeKey,
        tab = tab,
        shellHistoryState = shellHistoryState,
        shellTabHistoriesState = shellTabHistoriesState,
        chatConversationModeState = chatConversationModeState,
        pelvaniaContractRouteHistoryState = pelvaniaContractRouteHistoryState,
        favoritesRouteHistoryState = favoritesRouteHistoryState,
        notesRouteHistoryState = notesRouteHistoryState,
        coReadingRecordRouteHistoryState = coReadingRecordRouteHistoryState,
        profileRouteNavigationTransactionState = profileRouteNavigationTransactionState,
        profileRouteNavigationCountState = profileRouteNavigationCountState,
        targetRoutes = profileSettingsPopRoute(currentHistory),
        replaceCurrent = replaceCurrent
    )
}
