package com.pelvania.mobile.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.pelvania.mobile.chat.ChatConversationMode
import com.pelvania.mobile.chat.CoReadingViewModel
import com.pelvania.mobile.chat.PairChatRouteCommandPort
import com.pelvania.mobile.coupon.ComfortVoucherResponseCoordinator
import com.pelvania.mobile.coupon.ComfortVoucherResponseRecord
import com.pelvania.mobile.coupon.ComfortVoucherResponseUiState
import com.pelvania.mobile.plan.PelvaniaContractRoute
import com.pelvania.mobile.profile.ProfileSettingsRoute
import com.pelvania.mobile.swipeback.SwipeBackSceneTransition

// ─── Back handling for the visible surface ──────────────────────────

private fun handleVisibleSurfaceBack(
    overlayVisible: Boolean,
    modalOpen: Boolean,
    currentSurface: MobileAppShellSurface,
    pendingDiaryId: MutableState<String?>,
    backCounter: MutableIntState,
    pendingDiaryAnchor: MutableState<String?>,
    pendingDiaryFocus: MutableState<String?>,
    previousSurface: MobileAppShellSurface?,
    currentTab: MobileAppTab,
    fallbackSurface: MobileAppShellSurface,
    motionProfile: ListenBondMotionProfile,
    onTabSelected: State<(MobileAppTab) -> Unit>,
    navigationTransaction: MutableState<MobileShellNavigationTransaction?>,
    sceneTransition: MutableState<SwipeBackSceneTransition?>,
    transitionReason: MutableState<MobileShellTransitionReason?>,
    pendingSceneFollowUps: MutableState<List<() -> Unit>>,
    profileSettingsRoutes: MutableState<List<ProfileSettingsRoute>>,
    pelvaniaContractRoutes: MutableState<List<PelvaniaContractRoute>>,
    pendingReaderIds: MutableState<List<String>>,
    savedContentIds: MutableState<List<String>>,
    recordIds: MutableState<List<String>>,
    surfaceStack: MutableState<List<MobileAppShellSurface>>,
    pendingKey: String?,
    relationshipScopeKey: MobileRelationshipScopeKey,
    physicalNavigationSnapshot: MutableState<MobileShellPhysicalNavigationSnapshot?>,
    surfaceHistoryByTab: MutableState<Map<MobileAppTab, List<MobileAppShellSurface>>>,
    conversationMode: MutableState<ChatConversationMode>,
    pendingSurface: MutableState<MobileAppShellSurface?>,
    retentionState: RelationshipRetentionState,
    isRouteInTransition: MutableState<Boolean>,
    pendingBackTransactionId: MutableLongState,
    queuedInput: MutableState<MobileShellQueuedInput?>,
    activeBackTransactionId: MutableLongState,
    profileRouteTransition: MutableState<MobileShellProfileRouteTransition?>,
    tabRevision: MutableIntState,
    pelvaniaContractRouteTransition: MutableState<MobileShellPelvaniaContractRouteTransition?>,
    coReadingRecordRouteTransition: MutableState<MobileShellCoReadingRecordRouteTransition?>,
    privateSavedContentRouteTransition: MutableState<MobileShellPrivateSavedContentRouteTransition?>,
    routeLocked: Boolean,
    onSceneFinished: State<() -> Unit>,
    reason: MobileShellTransitionReason = MobileShellTransitionReason.BACK_BUTTON,
): Boolean {
    // A visible overlay handles back itself.
    if (overlayVisible) return false
    // Modal open means the dialog consumes back.
    if (modalOpen) return false
    // On the Pelvania diary, back first clears the open entry.
    if (currentSurface == MobileAppShellSurface.PELVANIA_DIARY && pendingDiaryId.value != null) {
        // Back is consumed here without leaving the diary surface. The counter is bumped so this
        // consumed back still shows up as a state change.
        backCounter.intValue = backCounter.intValue + 1
        // Id, anchor and focus are cleared together, so no anchor or focus from this entry is left
        // behind for the next one opened.
        pendingDiaryId.value = null
        pendingDiaryAnchor.value = null
        pendingDiaryFocus.value = null
        return true
    }
    // Delegate to targeted backward navigation.
    return handleBack(
        currentSurface = currentSurface,
        previousSurface = previousSurface,
        currentTab = currentTab,
        fallbackSurface = fallbackSurface,
        motionProfile = motionProfile,
        onTabSelected = onTabSelected,
        navigationTransaction = navigationTransaction,
        sceneTransition = sceneTransition,
        transitionReason = transitionReason,
        pendingSceneFollowUps = pendingSceneFollowUps,
        profileSettingsRoutes = profileSettingsRoutes,
        pelvaniaContractRoutes = pelvaniaContractRoutes,
        pendingReaderIds = pendingReaderIds,
        savedContentIds = savedContentIds,
        recordIds = recordIds,
        surfaceStack = surfaceStack,
        pendingKey = pendingKey,
        relationshipScopeKey = relationshipScopeKey,
        physicalNavigationSnapshot = physicalNavigationSnapshot,
        surfaceHistoryByTab = surfaceHistoryByTab,
        conversationMode = conversationMode,
        pendingSurface = pendingSurface,
        retentionState = retentionState,
        isRouteInTransition = isRouteInTransition,
        confirmationOverlayVisible = overlayVisible,
        pendingBackTransactionId = pendingBackTransactionId,
        queuedInput = queuedInput,
        activeBackTransactionId = activeBackTransactionId,
        profileRouteTransition = profileRouteTransition,
        tabRevision = tabRevision,
        pelvaniaContractRouteTransition = pelvaniaContractRouteTransition,
        coReadingRecordRouteTransition = coReadingRecordRouteTransition,
        privateSavedContentRouteTransition = privateSavedContentRouteTransition,
        routeLocked = routeLocked,
        onSceneFinished = onSceneFinished,
        reason = reason,
    )
}

