package com.pelvania.mobile.app

import com.pelvania.mobile.plan.PelvaniaContractRoute
import com.pelvania.mobile.plan.pelvaniaContractPopRoute
import com.pelvania.mobile.plan.pelvaniaContractPushRoute
import com.pelvania.mobile.swipeback.SwipeBackSceneTransition
import com.pelvania.mobile.swipeback.SwipeBackSceneTransitionMode

/**
 * Applies a new Pelvania contract route list, either directly or as an animated stack transition.
 * Returns false when the list is unchanged or the late block check drops it. Returns true when the
 * routes are written or the transition is started. Returns the queue's result when the shell is
 * blocked.
 */
private fun startPelvaniaContractRouteNavigation(
    profile: ListenBondMotionProfile,
    surfaceState: androidx.compose.runtime.MutableState<MobileAppShellSurface?>,
    pelvaniaContractRoutesState: androidx.compose.runtime.MutableState<List<PelvaniaContractRoute>>,
    retentionState: RelationshipRetentionState,
    navigationBlockedState: androidx.compose.runtime.MutableState<Boolean>,
    shellBusy: Boolean,
    transitionReasonState: androidx.compose.runtime.MutableState<MobileShellTransitionReason>,
    transactionIdState: androidx.compose.runtime.MutableLongState,
    physicalSnapshotState: androidx.compose.runtime.MutableState<MobileShellPhysicalNavigationSnapshot?>,
    navigationTransactionState: androidx.compose.runtime.MutableState<MobileShellNavigationTransaction?>,
    swipeBackTransitionState: androidx.compose.runtime.MutableState<SwipeBackSceneTransition?>,
    queuedInputState: androidx.compose.runtime.MutableState<MobileShellQueuedInput?>,
    transactionIdSourceState: androidx.compose.runtime.MutableLongState,
    snapshotSource: String,
    scopeKey: MobileRelationshipScopeKey,
    tab: MobileAppTab,
    surfaceStackState: androidx.compose.runtime.MutableState<List<MobileAppShellSurface>>,
    surfaceStacksByTabState: androidx.compose.runtime.MutableState<Map<MobileAppTab, List<MobileAppShellSurface>>>,
    chatModeState: androidx.compose.runtime.MutableState<com.pelvania.mobile.chat.ChatConversationMode?>,
    profileRoutesState: androidx.compose.runtime.MutableState<List<com.pelvania.mobile.profile.ProfileSettingsRoute>>,
    historyPathStateA: androidx.compose.runtime.MutableState<List<String?>>,
    historyPathStateB: androidx.compose.runtime.MutableState<List<String>>,
    historyPathStateC: androidx.compose.runtime.MutableState<List<String>>,
    pelvaniaContractTransitionState: androidx.compose.runtime.MutableState<MobileShellPelvaniaContractRouteTransition?>,
    navigationRevisionState: androidx.compose.runtime.MutableIntState,
    routes: List<PelvaniaContractRoute>,
    isBackSwipe: Boolean = false,
): Boolean {
    // An equal list is a no-op that returns false, and nothing is queued even if the shell is
    // blocked.
    val source = readPelvaniaContractRoutes(pelvaniaContractRoutesState)
    if (routes == source) return false

    if (shellNavigationIsBlocked(
            retentionState,
            navigationBlockedState,
            shellBusy,
            transitionReasonState,
            transactionIdState,
            physicalSnapshotState,
            navigationTransactionState,
            swipeBackTransitionState,
        )
    ) {
        // When blocked, the request is queued together with its back-swipe flag, and no navigation
        // state here is touched.
        return queueShellInput(
            retentionState,
            shellBusy,
            queuedInputState,
            MobileShellQueuedInput.PelvaniaContractRouteNavigation(
                routes = routes,
                isBackSwipe = isBackSwipe,
            ),
        )
    }

    val sourcePage = readPelvaniaContractRoutes(pelvaniaContractRoutesState).lastOrNull() ?: PelvaniaContractRoute.HOME
    val targetPage = routes.lastOrNull() ?: PelvaniaContractRoute.HOME
    // Only a change of top page animates. A list that differs only below its top entry is written
    // directly at the end, with no transition and no revision bump. An empty list counts as HOME
    // on both sides, so [] and [HOME] never animate against each other.
    val shouldAnimate = !isBackSwipe && sourcePage != targetPage
    var stackTransition: SwipeBackSceneTransition? = null
    if (shouldAnimate) {
        // requireNotNull throws IllegalArgumentException when pelvaniaContractStackTransitionMode
        // returns no mode for the pair. So every two distinct top pages that can be reached here
        // need a mode. Back swipes and unchanged top pages never reach this call.
        val mode =
            requireNotNull(pelvaniaContractStackTransitionMode(sourcePage, targetPage))
        // There are three duration arguments: the longer of enter and exit, then enter, then exit.
        // Reduced motion sets all three to 0 but still yields a transition. Example: enter 320 and
        // exit 240 give 320, 320, 240.
        stackTransition = SwipeBackSceneTransition(
            mode,
            if (profile.reducedMotion) 0L
            else maxOf(profile.pageEnterDurationMs.toLong(), profile.pageExitDurationMs.toLong()),
            if (profile.reducedMotion) 0L else profile.pageEnterDurationMs.toLong(),
            if (profile.reducedMotion) 0L else profile.pageExitDurationMs.toLong(),
        )
    }
    stackTransition = stackTransition?.let {
        ensureNavigationTransactionId(
            transactionIdSourceState,
            it,
        )
    }
    // A back swipe never builds a stack transition. When the current reason is BACK_SWIPE, the
    // pre-navigation state is captured and an immediate transaction begun before the routes are
    // written at the end. Any other back swipe writes the routes with no snapshot.
    if (isBackSwipe && readTransitionReason(transitionReasonState) == MobileShellTransitionReason.BACK_SWIPE) {
        // historyPathStateA fills the co-reading slot of the snapshot; B and C fill the private
        // saved content and trash slots.
        capturePhysicalNavigationSnapshot(
            source = snapshotSource,
            scopeKey = scopeKey,
            tab = tab,
            physicalSnapshotState = physicalSnapshotState,
            surfaceStackState = surfaceStackState,
            surfaceStacksByTabState = surfaceStacksByTabState,
            chatModeState = chatModeState,
            profileRoutesState = profileRoutesState,
            pelvaniaContractRoutesState = pelvaniaContractRoutesState,
            coReadingPathState = historyPathStateA,
            privateSavedContentPathState = historyPathStateB,
            privateSavedContentTrashPathState = historyPathStateC,
        )
        beginImmediatePhysicalNavigationTransaction(transactionIdState)
    }
    if (stackTransition != null && !isBackSwipe) {
        // This is the second block check, made after the transaction id is attached. A block here
        // drops the request and returns false, where the first check would have queued it.
        if (shellNavigationIsBlocked(
                retentionState,
                navigationBlockedState,
                shellBusy,
                transitionReasonState,
                transactionIdState,
                physicalSnapshotState,
                navigationTransactionState,
                swipeBackTransitionState,
            )
        ) {
            return false
        }
        // This is captured before any write below, so the snapshot holds the routes as they were
        // before this navigation.
        capturePhysicalNavigationSnapshot(
            source = snapshotSource,
            scopeKey = scopeKey,
            tab = tab,
            physicalSnapshotState = physicalSnapshotState,
            surfaceStackState = surfaceStackState,
            surfaceStacksByTabState = surfaceStacksByTabState,
            chatModeState = chatModeState,
            profileRoutesState = profileRoutesState,
            pelvaniaContractRoutesState = pelvaniaContractRoutesState,
            coReadingPathState = historyPathStateA,
            privateSavedContentPathState = historyPathStateB,
            privateSavedContentTrashPathState = historyPathStateC,
        )
        surfaceState.value = null
        // The revision is bumped only on the animated path. Direct writes leave it unchanged.
        writeNavigationRevision(
            navigationRevisionState,
            readNavigationRevision(navigationRevisionState) + 1,
        )
        // The animated path leaves pelvaniaContractRoutesState at its old value. The target list
        // travels in this record, tagged with the same transaction id as the swipe-back
        // transition, and that id is written to transactionIdState last, after both records.
        writePelvaniaContractRouteTransition(
            pelvaniaContractTransitionState,
            MobileShellPelvaniaContractRouteTransition(
                transactionId = stackTransition.transactionId,
                routes = routes,
                transition = stackTransition,
            ),
        )
        writeSwipeBackTransition(swipeBackTransitionState, stackTransition)
        writeNavigationTransactionId(transactionIdState, stackTransition.transactionId)
        return true
    }
    // This is reached for back swipes and for changes that keep the same top page. Both transition
    // records are cleared together with the write.
    writePelvaniaContractRoutes(pelvaniaContractRoutesState, routes)
    writePelvaniaContractRouteTransition(pelvaniaContractTransitionState, null)
    writeSwipeBackTransition(swipeBackTransitionState, null)
    return true
}

