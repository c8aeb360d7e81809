package com.pelvania.mobile.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.pelvania.mobile.chat.ChatConversationMode
import com.pelvania.mobile.chat.CoReadingViewModel
import com.pelvania.mobile.chat.PairChatRouteCommandPort
import com.pelvania.mobile.companionprobe.CompanionProbeRouteRequest
import com.pelvania.mobile.companionprobe.CompanionProbeViewModel
import com.pelvania.mobile.plan.PelvaniaContractEntrySource
import com.pelvania.mobile.plan.PelvaniaContractRoute
import com.pelvania.mobile.plan.PelvaniaContractRouteRequest
import com.pelvania.mobile.plan.pelvaniaContractPushRoute
import com.pelvania.mobile.profile.ProfileSettingsRoute
import com.pelvania.mobile.swipeback.SwipeBackSceneTransition

// Navigation helpers of the shell: opening the pelvania contract, the companion probe,
// module surfaces and the countdown detail. They rely on these members of the same class:
//   fun companionProbeViewModel(delegate: Lazy<CompanionProbeViewModel>): CompanionProbeViewModel
//   fun coReadingViewModel(delegate: Lazy<CoReadingViewModel>): CoReadingViewModel
//   fun readContractRouteRequest(state: MutableState<PelvaniaContractRouteRequest>): PelvaniaContractRouteRequest
//   fun readContractRoutes(state: MutableState<List<PelvaniaContractRoute>>): List<PelvaniaContractRoute>
//   fun readCoReadingRecordsSelection(state: MutableState<String?>): String?
//   fun readChatFavoritesSelection(state: MutableState<String?>): String?
//   fun readPrivateMemorySelection(state: MutableState<String?>): String?
//   fun readCountdownDetailId(state: MutableState<Long?>): Long?
//   fun writeContractRouteRequest(state: MutableState<PelvaniaContractRouteRequest>, request: PelvaniaContractRouteRequest)
//   fun writeContractRoutes(state: MutableState<List<PelvaniaContractRoute>>, routes: List<PelvaniaContractRoute>)
//   fun writeCoReadingRecordsFilter(state: MutableState<List<String?>>, list: List<String?>)
//   fun writeChatFavoritesFilter(state: MutableState<List<String?>>, list: List<String?>)
//   fun writePrivateMemoryFilter(state: MutableState<List<String?>>, list: List<String?>)
//   fun writeCountdownDetailId(state: MutableState<Long?>, id: Long?)
//   fun queueShellInput(state: RelationshipRetentionState, shellLocked: Boolean, queued: MutableState<MobileShellQueuedInput?>, input: MobileShellQueuedInput): Boolean
//   fun runAfterSceneTransition(transition: MutableState<SwipeBackSceneTransition?>, actions: MutableState<List<() -> Unit>>, action: () -> Unit)
//   fun runWhenSceneSettled(transition: MutableState<SwipeBackSceneTransition?>, actions: MutableState<List<() -> Unit>>, action: () -> Unit)
//   fun shellNavigationIsBlocked(...)
//   fun capturePhysicalNavigationSnapshot(...)
//   fun openOverrideSurface(...)
//   fun startPelvaniaContractRouteNavigation(...)
private fun openPelvaniaContract(
    currentSurface: MobileAppShellSurface,
    relationshipSpaceReady: Boolean,
    retentionState: RelationshipRetentionState,
    navigationBlocked: MutableState<Boolean>,
    shellLocked: Boolean,
    transitionReason: MutableState<MobileShellTransitionReason?>,
    transitionSeq: MutableLongState,
    physicalNavSnapshot: MutableState<MobileShellPhysicalNavigationSnapshot?>,
    navigationTransaction: MutableState<MobileShellNavigationTransaction?>,
    sceneTransition: MutableState<SwipeBackSceneTransition?>,
    queuedShellInput: MutableState<MobileShellQueuedInput?>,
    contractRouteRequest: MutableState<PelvaniaContractRouteRequest>,
    contractRoutes: MutableState<List<PelvaniaContractRoute>>,
    scopeTag: String,
    scopeKey: MobileRelationshipScopeKey,
    currentTab: MobileAppTab,
    surfaceStack: MutableState<List<MobileAppShellSurface>>,
    surfaceStacksByTab: MutableState<Map<MobileAppTab, List<MobileAppShellSurface>>>,
    chatMode: MutableState<ChatConversationMode>,
    profileRoutes: MutableState<List<ProfileSettingsRoute>>,
    coReadingRecordsFilter: MutableState<List<String?>>,
    chatFavoritesFilter: MutableState<List<String?>>,
    privateMemoryFilter: MutableState<List<String?>>,
    stackSurface: MobileAppShellSurface,
    stackParent: MobileAppShellSurface,
    motionProfile: ListenBondMotionProfile,
    activeSurface: MutableState<MobileAppShellSurface>,
    tabSelector: State<(MobileAppTab) -> Unit>,
    sceneSettledActions: MutableState<List<() -> Unit>>,
    navigationSeq: MutableLongState,
    navigationDepth: MutableIntState,
    contractRouteTransition: MutableState<MobileShellPelvaniaContractRouteTransition?>,
    pairChatCommandPort: PairChatRouteCommandPort,
    request: PelvaniaContractRouteRequest = PelvaniaContractRouteRequest(PelvaniaContractEntrySource.HOME),
    surfaces: List<MobileAppShellSurface>? = null
): Boolean {
    // While navigation is blocked, the open is queued and the result of queueShellInput is
    // returned. Nothing below runs in that case, so no contract state changes.
    if (shellNavigationIsBlocked(
            retentionState = retentionState,
            navigationBlocked = navigationBlocked,
            shellLocked = shellLocked,
            transitionReason = transitionReason,
            transitionSeq = transitionSeq,
            physicalNavSnapshot = physicalNavSnapshot,
            navigationTransaction = navigationTransaction,
            sceneTransition = sceneTransition
        )
    ) {
        return queueShellInput(
            retentionState,
            shellLocked,
            queuedShellInput,
            MobileShellQueuedInput.PelvaniaContract(request, surfaces)
        )
    }
    // Both values are read before anything is written, so a failed open below can put the request
    // and the route stack back exactly as they were.
    val previousContractRequest = readContractRouteRequest(contractRouteRequest)
    val previousContractRoutes = readContractRoutes(contractRoutes)
    // The action is trimmed and lowercased, so " Contract_View_Card_Pack " still selects PACK. A
    // null action or any other text falls back to HOME.
    val target = when (request.contractAction?.trim()?.lowercase()) {
        "contract_view_card_pack" -> PelvaniaContractRoute.PACK
        else -> PelvaniaContractRoute.HOME
    }
    // The snapshot and the route reset apply only when arriving from another surface. If the
    // contract surface is already showing, its route stack is navigated in place instead.
    val openingFromOutside = currentSurface != MobileAppShellSurface.PELVANIA_CONTRACT
    if (openingFromOutside) {
        // The snapshot is taken before writeContractRoutes below, so it records the routes as they
        // stood before this open.
        capturePhysicalNavigationSnapshot(
            scopeTag = scopeTag,
            scopeKey = scopeKey,
            currentTab = currentTab,
            physicalNavSnapshot = physicalNavSnapshot,
            surfaceStack = surfaceStack,
            surfaceStacksByTab = surfaceStacksByTab,
            chatMode = chatMode,
            profileRoutes = profileRoutes,
            contractRoutes = contractRoutes,
            coReadingRecordsFilter = coReadingRecordsFilter,
            chatFavoritesFilter = chatFavoritesFilter,
            privateMemoryFilter = privateMemoryFilter
        )
        // A fresh route stack always has HOME at its base. PACK is pushed on top of HOME, and a
        // HOME target gives just [HOME].
        writeContractRoutes(
            contractRoutes,
            if (target != PelvaniaContractRoute.HOME) {
                pelvaniaContractPushRoute(listOf(PelvaniaContractRoute.HOME), target)
            } else {
                listOf(target)
            }
        )
    }
    // The request is written before opening so the contract surface can read it, whether or not
    // the surface is newly opened.
    writeContractRouteRequest(contractRouteRequest, request)
    val opened = if (openingFromOutside) {
        openOverrideSurface(
            stackSurface,
            stackParent,
            currentTab,
            motionProfile,
            activeSurface,
            tabSelector,
            retentionState,
            navigationBlocked,
            shellLocked,
            transitionReason,
            transitionSeq,
            physicalNavSnapshot,
            navigationTransaction,
            sceneTransition,
            queuedShellInput,
            sceneSettledActions,
            surfaceStack,
            surfaceStacksByTab,
            navigationSeq,
            navigationDepth,
            MobileAppShellSurface.PELVANIA_CONTRACT,
            surfaces = surfaces
        )
    } else {
        // If the top route already matches the target, nothing needs to move and the call counts
        // as opened. An empty route stack has no top route, so it always navigates.
        val currentRoute = readContractRoutes(contractRoutes).lastOrNull()
        if (target == currentRoute) {
            true
        } else {
            // The whole replacement stack is passed in, rooted at HOME, rather than a single push
            // onto the current stack.
            startPelvaniaContractRouteNavigation(
                motionProfile,
                activeSurface,
                contractRoutes,
                retentionState,
                navigationBlocked,
                shellLocked,
                transitionReason,
                transitionSeq,
                physicalNavSnapshot,
                navigationTransaction,
                sceneTransition,
                queuedShellInput,
                navigationSeq,
                scopeTag,
                scopeKey,
                currentTab,
                surfaceStack,
                surfaceStacksByTab,
                chatMode,
                profileRoutes,
                coReadingRecordsFilter,
                chatFavoritesFilter,
                privateMemoryFilter,
                contractRouteTransition,
                navigationDepth,
                if (target == PelvaniaContractRoute.HOME) {
                    listOf(PelvaniaContractRoute.HOME)
                } else {
                    pelvaniaContractPushRoute(listOf(PelvaniaContractRoute.HOME), target)
                }
            )
        }
    }
    // finalOpened is true from here on, and it is returned unchanged at the end.
    val finalOpened = opened
    // If the open fails, both the request and the routes written above are rolled back, and the
    // caller sees false.
    if (!finalOpened) {
        writeContractRouteRequest(contractRouteRequest, previousContractRequest)
        writeContractRoutes(contractRoutes, previousContractRoutes)
        return false
    }
    // This is skipped unless the relationship space is ready. It is deferred until the scene
    // settles, and a thread is restored only if none is set at that point.
    if (relationshipSpaceReady) {
        runWhenSceneSettled(sceneTransition, sceneSettledActions) {
            if (pairChatCommandPort.state.value.threadId.isBlank()) {
                pairChatCommandPort.restoreLastThread()
            }
        }
    }
    return finalOpened
}

