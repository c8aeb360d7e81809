package com.pelvania.mobile.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.pelvania.mobile.chat.ChatConversationMode
import com.pelvania.mobile.chat.CoReadingViewModel
import com.pelvania.mobile.chat.PairChatRouteCommandPort
import com.pelvania.mobile.companionprobe.CompanionProbeViewModel
import com.pelvania.mobile.plan.PelvaniaContractEntrySource
import com.pelvania.mobile.plan.PelvaniaContractRoute
import com.pelvania.mobile.plan.PelvaniaContractRouteRequest
import com.pelvania.mobile.profile.ProfileSettingsRoute
import com.pelvania.mobile.records.LifeScreenRouteSurface
import com.pelvania.mobile.swipeback.SwipeBackSceneTransition

/*
 * Helpers that open the life capsule, life screen, pet diary and memory album entry surfaces.
 * Each one queues its input while shell navigation is blocked, and otherwise saves the state
 * it changes and restores it when the surface does not open.
 */
private fun openLifeCapsule(
    suppressOpen: Boolean,
    retention: RelationshipRetentionState,
    userActionInFlight: MutableState<Boolean>,
    swipeBackRackReturning: Boolean,
    shellTransitionReason: MutableState<MobileShellTransitionReason>,
    shellTransitionStartedAtMillis: MutableLongState,
    physicalNavigationSnapshot: MutableState<MobileShellPhysicalNavigationSnapshot>,
    navigationTransaction: MutableState<MobileShellNavigationTransaction>,
    swipeBackTransition: MutableState<SwipeBackSceneTransition>,
    queuedShellInput: MutableState<MobileShellQueuedInput>,
    sharedMomentsTab: MutableState<SharedMomentsChromeTab>,
    sharedMomentsTimeFlow: MutableState<SharedMomentsChromeTab>,
    sharedMomentsEnvelopeOpen: MutableIntState,
    sharedMomentsInitialEntry: MutableState<Boolean>,
    activeSurface: MobileAppShellSurface,
    lastOverrideSurface: MobileAppShellSurface,
    currentTab: MobileAppTab,
    tabTransitionProfile: ListenBondMotionProfile,
    overrideSurface: MutableState<MobileAppShellSurface?>,
    onTabSelected: State<(MobileAppTab) -> Unit>,
    pendingPostTransitionCommands: MutableState<List<() -> Unit>>,
    overrideStack: MutableState<List<MobileAppShellSurface>>,
    overrideStackByTab: MutableState<Map<MobileAppTab, List<MobileAppShellSurface>>>,
    overrideTransitionId: MutableLongState,
    overrideRevision: MutableIntState,
): Boolean {
    // Blocked navigation is checked before suppressOpen, so input that arrives during a transition
    // is queued even when the direct open would have been suppressed.
    if (shellNavigationIsBlocked(
            relationshipRetentionState = retention,
            userActionInFlight = userActionInFlight,
            swipeBackRackReturning = swipeBackRackReturning,
            shellTransitionReason = shellTransitionReason,
            shellTransitionStartedAtMillis = shellTransitionStartedAtMillis,
            physicalNavigationSnapshot = physicalNavigationSnapshot,
            navigationTransaction = navigationTransaction,
            swipeBackTransition = swipeBackTransition,
        )
    ) {
        // The queued capsule input carries initialEntry = false. The life screen queues true, so a
        // replay can tell the two entry points apart.
        return queueShellInput(
            retention = retention,
            swipeBackRackReturning = swipeBackRackReturning,
            queuedShellInput = queuedShellInput,
            input = MobileShellQueuedInput.SharedMoments(initialEntry = false),
        )
    }

    // Nothing is written to the shared moments state before this point, so returning false here
    // needs no rollback.
    if (
        suppressOpen ||
        !canOpenSharedMoments(
            oppositeSwipeNavigationInFlight = readNavigationTransaction(navigationTransaction) != null,
            swipeBackRackReturning = readSwipeBackTransition(swipeBackTransition) != null,
        )
    ) {
        return false
    }

    // All four values are captured before any of them is written, so a failed open can put each
    // one back exactly as it was.
    val previousTab = readChromeTab(sharedMomentsTab)
    val previousTimeFlow = readSecondaryChromeTab(sharedMomentsTimeFlow)
    val previousEnvelopeOpen = readShotCounter(sharedMomentsEnvelopeOpen)
    val previousInitialEntry = readSharedMomentsFlag(sharedMomentsInitialEntry)
    // The capsule entry always resets both the primary and time-flow chrome tabs to SAME_SHOT and
    // clears the initial-entry flag, whatever was shown last time.
    writeChromeTab(sharedMomentsTab, SharedMomentsChromeTab.SAME_SHOT)
    writeSecondaryChromeTab(sharedMomentsTimeFlow, SharedMomentsChromeTab.SAME_SHOT)
    writeSharedMomentsFlag(sharedMomentsInitialEntry, false)
    // The envelope counter only grows on each attempt, for example 4 becomes 5. On failure it is
    // written back to the captured 4 rather than decremented, so it cannot drift if it changed
    // meanwhile.
    writeShotCounter(sharedMomentsEnvelopeOpen, readShotCounter(sharedMomentsEnvelopeOpen) + 1)
    val opened = openOverrideSurface(
        currentSurface = activeSurface,
        currentReturnTarget = lastOverrideSurface,
        currentTab = currentTab,
        tabTransitionProfile = tabTransitionProfile,
        activeSurface = overrideSurface,
        onTabSelected = onTabSelected,
        retention = retention,
        userActionInFlight = userActionInFlight,
        swipeBackRackReturning = swipeBackRackReturning,
        shellTransitionReason = shellTransitionReason,
        shellTransitionStartedAtMillis = shellTransitionStartedAtMillis,
        physicalNavigationSnapshot = physicalNavigationSnapshot,
        navigationTransaction = navigationTransaction,
        swipeBackTransition = swipeBackTransition,
        queuedShellInput = queuedShellInput,
        pendingPostTransitionCommands = pendingPostTransitionCommands,
        overrideStack = overrideStack,
        overrideStackByTab = overrideStackByTab,
        overrideTransitionId = overrideTransitionId,
        overrideRevision = overrideRevision,
        nextSurface = MobileAppShellSurface.LIFE_CAPSULE,
    )
    // The rollback writes the captured values, not the opposite of each change, so every field
    // ends exactly as it was before this call.
    if (!opened) {
        writeChromeTab(sharedMomentsTab, previousTab)
        writeSecondaryChromeTab(sharedMomentsTimeFlow, previousTimeFlow)
        writeSharedMomentsFlag(sharedMomentsInitialEntry, previousInitialEntry)
        writeShotCounter(sharedMomentsEnvelopeOpen, previousEnvelopeOpen)
    }
    return opened
}