// ─── System back ───────────────────────────────────

/**
 * Handles system Back in priority order:
 * 1. confirmationOverlayVisible - a confirmation overlay takes the event
 * 2. modalOpen - an open modal takes the event
 * 3. overlayVisible - a visible overlay takes the event
 * 4. sceneTransition - back is ignored while a scene transition runs
 * 5. readerOpen - the co-reading reader is closed
 * 6. otherwise the visible surface handles back
 * Returns true only when the visible surface handled the event.
 */
private fun handleSystemBack(
    confirmationOverlayVisible: Boolean,
    modalOpen: Boolean,
    overlayVisible: Boolean,
    readerOpen: Boolean,
    sceneTransition: MutableState<SwipeBackSceneTransition?>,
    coReadingViewModelLazy: Lazy<CoReadingViewModel>,
    currentSurface: MobileAppShellSurface,
    pendingDiaryId: MutableState<String?>,
    backCounter: MutableIntState,
    pendingDiaryAnchor: MutableState<String?>,
    pendingDiaryFocus: MutableState<String?>,
    previousSurface: MobileAppShellSurface?,
    currentTab: MobileAppTab,
    fallbackSurface: MobileAppShellSurface,
    motionProfile: ListenBondMotionProfile,
    onTabSelected: State<(MobileAppTab) -> Unit>,
    navigationTransaction: MutableState<MobileShellNavigationTransaction?>,
    transitionReason: MutableState<MobileShellTransitionReason?>,
    pendingSceneFollowUps: MutableState<List<() -> Unit>>,
    profileSettingsRoutes: MutableState<List<ProfileSettingsRoute>>,
    pelvaniaContractRoutes: MutableState<List<PelvaniaContractRoute>>,
    pendingReaderIds: MutableState<List<String>>,
    savedContentIds: MutableState<List<String>>,
    recordIds: MutableState<List<String>>,
    surfaceStack: MutableState<List<MobileAppShellSurface>>,
    pendingKey: String?,
    relationshipScopeKey: MobileRelationshipScopeKey,
    physicalNavigationSnapshot: MutableState<MobileShellPhysicalNavigationSnapshot?>,
    surfaceHistoryByTab: MutableState<Map<MobileAppTab, List<MobileAppShellSurface>>>,
    conversationMode: MutableState<ChatConversationMode>,
    pendingSurface: MutableState<MobileAppShellSurface?>,
    retentionState: RelationshipRetentionState,
    isRouteInTransition: MutableState<Boolean>,
    pendingBackTransactionId: MutableLongState,
    queuedInput: MutableState<MobileShellQueuedInput?>,
    activeBackTransactionId: MutableLongState,
    profileRouteTransition: MutableState<MobileShellProfileRouteTransition?>,
    tabRevision: MutableIntState,
    pelvaniaContractRouteTransition: MutableState<MobileShellPelvaniaContractRouteTransition?>,
    coReadingRecordRouteTransition: MutableState<MobileShellCoReadingRecordRouteTransition?>,
    privateSavedContentRouteTransition: MutableState<MobileShellPrivateSavedContentRouteTransition?>,
    routeLocked: Boolean,
    onSceneFinished: State<() -> Unit>,
    isSwipeBack: Boolean,
): Boolean {
    // A confirmation overlay is checked first.
    if (mobileShellShouldConsumeConfirmationOverlayBack(confirmationOverlayVisible)) {
        return false
    }
    // An open modal handles back itself.
    if (modalOpen) {
        return false
    }
    // A visible overlay handles back itself.
    if (overlayVisible) {
        return false
    }
    // Back is ignored while a scene transition is running.
    if (sceneTransition.value != null) {
        return false
    }
    // An open reader is closed instead.
    if (readerOpen) {
        coReadingViewModelLazy.value.closeReader()
        // The result stays false even though the reader was closed, because true is reported only
        // when the visible surface handled back.
        return false
    }
    // Otherwise the visible surface handles back; swipes are reported as BACK_SWIPE.
    return handleVisibleSurfaceBack(
        overlayVisible = overlayVisible,
        modalOpen = modalOpen,
        currentSurface = currentSurface,
        pendingDiaryId = pendingDiaryId,
        backCounter = backCounter,
        pendingDiaryAnchor = pendingDiaryAnchor,
        pendingDiaryFocus = pendingDiaryFocus,
        previousSurface = previousSurface,
        currentTab = currentTab,
        fallbackSurface = fallbackSurface,
        motionProfile = motionProfile,
        onTabSelected = onTabSelected,
        navigationTransaction = navigationTransaction,
        sceneTransition = sceneTransition,
        transitionReason = transitionReason,
        pendingSceneFollowUps = pendingSceneFollowUps,
        profileSettingsRoutes = profileSettingsRoutes,
        pelvaniaContractRoutes = pelvaniaContractRoutes,
        pendingReaderIds = pendingReaderIds,
        savedContentIds = savedContentIds,
        recordIds = recordIds,
        surfaceStack = surfaceStack,
        pendingKey = pendingKey,
        relationshipScopeKey = relationshipScopeKey,
        physicalNavigationSnapshot = physicalNavigationSnapshot,
        surfaceHistoryByTab = surfaceHistoryByTab,
        conversationMode = conversationMode,
        pendingSurface = pendingSurface,
        retentionState = retentionState,
        isRouteInTransition = isRouteInTransition,
        pendingBackTransactionId = pendingBackTransactionId,
        queuedInput = queuedInput,
        activeBackTransactionId = activeBackTransactionId,
        profileRouteTransition = profileRouteTransition,
        tabRevision = tabRevision,
        pelvaniaContractRouteTransition = pelvaniaContractRouteTransition,
        coReadingRecordRouteTransition = coReadingRecordRouteTransition,
        privateSavedContentRouteTransition = privateSavedContentRouteTransition,
        routeLocked = routeLocked,
        onSceneFinished = onSceneFinished,
        reason = if (isSwipeBack) MobileShellTransitionReason.BACK_SWIPE
        else MobileShellTransitionReason.BACK_BUTTON,
    )
}