private fun openCompanionProbe(
    companionProbeId: String?,
    currentSurface: MobileAppShellSurface,
    retentionState: RelationshipRetentionState,
    navigationBlocked: MutableState<Boolean>,
    shellLocked: Boolean,
    transitionReason: MutableState<MobileShellTransitionReason?>,
    transitionSeq: MutableLongState,
    physicalNavSnapshot: MutableState<MobileShellPhysicalNavigationSnapshot?>,
    navigationTransaction: MutableState<MobileShellNavigationTransaction?>,
    sceneTransition: MutableState<SwipeBackSceneTransition?>,
    queuedShellInput: MutableState<MobileShellQueuedInput?>,
    stackSurface: MobileAppShellSurface,
    stackParent: MobileAppShellSurface,
    currentTab: MobileAppTab,
    motionProfile: ListenBondMotionProfile,
    activeSurface: MutableState<MobileAppShellSurface>,
    tabSelector: State<(MobileAppTab) -> Unit>,
    sceneSettledActions: MutableState<List<() -> Unit>>,
    surfaceStack: MutableState<List<MobileAppShellSurface>>,
    surfaceStacksByTab: MutableState<Map<MobileAppTab, List<MobileAppShellSurface>>>,
    navigationSeq: MutableLongState,
    navigationDepth: MutableIntState,
    companionProbeViewModelDelegate: Lazy<CompanionProbeViewModel>,
    companionProbeMessage: String? = null,
    companionProbeTriggerTransition: Boolean = false,
    companionProbeAllowDegradedCooldown: Boolean = false
): Boolean {
    // A null id fails at once and is never queued, even when navigation is blocked.
    if (companionProbeId == null) return false
    if (shellNavigationIsBlocked(
            retentionState = retentionState,
            navigationBlocked = navigationBlocked,
            shellLocked = shellLocked,
            transitionReason = transitionReason,
            transitionSeq = transitionSeq,
            physicalNavSnapshot = physicalNavSnapshot,
            navigationTransaction = navigationTransaction,
            sceneTransition = sceneTransition
        )
    ) {
        // The message is queued as given. Trimming happens only on the direct path below.
        return queueShellInput(
            retentionState,
            shellLocked,
            queuedShellInput,
            MobileShellQueuedInput.CompanionProbe(
                companionProbeMessage,
                companionProbeTriggerTransition,
                companionProbeAllowDegradedCooldown
            )
        )
    }
    // The message is trimmed, and a blank one becomes null: "  " gives null, while " hi " gives
    // "hi".
    val request = CompanionProbeRouteRequest(
        companionProbeId,
        companionProbeMessage?.trim()?.ifEmpty { null },
        companionProbeTriggerTransition,
        companionProbeAllowDegradedCooldown
    )
    // If the probe surface is already showing, no surface is opened and only the new request is
    // staged.
    if (currentSurface != MobileAppShellSurface.COMPANION_PROBE) {
        val opened = openOverrideSurface(
            stackSurface,
            stackParent,
            currentTab,
            motionProfile,
            activeSurface,
            tabSelector,
            retentionState,
            navigationBlocked,
            shellLocked,
            transitionReason,
            transitionSeq,
            physicalNavSnapshot,
            navigationTransaction,
            sceneTransition,
            queuedShellInput,
            sceneSettledActions,
            surfaceStack,
            surfaceStacksByTab,
            navigationSeq,
            navigationDepth,
            MobileAppShellSurface.COMPANION_PROBE
        )
        if (!opened) {
            return false
        }
    }
    // The request is staged only after the surface is showing, so a failed open leaves the view
    // model untouched.
    companionProbeViewModel(companionProbeViewModelDelegate).stageRouteRequest(request)
    return true
}