/**
 * Opens the same LIFE_CAPSULE override surface as openLifeCapsule, but as the life screen. It also
 * selects LIFE_SCREEN on the route surface, uses the INSTANT chrome tabs and marks the entry as
 * initial. Returns whether the surface opened or the input was queued.
 */
private fun openLifeScreen(
    suppressOpen: Boolean,
    retention: RelationshipRetentionState,
    userActionInFlight: MutableState<Boolean>,
    swipeBackRackReturning: Boolean,
    shellTransitionReason: MutableState<MobileShellTransitionReason>,
    shellTransitionStartedAtMillis: MutableLongState,
    physicalNavigationSnapshot: MutableState<MobileShellPhysicalNavigationSnapshot>,
    navigationTransaction: MutableState<MobileShellNavigationTransaction>,
    swipeBackTransition: MutableState<SwipeBackSceneTransition>,
    queuedShellInput: MutableState<MobileShellQueuedInput>,
    lifeScreenSurface: MutableState<LifeScreenRouteSurface>,
    sharedMomentsTab: MutableState<SharedMomentsChromeTab>,
    sharedMomentsTimeFlow: MutableState<SharedMomentsChromeTab>,
    sharedMomentsEnvelopeOpen: MutableIntState,
    sharedMomentsInitialEntry: MutableState<Boolean>,
    activeSurface: MobileAppShellSurface,
    lastOverrideSurface: MobileAppShellSurface,
    currentTab: MobileAppTab,
    tabTransitionProfile: ListenBondMotionProfile,
    overrideSurface: MutableState<MobileAppShellSurface?>,
    onTabSelected: State<(MobileAppTab) -> Unit>,
    pendingPostTransitionCommands: MutableState<List<() -> Unit>>,
    overrideStack: MutableState<List<MobileAppShellSurface>>,
    overrideStackByTab: MutableState<Map<MobileAppTab, List<MobileAppShellSurface>>>,
    overrideTransitionId: MutableLongState,
    overrideRevision: MutableIntState,
): Boolean {
    if (shellNavigationIsBlocked(
            relationshipRetentionState = retention,
            userActionInFlight = userActionInFlight,
            swipeBackRackReturning = swipeBackRackReturning,
            shellTransitionReason = shellTransitionReason,
            shellTransitionStartedAtMillis = shellTransitionStartedAtMillis,
            physicalNavigationSnapshot = physicalNavigationSnapshot,
            navigationTransaction = navigationTransaction,
            swipeBackTransition = swipeBackTransition,
        )
    ) {
        // initialEntry = true separates this queued request from the capsule's, even though both
        // open the same surface.
        return queueShellInput(
            retention = retention,
            swipeBackRackReturning = swipeBackRackReturning,
            queuedShellInput = queuedShellInput,
            input = MobileShellQueuedInput.SharedMoments(initialEntry = true),
        )
    }

    if (
        suppressOpen ||
        !canOpenSharedMoments(
            oppositeSwipeNavigationInFlight = readNavigationTransaction(navigationTransaction) != null,
            swipeBackRackReturning = readSwipeBackTransition(swipeBackTransition) != null,
        )
    ) {
        return false
    }

    // The life screen route surface is one more piece of state than the capsule path touches. It
    // is captured here and also restored on failure.
    val previousLifeScreenSurface = readLifeScreenSurface(lifeScreenSurface)
    val previousTab = readChromeTab(sharedMomentsTab)
    val previousTimeFlow = readSecondaryChromeTab(sharedMomentsTimeFlow)
    val previousEnvelopeOpen = readShotCounter(sharedMomentsEnvelopeOpen)
    val previousInitialEntry = readSharedMomentsFlag(sharedMomentsInitialEntry)
    writeLifeScreenSurface(lifeScreenSurface, LifeScreenRouteSurface.LIFE_SCREEN)
    writeChromeTab(sharedMomentsTab, SharedMomentsChromeTab.INSTANT)
    writeSecondaryChromeTab(sharedMomentsTimeFlow, SharedMomentsChromeTab.INSTANT)
    writeSharedMomentsFlag(sharedMomentsInitialEntry, true)
    writeShotCounter(sharedMomentsEnvelopeOpen, readShotCounter(sharedMomentsEnvelopeOpen) + 1)
    // nextSurface is LIFE_CAPSULE on purpose. The life screen is a route inside that surface,
    // chosen by the state written above.
    val opened = openOverrideSurface(
        currentSurface = activeSurface,
        currentReturnTarget = lastOverrideSurface,
        currentTab = currentTab,
        tabTransitionProfile = tabTransitionProfile,
        activeSurface = overrideSurface,
        onTabSelected = onTabSelected,
        retention = retention,
        userActionInFlight = userActionInFlight,
        swipeBackRackReturning = swipeBackRackReturning,
        shellTransitionReason = shellTransitionReason,
        shellTransitionStartedAtMillis = shellTransitionStartedAtMillis,
        physicalNavigationSnapshot = physicalNavigationSnapshot,
        navigationTransaction = navigationTransaction,
        swipeBackTransition = swipeBackTransition,
        queuedShellInput = queuedShellInput,
        pendingPostTransitionCommands = pendingPostTransitionCommands,
        overrideStack = overrideStack,
        overrideStackByTab = overrideStackByTab,
        overrideTransitionId = overrideTransitionId,
        overrideRevision = overrideRevision,
        nextSurface = MobileAppShellSurface.LIFE_CAPSULE,
    )
    if (!opened) {
        writeLifeScreenSurface(lifeScreenSurface, previousLifeScreenSurface)
        writeChromeTab(sharedMomentsTab, previousTab)
        writeSecondaryChromeTab(sharedMomentsTimeFlow, previousTimeFlow)
        writeSharedMomentsFlag(sharedMomentsInitialEntry, previousInitialEntry)
        writeShotCounter(sharedMomentsEnvelopeOpen, previousEnvelopeOpen)
    }
    return opened
}