private fun navigatePelvaniaContractRoute(
    pelvaniaContractRoutesState: androidx.compose.runtime.MutableState<List<PelvaniaContractRoute>>,
    profile: ListenBondMotionProfile,
    surfaceState: androidx.compose.runtime.MutableState<MobileAppShellSurface?>,
    retentionState: RelationshipRetentionState,
    navigationBlockedState: androidx.compose.runtime.MutableState<Boolean>,
    shellBusy: Boolean,
    transitionReasonState: androidx.compose.runtime.MutableState<MobileShellTransitionReason>,
    transactionIdState: androidx.compose.runtime.MutableLongState,
    physicalSnapshotState: androidx.compose.runtime.MutableState<MobileShellPhysicalNavigationSnapshot?>,
    navigationTransactionState: androidx.compose.runtime.MutableState<MobileShellNavigationTransaction?>,
    swipeBackTransitionState: androidx.compose.runtime.MutableState<SwipeBackSceneTransition?>,
    queuedInputState: androidx.compose.runtime.MutableState<MobileShellQueuedInput?>,
    transactionIdSourceState: androidx.compose.runtime.MutableLongState,
    snapshotSource: String,
    scopeKey: MobileRelationshipScopeKey,
    tab: MobileAppTab,
    surfaceStackState: androidx.compose.runtime.MutableState<List<MobileAppShellSurface>>,
    surfaceStacksByTabState: androidx.compose.runtime.MutableState<Map<MobileAppTab, List<MobileAppShellSurface>>>,
    chatModeState: androidx.compose.runtime.MutableState<com.pelvania.mobile.chat.ChatConversationMode?>,
    profileRoutesState: androidx.compose.runtime.MutableState<List<com.pelvania.mobile.profile.ProfileSettingsRoute>>,
    historyPathStateA: androidx.compose.runtime.MutableState<List<String?>>,
    historyPathStateB: androidx.compose.runtime.MutableState<List<String>>,
    historyPathStateC: androidx.compose.runtime.MutableState<List<String>>,
    pelvaniaContractTransitionState: androidx.compose.runtime.MutableState<MobileShellPelvaniaContractRouteTransition?>,
    navigationRevisionState: androidx.compose.runtime.MutableIntState,
    route: PelvaniaContractRoute,
): Boolean {
    // Arguments are positional, and the callee takes profile before the routes state.
    // historyPathStateB and historyPathStateC share a type, so swapping them would still compile.
    return startPelvaniaContractRouteNavigation(
        profile,
        surfaceState,
        pelvaniaContractRoutesState,
        retentionState,
        navigationBlockedState,
        shellBusy,
        transitionReasonState,
        transactionIdState,
        physicalSnapshotState,
        navigationTransactionState,
        swipeBackTransitionState,
        queuedInputState,
        transactionIdSourceState,
        snapshotSource,
        scopeKey,
        tab,
        surfaceStackState,
        surfaceStacksByTabState,
        chatModeState,
        profileRoutesState,
        historyPathStateA,
        historyPathStateB,
        historyPathStateC,
        pelvaniaContractTransitionState,
        navigationRevisionState,
        pelvaniaContractPushRoute(
            readPelvaniaContractRoutes(pelvaniaContractRoutesState),
            route,
        ),
    )
}