private fun openModuleSurface(
    currentSurface: MobileAppShellSurface,
    relationshipSpaceReady: Boolean,
    retentionState: RelationshipRetentionState,
    navigationBlocked: MutableState<Boolean>,
    shellLocked: Boolean,
    transitionReason: MutableState<MobileShellTransitionReason?>,
    transitionSeq: MutableLongState,
    physicalNavSnapshot: MutableState<MobileShellPhysicalNavigationSnapshot?>,
    navigationTransaction: MutableState<MobileShellNavigationTransaction?>,
    sceneTransition: MutableState<SwipeBackSceneTransition?>,
    queuedShellInput: MutableState<MobileShellQueuedInput?>,
    contractRouteRequest: MutableState<PelvaniaContractRouteRequest>,
    contractRoutes: MutableState<List<PelvaniaContractRoute>>,
    scopeTag: String,
    scopeKey: MobileRelationshipScopeKey,
    currentTab: MobileAppTab,
    surfaceStack: MutableState<List<MobileAppShellSurface>>,
    surfaceStacksByTab: MutableState<Map<MobileAppTab, List<MobileAppShellSurface>>>,
    chatMode: MutableState<ChatConversationMode>,
    profileRoutes: MutableState<List<ProfileSettingsRoute>>,
    coReadingRecordsFilter: MutableState<List<String?>>,
    chatFavoritesFilter: MutableState<List<String?>>,
    privateMemoryFilter: MutableState<List<String?>>,
    stackSurface: MobileAppShellSurface,
    stackParent: MobileAppShellSurface,
    motionProfile: ListenBondMotionProfile,
    activeSurface: MutableState<MobileAppShellSurface>,
    tabSelector: State<(MobileAppTab) -> Unit>,
    sceneSettledActions: MutableState<List<() -> Unit>>,
    navigationSeq: MutableLongState,
    navigationDepth: MutableIntState,
    contractRouteTransition: MutableState<MobileShellPelvaniaContractRouteTransition?>,
    pairChatCommandPort: PairChatRouteCommandPort,
    companionProbeId: String?,
    companionProbeViewModelDelegate: Lazy<CompanionProbeViewModel>,
    coReadingRecordsSelection: MutableState<String?>,
    chatFavoritesSelection: MutableState<String?>,
    privateMemorySelection: MutableState<String?>,
    coReadingViewModelDelegate: Lazy<CoReadingViewModel>,
    targetSurface: MobileAppShellSurface,
    surfaces: List<MobileAppShellSurface>? = null,
    preserveQueuedInput: Boolean = false
): Boolean {
    // Contract opens are handed off before this function's own block check. A blocked contract
    // open is therefore queued as a PelvaniaContract input carrying the default HOME request, not
    // as a ModuleSurface input, and preserveQueuedInput is not passed on.
    if (targetSurface == MobileAppShellSurface.PELVANIA_CONTRACT) {
        return openPelvaniaContract(
            currentSurface,
            relationshipSpaceReady,
            retentionState,
            navigationBlocked,
            shellLocked,
            transitionReason,
            transitionSeq,
            physicalNavSnapshot,
            navigationTransaction,
            sceneTransition,
            queuedShellInput,
            contractRouteRequest,
            contractRoutes,
            scopeTag,
            scopeKey,
            currentTab,
            surfaceStack,
            surfaceStacksByTab,
            chatMode,
            profileRoutes,
            coReadingRecordsFilter,
            chatFavoritesFilter,
            privateMemoryFilter,
            stackSurface,
            stackParent,
            motionProfile,
            activeSurface,
            tabSelector,
            sceneSettledActions,
            navigationSeq,
            navigationDepth,
            contractRouteTransition,
            pairChatCommandPort,
            surfaces = surfaces
        )
    }
    // Only the id is passed on, so the message and both flags take their defaults (null, false,
    // false).
    if (targetSurface == MobileAppShellSurface.COMPANION_PROBE) {
        return openCompanionProbe(
            companionProbeId,
            currentSurface,
            retentionState,
            navigationBlocked,
            shellLocked,
            transitionReason,
            transitionSeq,
            physicalNavSnapshot,
            navigationTransaction,
            sceneTransition,
            queuedShellInput,
            stackSurface,
            stackParent,
            currentTab,
            motionProfile,
            activeSurface,
            tabSelector,
            sceneSettledActions,
            surfaceStack,
            surfaceStacksByTab,
            navigationSeq,
            navigationDepth,
            companionProbeViewModelDelegate
        )
    }
    // Only non-contract, non-probe surfaces reach this check. They are queued with their surfaces
    // and the preserveQueuedInput flag.
    if (shellNavigationIsBlocked(
            retentionState = retentionState,
            navigationBlocked = navigationBlocked,
            shellLocked = shellLocked,
            transitionReason = transitionReason,
            transitionSeq = transitionSeq,
            physicalNavSnapshot = physicalNavSnapshot,
            navigationTransaction = navigationTransaction,
            sceneTransition = sceneTransition
        )
    ) {
        return queueShellInput(
            retentionState,
            shellLocked,
            queuedShellInput,
            MobileShellQueuedInput.ModuleSurface(targetSurface, surfaces, preserveQueuedInput)
        )
    }
    // The follow-up action is chosen before opening but runs only if the open succeeds.
    var afterOpen: (() -> Unit)? = null
    // The filter is reset to [null] only when nothing is selected. With a selection, the existing
    // filter is left as it is.
    if (targetSurface == MobileAppShellSurface.CO_READING_RECORDS &&
        readCoReadingRecordsSelection(coReadingRecordsSelection) == null
    ) {
        writeCoReadingRecordsFilter(coReadingRecordsFilter, listOf(null))
    } else if (targetSurface == MobileAppShellSurface.CHAT_FAVORITES) {
        val selection = readChatFavoritesSelection(chatFavoritesSelection)
        // The filter always starts with a null entry, and a selection is appended after it: "abc"
        // gives [null, "abc"].
        writeChatFavoritesFilter(chatFavoritesFilter, if (selection == null) listOf(null) else listOf(null, selection))
    } else if (targetSurface == MobileAppShellSurface.PRIVATE_MEMORY) {
        val selection = readPrivateMemorySelection(privateMemorySelection)
        writePrivateMemoryFilter(privateMemoryFilter, if (selection == null) listOf(null) else listOf(null, selection))
    } else if (targetSurface == MobileAppShellSurface.PAIR_WORLD) {
        // The ready flag is the value passed to this call, read when the action runs. If the space
        // was not ready, nothing is restored or loaded.
        afterOpen = {
            if (relationshipSpaceReady) {
                if (pairChatCommandPort.state.value.threadId.isBlank()) {
                    pairChatCommandPort.restoreLastThread()
                }
                coReadingViewModel(coReadingViewModelDelegate).loadSnapshot()
            }
        }
    } else if (targetSurface == MobileAppShellSurface.COMFORT_VOUCHERS) {
        // Unlike PAIR_WORLD, this runs without checking relationshipSpaceReady. The thread is
        // restored only if its id is blank, and the snapshot always loads.
        afterOpen = {
            if (pairChatCommandPort.state.value.threadId.isBlank()) {
                pairChatCommandPort.restoreLastThread()
            }
            coReadingViewModel(coReadingViewModelDelegate).loadSnapshot()
        }
    }
    val opened = openOverrideSurface(
        stackSurface,
        stackParent,
        currentTab,
        motionProfile,
        activeSurface,
        tabSelector,
        retentionState,
        navigationBlocked,
        shellLocked,
        transitionReason,
        transitionSeq,
        physicalNavSnapshot,
        navigationTransaction,
        sceneTransition,
        queuedShellInput,
        sceneSettledActions,
        surfaceStack,
        surfaceStacksByTab,
        navigationSeq,
        navigationDepth,
        targetSurface,
        surfaces = surfaces,
        preserveQueuedInput = preserveQueuedInput
    )
    if (!opened) {
        return false
    }
    // The action is handed to runAfterSceneTransition rather than invoked directly, so it waits on
    // the scene transition.
    afterOpen?.let { action -> runAfterSceneTransition(sceneTransition, sceneSettledActions, action) }
    return true
}