// ─────────────────────────────────────────────
private fun consumePendingNavigationAfterFinalCommit(
    shellState: MobileAppShellState,
    onPushNavigationCommitted: State<(MobileAppNavigationRequest) -> Unit>,
    onConsumePendingNavigation: State<() -> Unit>,
    pendingSceneTransition: MutableState<SwipeBackSceneTransition?>,
    pendingSceneTransitionFollowUps: MutableState<List<() -> Unit>>,
) {
    // The pending navigation is committed only once no scene transition is running.
    if (pendingSceneTransition.value == null) {
        // A null pending request skips the push callback. The consume callback below still runs,
        // so pending state is cleared either way.
        shellState.pendingNavigationRequest?.let { request ->
            onPushNavigationCommitted.value(request)
        }
        onConsumePendingNavigation.value()
    } else {
        // While a scene transition is pending, the commit is re-queued behind it instead of
        // running now.
        runAfterSceneTransition(pendingSceneTransition, pendingSceneTransitionFollowUps) {
            // This re-enters the whole check rather than committing directly. If another
            // transition has started by the time the follow-up runs, the commit waits again until
            // none is pending.
            consumePendingNavigationAfterFinalCommit(
                shellState = shellState,
                onPushNavigationCommitted = onPushNavigationCommitted,
                onConsumePendingNavigation = onConsumePendingNavigation,
                pendingSceneTransition = pendingSceneTransition,
                pendingSceneTransitionFollowUps = pendingSceneTransitionFollowUps,
            )
        }
    }
}