private fun navigatePelvaniaContractBack(
    pelvaniaContractRoutesState: androidx.compose.runtime.MutableState<List<PelvaniaContractRoute>>,
    profile: ListenBondMotionProfile,
    surfaceState: androidx.compose.runtime.MutableState<MobileAppShellSurface?>,
    retentionState: RelationshipRetentionState,
    navigationBlockedState: androidx.compose.runtime.MutableState<Boolean>,
    shellBusy: Boolean,
    transitionReasonState: androidx.compose.runtime.MutableState<MobileShellTransitionReason>,
    transactionIdState: androidx.compose.runtime.MutableLongState,
    physicalSnapshotState: androidx.compose.runtime.MutableState<MobileShellPhysicalNavigationSnapshot?>,
    navigationTransactionState: androidx.compose.runtime.MutableState<MobileShellNavigationTransaction?>,
    swipeBackTransitionState: androidx.compose.runtime.MutableState<SwipeBackSceneTransition?>,
    queuedInputState: androidx.compose.runtime.MutableState<MobileShellQueuedInput?>,
    transactionIdSourceState: androidx.compose.runtime.MutableLongState,
    snapshotSource: String,
    scopeKey: MobileRelationshipScopeKey,
    tab: MobileAppTab,
    surfaceStackState: androidx.compose.runtime.MutableState<List<MobileAppShellSurface>>,
    surfaceStacksByTabState: androidx.compose.runtime.MutableState<Map<MobileAppTab, List<MobileAppShellSurface>>>,
    chatModeState: androidx.compose.runtime.MutableState<com.pelvania.mobile.chat.ChatConversationMode?>,
    profileRoutesState: androidx.compose.runtime.MutableState<List<com.pelvania.mobile.profile.ProfileSettingsRoute>>,
    historyPathStateA: androidx.compose.runtime.MutableState<List<String?>>,
    historyPathStateB: androidx.compose.runtime.MutableState<List<String>>,
    historyPathStateC: androidx.compose.runtime.MutableState<List<String>>,
    pelvaniaContractTransitionState: androidx.compose.runtime.MutableState<MobileShellPelvaniaContractRouteTransition?>,
    navigationRevisionState: androidx.compose.runtime.MutableIntState,
    isBackSwipe: Boolean = false,
): Boolean {
    // The last route is never popped. A stack of one or no routes returns false without queuing.
    if (readPelvaniaContractRoutes(pelvaniaContractRoutesState).size <= 1) return false
    return startPelvaniaContractRouteNavigation(
        profile,
        surfaceState,
        pelvaniaContractRoutesState,
        retentionState,
        navigationBlockedState,
        shellBusy,
        transitionReasonState,
        transactionIdState,
        physicalSnapshotState,
        navigationTransactionState,
        swipeBackTransitionState,
        queuedInputState,
        transactionIdSourceState,
        snapshotSource,
        scopeKey,
        tab,
        surfaceStackState,
        surfaceStacksByTabState,
        chatModeState,
        profileRoutesState,
        historyPathStateA,
        historyPathStateB,
        historyPathStateC,
        pelvaniaContractTransitionState,
        navigationRevisionState,
        pelvaniaContractPopRoute(
            readPelvaniaContractRoutes(pelvaniaContractRoutesState),
        ),
        isBackSwipe,
    )
}