private fun openCountdownDetail(
    retentionState: RelationshipRetentionState,
    navigationBlocked: MutableState<Boolean>,
    shellLocked: Boolean,
    transitionReason: MutableState<MobileShellTransitionReason?>,
    transitionSeq: MutableLongState,
    physicalNavSnapshot: MutableState<MobileShellPhysicalNavigationSnapshot?>,
    navigationTransaction: MutableState<MobileShellNavigationTransaction?>,
    sceneTransition: MutableState<SwipeBackSceneTransition?>,
    queuedShellInput: MutableState<MobileShellQueuedInput?>,
    countdownDetailId: MutableState<Long?>,
    stackSurface: MobileAppShellSurface,
    stackParent: MobileAppShellSurface,
    currentTab: MobileAppTab,
    motionProfile: ListenBondMotionProfile,
    activeSurface: MutableState<MobileAppShellSurface>,
    tabSelector: State<(MobileAppTab) -> Unit>,
    sceneSettledActions: MutableState<List<() -> Unit>>,
    surfaceStack: MutableState<List<MobileAppShellSurface>>,
    surfaceStacksByTab: MutableState<Map<MobileAppTab, List<MobileAppShellSurface>>>,
    navigationSeq: MutableLongState,
    navigationDepth: MutableIntState,
    eventId: Long,
    surfaces: List<MobileAppShellSurface>
): Boolean {
    // Ids of zero or below are rejected before the block check, so they are never queued.
    if (eventId <= 0L) return false
    if (shellNavigationIsBlocked(
            retentionState = retentionState,
            navigationBlocked = navigationBlocked,
            shellLocked = shellLocked,
            transitionReason = transitionReason,
            transitionSeq = transitionSeq,
            physicalNavSnapshot = physicalNavSnapshot,
            navigationTransaction = navigationTransaction,
            sceneTransition = sceneTransition
        )
    ) {
        // The queued input keeps both the id and the surfaces, so it can be replayed later.
        return queueShellInput(
            retentionState,
            shellLocked,
            queuedShellInput,
            MobileShellQueuedInput.CountdownDetail(eventId, surfaces)
        )
    }
    val previousEventId = readCountdownDetailId(countdownDetailId)
    // The id is written before opening so the detail surface can read it.
    writeCountdownDetailId(countdownDetailId, eventId)
    val opened = openOverrideSurface(
        stackSurface,
        stackParent,
        currentTab,
        motionProfile,
        activeSurface,
        tabSelector,
        retentionState,
        navigationBlocked,
        shellLocked,
        transitionReason,
        transitionSeq,
        physicalNavSnapshot,
        navigationTransaction,
        sceneTransition,
        queuedShellInput,
        sceneSettledActions,
        surfaceStack,
        surfaceStacksByTab,
        navigationSeq,
        navigationDepth,
        MobileAppShellSurface.COUNTDOWN_DETAIL,
        surfaces = surfaces
    )
    // On failure the previous id is restored, which may be null if no detail was open.
    if (!opened) writeCountdownDetailId(countdownDetailId, previousEventId)
    return opened
}