/**
 * Runs one back press as a dispatcher transaction. It returns whether the internal handler or the
 * shell surface handled it, and false if another transaction was already active.
 */
private fun requestBack(
    dispatcher: MobileShellBackDispatcher,
    pendingBackTransactionId: MutableLongState,
    activeBackTransactionId: MutableLongState,
    overlayVisible: Boolean,
    modalOpen: Boolean,
    currentSurface: MobileAppShellSurface,
    pendingDiaryId: MutableState<String?>,
    backCounter: MutableIntState,
    pendingDiaryAnchor: MutableState<String?>,
    pendingDiaryFocus: MutableState<String?>,
    previousSurface: MobileAppShellSurface?,
    currentTab: MobileAppTab,
    fallbackSurface: MobileAppShellSurface,
    motionProfile: ListenBondMotionProfile,
    onTabSelected: State<(MobileAppTab) -> Unit>,
    navigationTransaction: MutableState<MobileShellNavigationTransaction?>,
    sceneTransition: MutableState<SwipeBackSceneTransition?>,
    transitionReason: MutableState<MobileShellTransitionReason?>,
    pendingSceneFollowUps: MutableState<List<() -> Unit>>,
    profileSettingsRoutes: MutableState<List<ProfileSettingsRoute>>,
    pelvaniaContractRoutes: MutableState<List<PelvaniaContractRoute>>,
    pendingReaderIds: MutableState<List<String>>,
    savedContentIds: MutableState<List<String>>,
    recordIds: MutableState<List<String>>,
    surfaceStack: MutableState<List<MobileAppShellSurface>>,
    pendingKey: String?,
    relationshipScopeKey: MobileRelationshipScopeKey,
    physicalNavigationSnapshot: MutableState<MobileShellPhysicalNavigationSnapshot?>,
    surfaceHistoryByTab: MutableState<Map<MobileAppTab, List<MobileAppShellSurface>>>,
    conversationMode: MutableState<ChatConversationMode>,
    pendingSurface: MutableState<MobileAppShellSurface?>,
    retentionState: RelationshipRetentionState,
    isRouteInTransition: MutableState<Boolean>,
    queuedInput: MutableState<MobileShellQueuedInput?>,
    profileRouteTransition: MutableState<MobileShellProfileRouteTransition?>,
    tabRevision: MutableIntState,
    pelvaniaContractRouteTransition: MutableState<MobileShellPelvaniaContractRouteTransition?>,
    coReadingRecordRouteTransition: MutableState<MobileShellCoReadingRecordRouteTransition?>,
    privateSavedContentRouteTransition: MutableState<MobileShellPrivateSavedContentRouteTransition?>,
    routeLocked: Boolean,
    onSceneFinished: State<() -> Unit>,
    reason: MobileShellTransitionReason,
): Boolean {
    // Only one back transaction runs at a time. A back that arrives while one is active is dropped
    // and reported as unhandled, with no state changed.
    if (dispatcher.hasActiveTransaction()) return false
    // A pre-assigned pending id is reused only when it is positive. Zero or a negative value means
    // none was reserved, so a fresh id is taken.
    val transactionId = pendingBackTransactionId.longValue
        .takeIf { it > 0L }
        ?: nextMobileNavigationTransactionId()
    // The id is published before the session begins, so work during dispatch can see which back
    // transaction is running.
    activeBackTransactionId.longValue = transactionId
    val session = dispatcher.beginTransaction(false, transactionId)
    // This starts as false so a throw during dispatch is finished as unhandled.
    var handled = false
    try {
        // The session picks the target. INTERNAL goes to the dispatcher's own handler, and SHELL
        // falls through to the shell's surface back handling.
        handled = when (session.target) {
            // The dispatcher gets only a swipe flag. Any reason other than BACK_SWIPE counts as a
            // non-swipe back.
            MobileShellBackTarget.INTERNAL -> dispatcher.dispatchInternal(
                session,
                reason == MobileShellTransitionReason.BACK_SWIPE,
            )
            MobileShellBackTarget.SHELL -> handleVisibleSurfaceBack(
                overlayVisible = overlayVisible,
                modalOpen = modalOpen,
                currentSurface = currentSurface,
                pendingDiaryId = pendingDiaryId,
                backCounter = backCounter,
                pendingDiaryAnchor = pendingDiaryAnchor,
                pendingDiaryFocus = pendingDiaryFocus,
                previousSurface = previousSurface,
                currentTab = currentTab,
                fallbackSurface = fallbackSurface,
                motionProfile = motionProfile,
                onTabSelected = onTabSelected,
                navigationTransaction = navigationTransaction,
                sceneTransition = sceneTransition,
                transitionReason = transitionReason,
                pendingSceneFollowUps = pendingSceneFollowUps,
                profileSettingsRoutes = profileSettingsRoutes,
                pelvaniaContractRoutes = pelvaniaContractRoutes,
                pendingReaderIds = pendingReaderIds,
                savedContentIds = savedContentIds,
                recordIds = recordIds,
                surfaceStack = surfaceStack,
                pendingKey = pendingKey,
                relationshipScopeKey = relationshipScopeKey,
                physicalNavigationSnapshot = physicalNavigationSnapshot,
                surfaceHistoryByTab = surfaceHistoryByTab,
                conversationMode = conversationMode,
                pendingSurface = pendingSurface,
                retentionState = retentionState,
                isRouteInTransition = isRouteInTransition,
                pendingBackTransactionId = pendingBackTransactionId,
                queuedInput = queuedInput,
                activeBackTransactionId = activeBackTransactionId,
                profileRouteTransition = profileRouteTransition,
                tabRevision = tabRevision,
                pelvaniaContractRouteTransition = pelvaniaContractRouteTransition,
                coReadingRecordRouteTransition = coReadingRecordRouteTransition,
                privateSavedContentRouteTransition = privateSavedContentRouteTransition,
                routeLocked = routeLocked,
                onSceneFinished = onSceneFinished,
                reason = reason,
            )
        }
    } finally {
        // This runs even when dispatch throws. The session is then finished with handled = false,
        // so the dispatcher is never left with an open transaction.
        dispatcher.finish(session, handled, false)
        // Clear the active id only if it still holds this transaction's id. If a back started
        // while this one ran stored a different id, that newer value is left in place.
        if (activeBackTransactionId.longValue == transactionId) {
            activeBackTransactionId.longValue = 0L
        }
    }
    return handled
}