/**
 * Opens the diary override surface, optionally aimed at one diary and entry. Blank or
 * whitespace-only ids are treated as absent. Unlike the shared moments helpers, there is no
 * suppress flag and no canOpenSharedMoments check.
 */
private fun openPetDiary(
    currentSurface: MobileAppShellSurface,
    retention: RelationshipRetentionState,
    userActionInFlight: MutableState<Boolean>,
    swipeBackRackReturning: Boolean,
    shellTransitionReason: MutableState<MobileShellTransitionReason>,
    shellTransitionStartedAtMillis: MutableLongState,
    physicalNavigationSnapshot: MutableState<MobileShellPhysicalNavigationSnapshot>,
    navigationTransaction: MutableState<MobileShellNavigationTransaction>,
    swipeBackTransition: MutableState<SwipeBackSceneTransition>,
    queuedShellInput: MutableState<MobileShellQueuedInput>,
    petDiaryId: MutableState<String>,
    petDiaryEntryId: MutableState<String>,
    petDiaryRevision: MutableIntState,
    petDiaryScrollTarget: MutableState<String>,
    activeSurface: MobileAppShellSurface,
    lastOverrideSurface: MobileAppShellSurface,
    currentTab: MobileAppTab,
    tabTransitionProfile: ListenBondMotionProfile,
    overrideSurface: MutableState<MobileAppShellSurface?>,
    onTabSelected: State<(MobileAppTab) -> Unit>,
    pendingPostTransitionCommands: MutableState<List<() -> Unit>>,
    overrideStack: MutableState<List<MobileAppShellSurface>>,
    overrideStackByTab: MutableState<Map<MobileAppTab, List<MobileAppShellSurface>>>,
    overrideTransitionId: MutableLongState,
    overrideRevision: MutableIntState,
    diaryId: String? = null,
    entryId: String? = null,
): Boolean {
    if (shellNavigationIsBlocked(
            relationshipRetentionState = retention,
            userActionInFlight = userActionInFlight,
            swipeBackRackReturning = swipeBackRackReturning,
            shellTransitionReason = shellTransitionReason,
            shellTransitionStartedAtMillis = shellTransitionStartedAtMillis,
            physicalNavigationSnapshot = physicalNavigationSnapshot,
            navigationTransaction = navigationTransaction,
            swipeBackTransition = swipeBackTransition,
        )
    ) {
        // The queued input keeps the raw arguments, untrimmed and possibly blank. Normalisation
        // happens only on this direct path.
        return queueShellInput(
            retention = retention,
            swipeBackRackReturning = swipeBackRackReturning,
            queuedShellInput = queuedShellInput,
            input = MobileShellQueuedInput.PetDiary(diaryId = diaryId, entryId = entryId),
        )
    }
    // The previous ids are captured before the requested ones overwrite them, so a failed open
    // restores them.
    val previousDiaryId = readPetDiaryId(petDiaryId)
    val previousEntryId = readPetDiaryEntryId(petDiaryEntryId)
    // Trimming turns "  " into null, so whitespace from a caller clears the diary id instead of
    // storing an unusable one.
    val requestedDiaryId = diaryId?.trim()?.takeIf(String::isNotEmpty)
    val requestedEntryId = entryId?.trim()?.takeIf(String::isNotEmpty)
    // Whether to reset to the list depends on the current surface and the normalised diary id, not
    // the raw argument.
    val shouldResetToList = shouldResetPetDiaryToList(
        currentSurface = currentSurface,
        requestedDiaryId = requestedDiaryId,
    )
    // Revision and scroll target are captured even when no reset happens. The rollback then always
    // writes the same values back, which leaves them unchanged.
    val previousRevision = readPetDiaryRevision(petDiaryRevision)
    val previousScrollTarget = readPetDiaryScrollTarget(petDiaryScrollTarget)
    writePetDiaryId(petDiaryId, requestedDiaryId)
    writePetDiaryEntryId(petDiaryEntryId, requestedEntryId)
    // A reset bumps the revision, for example 7 becomes 8, and clears the scroll target, so the
    // diary starts again at its list. Without a reset, both keep their current values.
    if (shouldResetToList) {
        writePetDiaryRevision(petDiaryRevision, readPetDiaryRevision(petDiaryRevision) + 1)
        writePetDiaryScrollTarget(petDiaryScrollTarget, null)
    }
    // The diary opens with MEMORY_ALBUM beneath it. If the diary is already on top, it is replaced
    // rather than pushed again. HOME on the HOME tab is the return target when there is nothing
    // else to return to.
    val opened = openOverrideSurface(
        currentSurface = activeSurface,
        currentReturnTarget = lastOverrideSurface,
        currentTab = currentTab,
        tabTransitionProfile = tabTransitionProfile,
        activeSurface = overrideSurface,
        onTabSelected = onTabSelected,
        retention = retention,
        userActionInFlight = userActionInFlight,
        swipeBackRackReturning = swipeBackRackReturning,
        shellTransitionReason = shellTransitionReason,
        shellTransitionStartedAtMillis = shellTransitionStartedAtMillis,
        physicalNavigationSnapshot = physicalNavigationSnapshot,
        navigationTransaction = navigationTransaction,
        swipeBackTransition = swipeBackTransition,
        queuedShellInput = queuedShellInput,
        pendingPostTransitionCommands = pendingPostTransitionCommands,
        overrideStack = overrideStack,
        overrideStackByTab = overrideStackByTab,
        overrideTransitionId = overrideTransitionId,
        overrideRevision = overrideRevision,
        nextSurface = MobileAppShellSurface.PELVANIA_DIARY,
        stackContext = listOf(MobileAppShellSurface.MEMORY_ALBUM, MobileAppShellSurface.PELVANIA_DIARY),
        replaceTopIfCurrent = true,
        fallbackReturnSurface = MobileAppShellSurface.HOME,
        fallbackReturnTab = MobileAppTab.HOME,
    )
    if (!opened) {
        writePetDiaryId(petDiaryId, previousDiaryId)
        writePetDiaryEntryId(petDiaryEntryId, previousEntryId)
        writePetDiaryRevision(petDiaryRevision, previousRevision)
        writePetDiaryScrollTarget(petDiaryScrollTarget, previousScrollTarget)
    }
    return opened
}