/**
 * This is the co-reading counterpart of startPelvaniaContractRouteNavigation, with the same return
 * values. A null last entry in the chain means the list view with no open record.
 */
private fun startCoReadingRecordRouteNavigation(
    profile: ListenBondMotionProfile,
    surfaceState: androidx.compose.runtime.MutableState<MobileAppShellSurface?>,
    coReadingPathState: androidx.compose.runtime.MutableState<List<String?>>,
    retentionState: RelationshipRetentionState,
    navigationBlockedState: androidx.compose.runtime.MutableState<Boolean>,
    shellBusy: Boolean,
    transitionReasonState: androidx.compose.runtime.MutableState<MobileShellTransitionReason>,
    transactionIdState: androidx.compose.runtime.MutableLongState,
    physicalSnapshotState: androidx.compose.runtime.MutableState<MobileShellPhysicalNavigationSnapshot?>,
    navigationTransactionState: androidx.compose.runtime.MutableState<MobileShellNavigationTransaction?>,
    swipeBackTransitionState: androidx.compose.runtime.MutableState<SwipeBackSceneTransition?>,
    queuedInputState: androidx.compose.runtime.MutableState<MobileShellQueuedInput?>,
    transactionIdSourceState: androidx.compose.runtime.MutableLongState,
    snapshotSource: String,
    scopeKey: MobileRelationshipScopeKey,
    tab: MobileAppTab,
    surfaceStackState: androidx.compose.runtime.MutableState<List<MobileAppShellSurface>>,
    surfaceStacksByTabState: androidx.compose.runtime.MutableState<Map<MobileAppTab, List<MobileAppShellSurface>>>,
    chatModeState: androidx.compose.runtime.MutableState<com.pelvania.mobile.chat.ChatConversationMode?>,
    profileRoutesState: androidx.compose.runtime.MutableState<List<com.pelvania.mobile.profile.ProfileSettingsRoute>>,
    pelvaniaContractRoutesState: androidx.compose.runtime.MutableState<List<PelvaniaContractRoute>>,
    historyPathStateB: androidx.compose.runtime.MutableState<List<String>>,
    historyPathStateC: androidx.compose.runtime.MutableState<List<String>>,
    coReadingTransitionState: androidx.compose.runtime.MutableState<MobileShellCoReadingRecordRouteTransition?>,
    navigationRevisionState: androidx.compose.runtime.MutableIntState,
    paths: List<String?>,
    isBackSwipe: Boolean = false,
): Boolean {
    // Empty input becomes [null], so the chain handed on is never empty and the queued request
    // carries the normalised list.
    val target = paths.ifEmpty { listOf<String?>(null) }
    if (target == readCoReadingRecordPaths(coReadingPathState)) return false

    if (shellNavigationIsBlocked(
            retentionState,
            navigationBlockedState,
            shellBusy,
            transitionReasonState,
            transactionIdState,
            physicalSnapshotState,
            navigationTransactionState,
            swipeBackTransitionState,
        )
    ) {
        return queueShellInput(
            retentionState,
            shellBusy,
            queuedInputState,
            MobileShellQueuedInput.CoReadingRecordRouteNavigation(
                paths = target,
                isBackSwipe = isBackSwipe,
            ),
        )
    }

    var stackTransition: SwipeBackSceneTransition? = null
    // Unlike contract routes, every non-swipe change animates, even one that only touches entries
    // below the top. The direction comes from the target's last entry alone. For example, [null,
    // "a"] to [null, "b"] animates FORWARD, and [null, "a"] to [null] animates BACKWARD.
    if (!isBackSwipe) {
        stackTransition = SwipeBackSceneTransition(
            if (target.lastOrNull() == null) {
                SwipeBackSceneTransitionMode.BACKWARD
            } else {
                SwipeBackSceneTransitionMode.FORWARD
            },
            if (profile.reducedMotion) 0L else maxOf(
                profile.pageEnterDurationMs.toLong(),
                profile.pageExitDurationMs.toLong(),
            ),
            if (profile.reducedMotion) 0L else profile.pageEnterDurationMs.toLong(),
            if (profile.reducedMotion) 0L else profile.pageExitDurationMs.toLong(),
        )
    }
    stackTransition = stackTransition?.let {
        ensureNavigationTransactionId(
            transactionIdSourceState,
            it,
        )
    }
    // Only a back swipe whose current reason is BACK_SWIPE gets a snapshot and an immediate
    // transaction. The chain is then written directly below.
    if (isBackSwipe && readTransitionReason(transitionReasonState) == MobileShellTransitionReason.BACK_SWIPE) {
        capturePhysicalNavigationSnapshot(
            source = snapshotSource,
            scopeKey = scopeKey,
            tab = tab,
            physicalSnapshotState = physicalSnapshotState,
            surfaceStackState = surfaceStackState,
            surfaceStacksByTabState = surfaceStacksByTabState,
            chatModeState = chatModeState,
            profileRoutesState = profileRoutesState,
            pelvaniaContractRoutesState = pelvaniaContractRoutesState,
            coReadingPathState = coReadingPathState,
            privateSavedContentPathState = historyPathStateB,
            privateSavedContentTrashPathState = historyPathStateC,
        )
        beginImmediatePhysicalNavigationTransaction(transactionIdState)
    }
    // stackTransition is non-null exactly when isBackSwipe is false. So this branch handles every
    // non-swipe request, and the direct write below runs only for back swipes.
    if (stackTransition != null && !isBackSwipe) {
        if (shellNavigationIsBlocked(
                retentionState,
                navigationBlockedState,
                shellBusy,
                transitionReasonState,
                transactionIdState,
                physicalSnapshotState,
                navigationTransactionState,
                swipeBackTransitionState,
            )
        ) {
            return false
        }
        // This is taken before any write below, so the snapshot keeps the chain as it was before
        // this navigation.
        capturePhysicalNavigationSnapshot(
            source = snapshotSource,
            scopeKey = scopeKey,
            tab = tab,
            physicalSnapshotState = physicalSnapshotState,
            surfaceStackState = surfaceStackState,
            surfaceStacksByTabState = surfaceStacksByTabState,
            chatModeState = chatModeState,
            profileRoutesState = profileRoutesState,
            pelvaniaContractRoutesState = pelvaniaContractRoutesState,
            coReadingPathState = coReadingPathState,
            privateSavedContentPathState = historyPathStateB,
            privateSavedContentTrashPathState = historyPathStateC,
        )
        surfaceState.value = null
        writeNavigationRevision(
            navigationRevisionState,
            readNavigationRevision(navigationRevisionState) + 1,
        )
        // coReadingPathState keeps its old chain here. The target chain travels in this record
        // under the transition's transaction id, which is written to transactionIdState last.
        writeCoReadingRecordRouteTransition(
            coReadingTransitionState,
            MobileShellCoReadingRecordRouteTransition(
                transactionId = stackTransition.transactionId,
                pathChain = target,
                transition = stackTransition,
            ),
        )
        writeSwipeBackTransition(swipeBackTransitionState, stackTransition)
        writeNavigationTransactionId(transactionIdState, stackTransition.transactionId)
        return true
    }
    // Only back swipes reach this point. The target is written as is, with no revision bump and no
    // surface reset.
    writeCoReadingRecordPaths(coReadingPathState, target)
    writeCoReadingRecordRouteTransition(coReadingTransitionState, null)
    writeSwipeBackTransition(swipeBackTransitionState, null)
    return true
}