/**
 * Dismisses a pending comfort voucher response by deferring it with the coordinator. Returns false
 * when the token is not pending, when there is no coordinator, or when the defer is refused. In
 * those cases nothing is recorded.
 */
fun dismissComfortVoucherResponse(
    coordinator: ComfortVoucherResponseCoordinator?,
    records: List<ComfortVoucherResponseRecord>,
    responseState: State<ComfortVoucherResponseUiState>,
    dismissedTokens: MutableState<Set<String>>,
    responseToken: String,
): Boolean {
    // The token is looked up among the current pending responses, not in records. A token that is
    // no longer pending returns false and changes nothing.
    val record = responseState.value
        .pending
        .firstOrNull { it.responseToken == responseToken }
        ?: return false
    // Without a coordinator nothing can be deferred, so dismissal is refused.
    val response = coordinator ?: return false
    // The coordinator must accept the defer first. If it refuses, dismissedTokens is left
    // unchanged and false is returned.
    if (!response.defer(record.responseToken)) return false
    // Everything is folded into one set, so repeats collapse. For example, dismissed {a}, records
    // [b, c] and token d give {a, b, c, d}. If d is also among the records, the result is still
    // four tokens.
    dismissedTokens.value =
        dismissedTokens.value +
            records.map { it.responseToken }.toSet() +
            record.responseToken
    return true
}

/**
 * Opens the pair chat for a comfort voucher response, closes the tool panels when the chat
 * opened, and records the navigation attempt with the coordinator.
 */
fun openPairChatFromComfortVoucherResponse(
    coordinator: ComfortVoucherResponseCoordinator?,
    pairNavigation: State<(MobileAppTab, ChatConversationMode) -> Boolean>,
    port: PairChatRouteCommandPort,
    responseToken: String,
) {
    // Without a coordinator no navigation is attempted and nothing is recorded.
    val response = coordinator ?: return
    // Navigation always targets the CHAT tab in PAIR mode. The navigation result is the only
    // signal of success.
    val opened = pairNavigation.value(MobileAppTab.CHAT, ChatConversationMode.PAIR)
    // Tool panels are closed only when the chat actually opened, so a failed navigation leaves
    // them as they were.
    if (opened) {
        port.closeToolPanels()
    }
    // The attempt is recorded whether or not the chat opened, along with that outcome.
    response.markNavigationAttempt(responseToken, opened)
}