/**
 * Opens the memory album entry described by memoryAlbumOpenKey. Depending on the resolved plan, it
 * goes to the pet diary, straight to an override surface, or through the relationship-guarded
 * module path. Returns nothing, so a caller cannot tell a queued, failed or successful open apart.
 */
private fun openMemoryAlbumEntry(
    isOwnerView: Boolean,
    isPartnerView: Boolean,
    partnerReady: Boolean,
    retention: RelationshipRetentionState,
    userActionInFlight: MutableState<Boolean>,
    swipeBackRackReturning: Boolean,
    shellTransitionReason: MutableState<MobileShellTransitionReason>,
    shellTransitionStartedAtMillis: MutableLongState,
    physicalNavigationSnapshot: MutableState<MobileShellPhysicalNavigationSnapshot>,
    navigationTransaction: MutableState<MobileShellNavigationTransaction>,
    swipeBackTransition: MutableState<SwipeBackSceneTransition>,
    queuedShellInput: MutableState<MobileShellQueuedInput>,
    useDatedEntry: Boolean,
    currentSurface: MobileAppShellSurface,
    petDiaryId: MutableState<String>,
    petDiaryEntryId: MutableState<String>,
    petDiaryRevision: MutableIntState,
    petDiaryScrollTarget: MutableState<String>,
    activeSurface: MobileAppShellSurface,
    lastOverrideSurface: MobileAppShellSurface,
    currentTab: MobileAppTab,
    tabTransitionProfile: ListenBondMotionProfile,
    overrideSurface: MutableState<MobileAppShellSurface?>,
    onTabSelected: State<(MobileAppTab) -> Unit>,
    pendingPostTransitionCommands: MutableState<List<() -> Unit>>,
    overrideStack: MutableState<List<MobileAppShellSurface>>,
    overrideStackByTab: MutableState<Map<MobileAppTab, List<MobileAppShellSurface>>>,
    overrideTransitionId: MutableLongState,
    overrideRevision: MutableIntState,
    coReadingRecordsId: MutableState<String>,
    chatFavoritesId: MutableState<String>,
    memoryAlbumIds: MutableState<List<String>>,
    privateMemoryEntityId: MutableState<String>,
    memoryAlbumCandidates: MutableState<List<String>>,
    contractRouteRequest: MutableState<PelvaniaContractRouteRequest?>,
    relationshipRingPrimaryId: MutableState<String>,
    relationshipRingSecondaryId: MutableState<String>,
    relationshipRingTertiaryId: MutableState<String>,
    pairChatCommands: PairChatRouteCommandPort,
    coReadingViewModel: Lazy<CoReadingViewModel>,
    contractRoutes: MutableState<List<PelvaniaContractRoute>>,
    relationshipId: String,
    relationshipKey: MobileRelationshipScopeKey,
    chatConversationMode: MutableState<ChatConversationMode>,
    pendingProfileRoutes: MutableState<List<ProfileSettingsRoute>>,
    moduleRouteIds: MutableState<List<String>>,
    contractRouteTransition: MutableState<MobileShellPelvaniaContractRouteTransition>,
    entry: String?,
    companionProbeViewModel: Lazy<CompanionProbeViewModel>,
    memoryAlbumOpenKey: MemoryAlbumEntranceKey,
) {
    if (shellNavigationIsBlocked(
            relationshipRetentionState = retention,
            userActionInFlight = userActionInFlight,
            swipeBackRackReturning = swipeBackRackReturning,
            shellTransitionReason = shellTransitionReason,
            shellTransitionStartedAtMillis = shellTransitionStartedAtMillis,
            physicalNavigationSnapshot = physicalNavigationSnapshot,
            navigationTransaction = navigationTransaction,
            swipeBackTransition = swipeBackTransition,
        )
    ) {
        // The result of queueing is discarded because this function returns Unit.
        queueShellInput(
            retention = retention,
            swipeBackRackReturning = swipeBackRackReturning,
            queuedShellInput = queuedShellInput,
            input = MobileShellQueuedInput.MemoryAlbumEntry(memoryAlbumOpenKey),
        )
        return
    }
    // The plan comes from the key alone. The owner/partner view flags only matter for choosing the
    // surface below.
    val plan = resolveMemoryAlbumOpenPlan(memoryAlbumOpenKey)
    if (plan.usePetDiaryOwner) {
        // This hands the whole open to openPetDiary, which repeats the blocked check and does its
        // own rollback. The entry id is the fixed literal only when useDatedEntry is set, and null
        // otherwise.
        openPetDiary(
            currentSurface = currentSurface,
            retention = retention,
            userActionInFlight = userActionInFlight,
            swipeBackRackReturning = swipeBackRackReturning,
            shellTransitionReason = shellTransitionReason,
            shellTransitionStartedAtMillis = shellTransitionStartedAtMillis,
            physicalNavigationSnapshot = physicalNavigationSnapshot,
            navigationTransaction = navigationTransaction,
            swipeBackTransition = swipeBackTransition,
            queuedShellInput = queuedShellInput,
            petDiaryId = petDiaryId,
            petDiaryEntryId = petDiaryEntryId,
            petDiaryRevision = petDiaryRevision,
            petDiaryScrollTarget = petDiaryScrollTarget,
            activeSurface = activeSurface,
            lastOverrideSurface = lastOverrideSurface,
            currentTab = currentTab,
            tabTransitionProfile = tabTransitionProfile,
            overrideSurface = overrideSurface,
            onTabSelected = onTabSelected,
            pendingPostTransitionCommands = pendingPostTransitionCommands,
            overrideStack = overrideStack,
            overrideStackByTab = overrideStackByTab,
            overrideTransitionId = overrideTransitionId,
            overrideRevision = overrideRevision,
            entryId = "2026-08-13".takeIf { useDatedEntry },
        )
        return
    }
    val targetSurface = resolveMemoryAlbumOpenSurface(memoryAlbumOpenKey, isOwnerView, isPartnerView)
    // Every target is captured before any write, including album ids and candidates, which are
    // only passed on to openModuleSurface. A failed open can then undo whatever either open path
    // changed.
    val previousRecordId = readCoReadingRecordsTarget(coReadingRecordsId)
    val previousFavoriteId = readChatFavoritesTarget(chatFavoritesId)
    val previousAlbumIds = readAlbumIds(memoryAlbumIds)
    val previousContactId = readPrivateMemoryTarget(privateMemoryEntityId)
    val previousAlbumCandidates = readAlbumCandidates(memoryAlbumCandidates)
    val previousContractRequest = readContractRouteRequest(contractRouteRequest)
    val previousRingPrimary = readRingPrimaryId(relationshipRingPrimaryId)
    val previousRingSecondary = readRingSecondaryId(relationshipRingSecondaryId)
    val previousRingTertiary = readRingTertiaryId(relationshipRingTertiaryId)
    // Only the chosen surface's target is touched. Three surfaces are cleared to open without a
    // preselected item. The contract surface gets a fresh request with HOME as the source.
    when (targetSurface) {
        MobileAppShellSurface.CO_READING_RECORDS -> writeCoReadingRecordsTarget(coReadingRecordsId, null)
        MobileAppShellSurface.CHAT_FAVORITES -> writeChatFavoritesTarget(chatFavoritesId, null)
        MobileAppShellSurface.PRIVATE_MEMORY -> writePrivateMemoryTarget(privateMemoryEntityId, null)
        MobileAppShellSurface.PELVANIA_CONTRACT -> writeContractRouteRequest(
            contractRouteRequest,
            PelvaniaContractRouteRequest(
                source = PelvaniaContractEntrySource.HOME,
            ),
        )
        else -> Unit
    }
    // Both open paths place the target above MEMORY_ALBUM, so going back from it returns to the
    // album.
    val requiredRelationshipStack = listOf(MobileAppShellSurface.MEMORY_ALBUM, targetSurface)
    // The preload is only built as a closure here. It runs only if the open succeeds, and not when
    // the partner is not ready.
    val afterOpen: (() -> Unit)? = when {
        plan.preloadPairStateWhenBound && partnerReady -> {
            {
                // Pair state is read when the command runs, not when it is built. The last thread
                // is restored only if no thread is selected, so an existing selection is kept.
                val pairState = pairChatCommands.state.value
                if (pairState.threadId.isBlank()) pairChatCommands.restoreLastThread()
                coReadingViewModel(coReadingViewModel).loadSnapshot()
            }
        }
        else -> null
    }
    // When the plan bypasses the relationship guard, the override surface opens directly.
    // Otherwise openModuleSurface gets partnerReady and the relationship scope, so it can decide.
    val opened = if (plan.bypassRelationshipGuard) {
        openOverrideSurface(
            currentSurface = activeSurface,
            currentReturnTarget = lastOverrideSurface,
            currentTab = currentTab,
            tabTransitionProfile = tabTransitionProfile,
            activeSurface = overrideSurface,
            onTabSelected = onTabSelected,
            retention = retention,
            userActionInFlight = userActionInFlight,
            swipeBackRackReturning = swipeBackRackReturning,
            shellTransitionReason = shellTransitionReason,
            shellTransitionStartedAtMillis = shellTransitionStartedAtMillis,
            physicalNavigationSnapshot = physicalNavigationSnapshot,
            navigationTransaction = navigationTransaction,
            swipeBackTransition = swipeBackTransition,
            queuedShellInput = queuedShellInput,
            pendingPostTransitionCommands = pendingPostTransitionCommands,
            overrideStack = overrideStack,
            overrideStackByTab = overrideStackByTab,
            overrideTransitionId = overrideTransitionId,
            overrideRevision = overrideRevision,
            nextSurface = targetSurface,
            stackContext = requiredRelationshipStack,
        )
    } else {
        // The ring ids are cleared only on the guarded path. The rollback below restores them on
        // both paths, which is harmless when they were never written.
        if (targetSurface == MobileAppShellSurface.RELATIONSHIP_RING) {
            writeRingPrimaryId(relationshipRingPrimaryId, null)
            writeRingSecondaryId(relationshipRingSecondaryId, null)
            writeRingTertiaryId(relationshipRingTertiaryId, null)
        }
        // The entry string is passed on only as the chat favorites thread id.
        openModuleSurface(
            currentSurface = currentSurface,
            partnerReady = partnerReady,
            retention = retention,
            userActionInFlight = userActionInFlight,
            swipeBackRackReturning = swipeBackRackReturning,
            shellTransitionReason = shellTransitionReason,
            shellTransitionStartedAtMillis = shellTransitionStartedAtMillis,
            physicalNavigationSnapshot = physicalNavigationSnapshot,
            navigationTransaction = navigationTransaction,
            swipeBackTransition = swipeBackTransition,
            queuedShellInput = queuedShellInput,
            contractRouteRequest = contractRouteRequest,
            contractRoutes = contractRoutes,
            relationshipId = relationshipId,
            relationshipKey = relationshipKey,
            activeTab = currentTab,
            overrideStack = overrideStack,
            overrideStackByTab = overrideStackByTab,
            chatConversationMode = chatConversationMode,
            pendingProfileRoutes = pendingProfileRoutes,
            moduleRouteIds = moduleRouteIds,
            memoryAlbumIds = memoryAlbumIds,
            memoryAlbumCandidates = memoryAlbumCandidates,
            activeSurface = activeSurface,
            lastOverrideSurface = lastOverrideSurface,
            tabTransitionProfile = tabTransitionProfile,
            overrideSurface = overrideSurface,
            onTabSelected = onTabSelected,
            pendingPostTransitionCommands = pendingPostTransitionCommands,
            overrideTransitionId = overrideTransitionId,
            overrideRevision = overrideRevision,
            contractRouteTransition = contractRouteTransition,
            pairChatCommands = pairChatCommands,
            chatFavoritesThreadId = entry,
            companionProbeViewModel = companionProbeViewModel,
            coReadingRecordId = coReadingRecordsId,
            chatFavoritesId = chatFavoritesId,
            privateMemoryEntityId = privateMemoryEntityId,
            coReadingViewModel = coReadingViewModel,
            nextSurface = targetSurface,
            stackContext = requiredRelationshipStack,
        )
    }
    // The rollback returns before the preload, so a failed open never triggers pair-state or
    // co-reading loading.
    if (!opened) {
        writeCoReadingRecordsTarget(coReadingRecordsId, previousRecordId)
        writeChatFavoritesTarget(chatFavoritesId, previousFavoriteId)
        writeAlbumIds(memoryAlbumIds, previousAlbumIds)
        writePrivateMemoryTarget(privateMemoryEntityId, previousContactId)
        writeAlbumCandidates(memoryAlbumCandidates, previousAlbumCandidates)
        writeContractRouteRequest(contractRouteRequest, previousContractRequest)
        writeRingPrimaryId(relationshipRingPrimaryId, previousRingPrimary)
        writeRingSecondaryId(relationshipRingSecondaryId, previousRingSecondary)
        writeRingTertiaryId(relationshipRingTertiaryId, previousRingTertiary)
        return
    }
    // The preload is deferred through runAfterSceneTransition, which is given the swipe-back
    // transition and the pending post-transition command list.
    afterOpen?.let { command -> runAfterSceneTransition(swipeBackTransition, pendingPostTransitionCommands, command) }
}