private fun navigateCoReadingRecord(
    coReadingPathState: androidx.compose.runtime.MutableState<List<String?>>,
    profile: ListenBondMotionProfile,
    surfaceState: androidx.compose.runtime.MutableState<MobileAppShellSurface?>,
    retentionState: RelationshipRetentionState,
    navigationBlockedState: androidx.compose.runtime.MutableState<Boolean>,
    shellBusy: Boolean,
    transitionReasonState: androidx.compose.runtime.MutableState<MobileShellTransitionReason>,
    transactionIdState: androidx.compose.runtime.MutableLongState,
    physicalSnapshotState: androidx.compose.runtime.MutableState<MobileShellPhysicalNavigationSnapshot?>,
    navigationTransactionState: androidx.compose.runtime.MutableState<MobileShellNavigationTransaction?>,
    swipeBackTransitionState: androidx.compose.runtime.MutableState<SwipeBackSceneTransition?>,
    queuedInputState: androidx.compose.runtime.MutableState<MobileShellQueuedInput?>,
    transactionIdSourceState: androidx.compose.runtime.MutableLongState,
    snapshotSource: String,
    scopeKey: MobileRelationshipScopeKey,
    tab: MobileAppTab,
    surfaceStackState: androidx.compose.runtime.MutableState<List<MobileAppShellSurface>>,
    surfaceStacksByTabState: androidx.compose.runtime.MutableState<Map<MobileAppTab, List<MobileAppShellSurface>>>,
    chatModeState: androidx.compose.runtime.MutableState<com.pelvania.mobile.chat.ChatConversationMode?>,
    profileRoutesState: androidx.compose.runtime.MutableState<List<com.pelvania.mobile.profile.ProfileSettingsRoute>>,
    pelvaniaContractRoutesState: androidx.compose.runtime.MutableState<List<PelvaniaContractRoute>>,
    historyPathStateB: androidx.compose.runtime.MutableState<List<String>>,
    historyPathStateC: androidx.compose.runtime.MutableState<List<String>>,
    coReadingTransitionState: androidx.compose.runtime.MutableState<MobileShellCoReadingRecordRouteTransition?>,
    navigationRevisionState: androidx.compose.runtime.MutableIntState,
    pathText: String?,
): Boolean {
    // Null, empty or whitespace-only text resets the whole chain to [null], not just its top
    // entry.
    val path = pathText?.trim()?.takeIf { it.isNotEmpty() }
    // From the list view the record is pushed; from an open record it replaces the current one.
    val chain =
        when {
            path == null -> listOf<String?>(null)
            // An empty chain also has a null last entry, so the path is appended alone. [] gives
            // ["a"], while [null] gives [null, "a"].
            readCoReadingRecordPaths(coReadingPathState).lastOrNull() == null -> {
                 readCoReadingRecordPaths(coReadingPathState) + path
            }
            else -> readCoReadingRecordPaths(coReadingPathState).dropLast(1) + path
        }
    return startCoReadingRecordRouteNavigation(
        profile,
        surfaceState,
        coReadingPathState,
        retentionState,
        navigationBlockedState,
        shellBusy,
        transitionReasonState,
        transactionIdState,
        physicalSnapshotState,
        navigationTransactionState,
        swipeBackTransitionState,
        queuedInputState,
        transactionIdSourceState,
        snapshotSource,
        scopeKey,
        tab,
        surfaceStackState,
        surfaceStacksByTabState,
        chatModeState,
        profileRoutesState,
        pelvaniaContractRoutesState,
        historyPathStateB,
        historyPathStateC,
        coReadingTransitionState,
        navigationRevisionState,
        chain,
    )
}

private fun navigateCoReadingRecordBack(
    coReadingPathState: androidx.compose.runtime.MutableState<List<String?>>,
    profile: ListenBondMotionProfile,
    surfaceState: androidx.compose.runtime.MutableState<MobileAppShellSurface?>,
    retentionState: RelationshipRetentionState,
    navigationBlockedState: androidx.compose.runtime.MutableState<Boolean>,
    shellBusy: Boolean,
    transitionReasonState: androidx.compose.runtime.MutableState<MobileShellTransitionReason>,
    transactionIdState: androidx.compose.runtime.MutableLongState,
    physicalSnapshotState: androidx.compose.runtime.MutableState<MobileShellPhysicalNavigationSnapshot?>,
    navigationTransactionState: androidx.compose.runtime.MutableState<MobileShellNavigationTransaction?>,
    swipeBackTransitionState: androidx.compose.runtime.MutableState<SwipeBackSceneTransition?>,
    queuedInputState: androidx.compose.runtime.MutableState<MobileShellQueuedInput?>,
    transactionIdSourceState: androidx.compose.runtime.MutableLongState,
    snapshotSource: String,
    scopeKey: MobileRelationshipScopeKey,
    tab: MobileAppTab,
    surfaceStackState: androidx.compose.runtime.MutableState<List<MobileAppShellSurface>>,
    surfaceStacksByTabState: androidx.compose.runtime.MutableState<Map<MobileAppTab, List<MobileAppShellSurface>>>,
    chatModeState: androidx.compose.runtime.MutableState<com.pelvania.mobile.chat.ChatConversationMode?>,
    profileRoutesState: androidx.compose.runtime.MutableState<List<com.pelvania.mobile.profile.ProfileSettingsRoute>>,
    pelvaniaContractRoutesState: androidx.compose.runtime.MutableState<List<PelvaniaContractRoute>>,
    historyPathStateB: androidx.compose.runtime.MutableState<List<String>>,
    historyPathStateC: androidx.compose.runtime.MutableState<List<String>>,
    coReadingTransitionState: androidx.compose.runtime.MutableState<MobileShellCoReadingRecordRouteTransition?>,
    navigationRevisionState: androidx.compose.runtime.MutableIntState,
    isBackSwipe: Boolean = false,
): Boolean {
    // A chain of one or no entries returns false. Otherwise the last entry is dropped: [null, "a"]
    // gives [null], which ends in null and so animates BACKWARD unless this is a back swipe.
    if (readCoReadingRecordPaths(coReadingPathState).size <= 1) return false
    return startCoReadingRecordRouteNavigation(
        profile,
        surfaceState,
        coReadingPathState,
        retentionState,
        navigationBlockedState,
        shellBusy,
        transitionReasonState,
        transactionIdState,
        physicalSnapshotState,
        navigationTransactionState,
        swipeBackTransitionState,
        queuedInputState,
        transactionIdSourceState,
        snapshotSource,
        scopeKey,
        tab,
        surfaceStackState,
        surfaceStacksByTabState,
        chatModeState,
        profileRoutesState,
        pelvaniaContractRoutesState,
        historyPathStateB,
        historyPathStateC,
        coReadingTransitionState,
        navigationRevisionState,
        readCoReadingRecordPaths(coReadingPathState).dropLast(1),
        isBackSwipe,
    )
}
