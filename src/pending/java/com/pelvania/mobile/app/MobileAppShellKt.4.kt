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
import com.pelvania.mobile.plan.PelvaniaContractEntrySource
import com.pelvania.mobile.plan.PelvaniaContractRoute
import com.pelvania.mobile.plan.PelvaniaContractRouteRequest
import com.pelvania.mobile.profile.ProfileSettingsRoute
import com.pelvania.mobile.profile.profileSettingsInitialRouteHistory
import com.pelvania.mobile.records.LifeScreenRouteSurface
import com.pelvania.mobile.swipeback.SwipeBackSceneTransition
import java.util.Locale

// Routes a requested navigation target to the matching module surface, tab or override and reports
// whether it was opened. While shell navigation is blocked the target is queued instead.
private fun openNavigationTarget(
    hasBoundRelationship: Boolean,
    hasJournal: Boolean,
    retentionState: RelationshipRetentionState,
    navigationBlockedState: androidx.compose.runtime.MutableState<Boolean>,
    isShellReady: Boolean,
    transitionReasonState: MutableState<MobileShellTransitionReason?>,
    transitionTimeState: androidx.compose.runtime.MutableLongState,
    physicalNavigationState: androidx.compose.runtime.MutableState<MobileShellPhysicalNavigationSnapshot?>,
    navigationTransactionState: androidx.compose.runtime.MutableState<MobileShellNavigationTransaction?>,
    sceneTransitionState: MutableState<SwipeBackSceneTransition?>,
    queuedInputState: androidx.compose.runtime.MutableState<MobileShellQueuedInput?>,
    moduleSurface: MobileAppShellSurface,
    allowModuleSurface: Boolean,
    contractRouteRequestState: MutableState<PelvaniaContractRouteRequest>,
    contractRoutesState: MutableState<List<PelvaniaContractRoute>>,
    contractKey: String,
    relationshipScopeKey: MobileRelationshipScopeKey,
    currentTab: MobileAppTab,
    surfaceStackState: MutableState<List<MobileAppShellSurface>>,
    tabSurfaceStacksState: MutableState<Map<MobileAppTab, List<MobileAppShellSurface>>>,
    chatConversationModeState: MutableState<ChatConversationMode>,
    profileSettingsRoutesState: MutableState<List<ProfileSettingsRoute>>,
    coReadingRecordHistoryState: MutableState<List<String>>,
    chatFavoriteHistoryState: MutableState<List<String>>,
    privateMemoryHistoryState: MutableState<List<String>>,
    primarySurface: MobileAppShellSurface,
    secondarySurface: MobileAppShellSurface,
    motionProfile: ListenBondMotionProfile,
    activeSurfaceState: MutableState<MobileAppShellSurface>,
    selectTabActionState: State<(MobileAppTab) -> Unit>,
    pendingActionsState: MutableState<List<() -> Unit>>,
    transitionStartTimeState: MutableLongState,
    transitionCountState: MutableIntState,
    transitionState: MutableState<MobileShellPelvaniaContractRouteTransition?>,
    pairChatCommandPort: PairChatRouteCommandPort,
    pendingPairChatMessageId: String?,
    companionProbeViewModel: Lazy<CompanionProbeViewModel>,
    coReadingRecordIdState: MutableState<String>,
    chatFavoriteItemIdState: MutableState<String>,
    privateMemoryItemIdState: MutableState<String>,
    coReadingViewModel: Lazy<CoReadingViewModel>,
    sceneSettledActionState: State<() -> Unit>,
    profileRouteTransitionState: MutableState<MobileShellProfileRouteTransition>,
    isLifeEnabled: Boolean,
    sharedMomentsChromeTabState: MutableState<SharedMomentsChromeTab>,
    previousSharedMomentsChromeTabState: MutableState<SharedMomentsChromeTab>,
    sharedMomentsIndexState: MutableIntState,
    isSharedMomentsVisibleState: MutableState<Boolean>,
    lifeScreenRouteSurfaceState: MutableState<LifeScreenRouteSurface>,
    relationshipHandbookPageState: MutableState<RelationshipHandbookPageKey?>,
    diaryTitleState: MutableState<String>,
    diaryTextState: MutableState<String>,
    diaryCountState: MutableIntState,
    diaryMoodState: MutableState<String>,
    relationshipRingTargetDateState: MutableState<String?>,
    relationshipRingLevelState: MutableState<String?>,
    relationshipRingSegmentIdState: MutableState<String?>,
    target: MobileAppNavigationTarget,
): Boolean {
    // Every redirect and target below is reached only after this check passes. A blocked shell
    // opens nothing, so none of the per-target state further down is touched while navigation is
    // blocked.
    if (shellNavigationIsBlocked(
            retentionState = retentionState,
            navigationBlockedState = navigationBlockedState,
            isShellReady = isShellReady,
            transitionReasonState = transitionReasonState,
            transitionTimeState = transitionTimeState,
            physicalNavigationState = physicalNavigationState,
            navigationTransactionState = navigationTransactionState,
            sceneTransitionState = sceneTransitionState,
        )
    ) {
        // The raw target is queued, before the journal, historical-ring and binding redirects
        // below are resolved. Those redirects are therefore decided against whatever state exists
        // when the queued input is handled, not the state at the time of queuing.
        queueShellInput(
            retentionState = retentionState,
            isShellReady = isShellReady,
            queuedInputState = queuedInputState,
            input = MobileShellQueuedInput.NavigationTarget(target),
        )
        // False means nothing opened now, even though the input was queued.
        return false
    }
    // This fallback is checked before the bound-relationship guard. A target that resolves to a
    // journal fallback is opened there and never reaches the binding redirect. Whatever is
    // returned is the result of opening the fallback surface, not the requested target.
    resolveUnboundJournalFallback(
        target = target,
        hasBoundRelationship = hasBoundRelationship,
        hasJournal = hasJournal,
    )?.let { fallbackSurface ->
        return openModuleSurface(
            moduleSurface = moduleSurface,
            allowModuleSurface = allowModuleSurface,
            retentionState = retentionState,
            navigationBlockedState = navigationBlockedState,
            isShellReady = isShellReady,
            transitionReasonState = transitionReasonState,
            transitionTimeState = transitionTimeState,
            physicalNavigationState = physicalNavigationState,
            navigationTransactionState = navigationTransactionState,
            sceneTransitionState = sceneTransitionState,
            queuedInputState = queuedInputState,
            contractRouteRequestState = contractRouteRequestState,
            contractRoutesState = contractRoutesState,
            contractKey = contractKey,
            relationshipScopeKey = relationshipScopeKey,
            currentTab = currentTab,
            surfaceStackState = surfaceStackState,
            tabSurfaceStacksState = tabSurfaceStacksState,
            chatConversationModeState = chatConversationModeState,
            profileSettingsRoutesState = profileSettingsRoutesState,
            coReadingRecordHistoryState = coReadingRecordHistoryState,
            chatFavoriteHistoryState = chatFavoriteHistoryState,
            privateMemoryHistoryState = privateMemoryHistoryState,
            primarySurface = primarySurface,
            secondarySurface = secondarySurface,
            motionProfile = motionProfile,
            activeSurfaceState = activeSurfaceState,
            selectTabActionState = selectTabActionState,
            pendingActionsState = pendingActionsState,
            transitionStartTimeState = transitionStartTimeState,
            transitionCountState = transitionCountState,
            transitionState = transitionState,
            pairChatCommandPort = pairChatCommandPort,
            pendingPairChatMessageId = pendingPairChatMessageId,
            companionProbeViewModel = companionProbeViewModel,
            coReadingRecordIdState = coReadingRecordIdState,
            chatFavoriteItemIdState = chatFavoriteItemIdState,
            privateMemoryItemIdState = privateMemoryItemIdState,
            coReadingViewModel = coReadingViewModel,
            target = fallbackSurface,
        )
    }
    // Any target this predicate rejects is sent to the memory album instead. The caller gets the
    // album's open result, so true here does not mean the requested target opened.
    if (!canOpenHistoricalRelationshipRing(target)) {
        return openModuleSurface(
            moduleSurface = moduleSurface,
            allowModuleSurface = allowModuleSurface,
            retentionState = retentionState,
            navigationBlockedState = navigationBlockedState,
            isShellReady = isShellReady,
            transitionReasonState = transitionReasonState,
            transitionTimeState = transitionTimeState,
            physicalNavigationState = physicalNavigationState,
            navigationTransactionState = navigationTransactionState,
            sceneTransitionState = sceneTransitionState,
            queuedInputState = queuedInputState,
            contractRouteRequestState = contractRouteRequestState,
            contractRoutesState = contractRoutesState,
            contractKey = contractKey,
            relationshipScopeKey = relationshipScopeKey,
            currentTab = currentTab,
            surfaceStackState = surfaceStackState,
            tabSurfaceStacksState = tabSurfaceStacksState,
            chatConversationModeState = chatConversationModeState,
            profileSettingsRoutesState = profileSettingsRoutesState,
            coReadingRecordHistoryState = coReadingRecordHistoryState,
            chatFavoriteHistoryState = chatFavoriteHistoryState,
            privateMemoryHistoryState = privateMemoryHistoryState,
            primarySurface = primarySurface,
            secondarySurface = secondarySurface,
            motionProfile = motionProfile,
            activeSurfaceState = activeSurfaceState,
            selectTabActionState = selectTabActionState,
            pendingActionsState = pendingActionsState,
            transitionStartTimeState = transitionStartTimeState,
            transitionCountState = transitionCountState,
            transitionState = transitionState,
            pairChatCommandPort = pairChatCommandPort,
            pendingPairChatMessageId = pendingPairChatMessageId,
            companionProbeViewModel = companionProbeViewModel,
            coReadingRecordIdState = coReadingRecordIdState,
            chatFavoriteItemIdState = chatFavoriteItemIdState,
            privateMemoryItemIdState = privateMemoryItemIdState,
            coReadingViewModel = coReadingViewModel,
            target = MobileAppShellSurface.MEMORY_ALBUM,
        )
    }
    // Targets that need a bound relationship are redirected to the binding surface while none is
    // bound. The binding surface's open result is what the caller sees.
    if (requiresBoundRelationship(target) && !hasBoundRelationship) {
        return openModuleSurface(
            moduleSurface = moduleSurface,
            allowModuleSurface = allowModuleSurface,
            retentionState = retentionState,
            navigationBlockedState = navigationBlockedState,
            isShellReady = isShellReady,
            transitionReasonState = transitionReasonState,
            transitionTimeState = transitionTimeState,
            physicalNavigationState = physicalNavigationState,
            navigationTransactionState = navigationTransactionState,
            sceneTransitionState = sceneTransitionState,
            queuedInputState = queuedInputState,
            contractRouteRequestState = contractRouteRequestState,
            contractRoutesState = contractRoutesState,
            contractKey = contractKey,
            relationshipScopeKey = relationshipScopeKey,
            currentTab = currentTab,
            surfaceStackState = surfaceStackState,
            tabSurfaceStacksState = tabSurfaceStacksState,
            chatConversationModeState = chatConversationModeState,
            profileSettingsRoutesState = profileSettingsRoutesState,
            coReadingRecordHistoryState = coReadingRecordHistoryState,
            chatFavoriteHistoryState = chatFavoriteHistoryState,
            privateMemoryHistoryState = privateMemoryHistoryState,
            primarySurface = primarySurface,
            secondarySurface = secondarySurface,
            motionProfile = motionProfile,
            activeSurfaceState = activeSurfaceState,
            selectTabActionState = selectTabActionState,
            pendingActionsState = pendingActionsState,
            transitionStartTimeState = transitionStartTimeState,
            transitionCountState = transitionCountState,
            transitionState = transitionState,
            pairChatCommandPort = pairChatCommandPort,
            pendingPairChatMessageId = pendingPairChatMessageId,
            companionProbeViewModel = companionProbeViewModel,
            coReadingRecordIdState = coReadingRecordIdState,
            chatFavoriteItemIdState = chatFavoriteItemIdState,
            privateMemoryItemIdState = privateMemoryItemIdState,
            coReadingViewModel = coReadingViewModel,
            target = MobileAppShellSurface.RELATIONSHIP_BINDING,
        )
    }

    // Each branch returns whatever its open helper reports, so true means the shell accepted the
    // navigation.
    return when (target) {
        // Home and PairWorld are plain tab switches with no per-target state to set or roll back.
        MobileAppNavigationTarget.Home -> selectTab(
            tab = MobileAppTab.HOME,
            currentTab = currentTab,
            primarySurface = primarySurface,
            hasBoundRelationship = hasBoundRelationship,
            secondarySurface = secondarySurface,
            motionProfile = motionProfile,
            activeSurfaceState = activeSurfaceState,
            selectTabActionState = selectTabActionState,
            sceneSettledActionState = sceneSettledActionState,
            retentionState = retentionState,
            navigationBlockedState = navigationBlockedState,
            isShellReady = isShellReady,
            transitionReasonState = transitionReasonState,
            transitionTimeState = transitionTimeState,
            physicalNavigationState = physicalNavigationState,
            navigationTransactionState = navigationTransactionState,
            sceneTransitionState = sceneTransitionState,
            queuedInputState = queuedInputState,
            profileSettingsRoutesState = profileSettingsRoutesState,
            profileRouteTransitionState = profileRouteTransitionState,
            pendingActionsState = pendingActionsState,
            tabSurfaceStacksState = tabSurfaceStacksState,
            surfaceStackState = surfaceStackState,
            chatConversationModeState = chatConversationModeState,
            transitionStartTimeState = transitionStartTimeState,
            transitionCountState = transitionCountState,
        )

        is MobileAppNavigationTarget.Chat -> {
            // An explicit mode on the target wins. Otherwise the mode is PAIR when a relationship
            // is bound and AI when it is not.
            val conversationMode = target.conversationMode ?: if (hasBoundRelationship) {
                ChatConversationMode.PAIR
            } else {
                ChatConversationMode.AI
            }
            if (selectTab(
                    tab = MobileAppTab.CHAT,
                    currentTab = currentTab,
                    primarySurface = primarySurface,
                    hasBoundRelationship = hasBoundRelationship,
                    secondarySurface = secondarySurface,
                    motionProfile = motionProfile,
                    activeSurfaceState = activeSurfaceState,
                    selectTabActionState = selectTabActionState,
                    sceneSettledActionState = sceneSettledActionState,
                    retentionState = retentionState,
                    navigationBlockedState = navigationBlockedState,
                    isShellReady = isShellReady,
                    transitionReasonState = transitionReasonState,
                    transitionTimeState = transitionTimeState,
                    physicalNavigationState = physicalNavigationState,
                    navigationTransactionState = navigationTransactionState,
                    sceneTransitionState = sceneTransitionState,
                    queuedInputState = queuedInputState,
                    profileSettingsRoutesState = profileSettingsRoutesState,
                    profileRouteTransitionState = profileRouteTransitionState,
                    pendingActionsState = pendingActionsState,
                    tabSurfaceStacksState = tabSurfaceStacksState,
                    surfaceStackState = surfaceStackState,
                    chatConversationModeState = chatConversationModeState,
                    transitionStartTimeState = transitionStartTimeState,
                    transitionCountState = transitionCountState,
                    chatConversationMode = conversationMode,
                )
            ) {
                // A blank or whitespace-only thread id counts as no thread. It is trimmed here,
                // before being captured by the deferred action.
                val targetThreadId = target.threadId?.trim()?.takeIf(String::isNotEmpty)
                // The port commands are handed to runWhenSceneSettled along with the
                // pending-actions list instead of running inline. They are only scheduled when
                // selectTab reported success.
                runWhenSceneSettled(sceneTransitionState, pendingActionsState) {
                    // An explicit thread is refreshed. Without one, the last thread is restored
                    // only when the port has no thread id yet, so an open thread is kept.
                    if (targetThreadId != null) {
                        pairChatCommandPort.refresh(targetThreadId)
                    } else if (pairChatCommandPort.state.value.threadId.isBlank()) {
                        pairChatCommandPort.restoreLastThread()
                    }
                    // The message jump is requested after the thread choice above, whichever
                    // branch ran. A blank message id is ignored.
                    target.messageId
                        ?.trim()
                        ?.takeIf(String::isNotEmpty)
                        ?.let(pairChatCommandPort::requestJumpToMessage)
                }
                // True reflects only that the tab switch succeeded. The port commands may still be
                // waiting to run.
                true
            } else {
                false
            }
        }

        MobileAppNavigationTarget.PairWorld -> selectTab(
            tab = MobileAppTab.PAIR_WORLD,
            currentTab = currentTab,
            primarySurface = primarySurface,
            hasBoundRelationship = hasBoundRelationship,
            secondarySurface = secondarySurface,
            motionProfile = motionProfile,
            activeSurfaceState = activeSurfaceState,
            selectTabActionState = selectTabActionState,
            sceneSettledActionState = sceneSettledActionState,
            retentionState = retentionState,
            navigationBlockedState = navigationBlockedState,
            isShellReady = isShellReady,
            transitionReasonState = transitionReasonState,
            transitionTimeState = transitionTimeState,
            physicalNavigationState = physicalNavigationState,
            navigationTransactionState = navigationTransactionState,
            sceneTransitionState = sceneTransitionState,
            queuedInputState = queuedInputState,
            profileSettingsRoutesState = profileSettingsRoutesState,
            profileRouteTransitionState = profileRouteTransitionState,
            pendingActionsState = pendingActionsState,
            tabSurfaceStacksState = tabSurfaceStacksState,
            surfaceStackState = surfaceStackState,
            chatConversationModeState = chatConversationModeState,
            transitionStartTimeState = transitionStartTimeState,
            transitionCountState = transitionCountState,
        )

        // The album opens as an override whose stack holds only the album. It resets the home tab
        // and falls back to HOME on the HOME tab.
        MobileAppNavigationTarget.MemoryAlbumRoot -> openOverrideSurface(
            surface = MobileAppShellSurface.MEMORY_ALBUM,
            primarySurface = primarySurface,
            secondarySurface = secondarySurface,
            currentTab = currentTab,
            motionProfile = motionProfile,
            activeSurfaceState = activeSurfaceState,
            selectTabActionState = selectTabActionState,
            retentionState = retentionState,
            navigationBlockedState = navigationBlockedState,
            isShellReady = isShellReady,
            transitionReasonState = transitionReasonState,
            transitionTimeState = transitionTimeState,
            physicalNavigationState = physicalNavigationState,
            navigationTransactionState = navigationTransactionState,
            sceneTransitionState = sceneTransitionState,
            queuedInputState = queuedInputState,
            pendingActionsState = pendingActionsState,
            surfaceStackState = surfaceStackState,
            tabSurfaceStacksState = tabSurfaceStacksState,
            transitionStartTimeState = transitionStartTimeState,
            transitionCountState = transitionCountState,
            stackSurfaces = listOf(MobileAppShellSurface.MEMORY_ALBUM),
            resetHomeTab = true,
            fallbackSurface = MobileAppShellSurface.HOME,
            fallbackTab = MobileAppTab.HOME,
        )

        is MobileAppNavigationTarget.CoReadingRecords -> {
            // The current record id and history are captured before either is replaced, so a
            // rejected open can restore both.
            val previousSurfaceStack = coReadingRecordId(state = coReadingRecordIdState)
            val previousSurfaceHistory = coReadingRecordHistory(
                state = coReadingRecordHistoryState,
            )
            // A blank record id is stored as null, which opens the records root rather than a
            // single record.
            setCoReadingRecordId(
                state = coReadingRecordIdState,
                value = target.recordId?.trim()?.takeIf(String::isNotEmpty),
            )
            // The history is built from the id read back from state. A record id yields the root
            // followed by that record; for example, "  r1 " becomes the id "r1" with history
            // [null, "r1"]. No id yields only [null].
            setCoReadingRecordHistory(
                state = coReadingRecordHistoryState,
                value = if (coReadingRecordId(state = coReadingRecordIdState) == null) {
                    listOf(null)
                } else {
                    listOf(null, coReadingRecordId(state = coReadingRecordIdState))
                },
            )
            openModuleSurface(
                moduleSurface = moduleSurface,
                allowModuleSurface = allowModuleSurface,
                retentionState = retentionState,
                navigationBlockedState = navigationBlockedState,
                isShellReady = isShellReady,
                transitionReasonState = transitionReasonState,
                transitionTimeState = transitionTimeState,
                physicalNavigationState = physicalNavigationState,
                navigationTransactionState = navigationTransactionState,
                sceneTransitionState = sceneTransitionState,
                queuedInputState = queuedInputState,
                contractRouteRequestState = contractRouteRequestState,
                contractRoutesState = contractRoutesState,
                contractKey = contractKey,
                relationshipScopeKey = relationshipScopeKey,
                currentTab = currentTab,
                surfaceStackState = surfaceStackState,
                tabSurfaceStacksState = tabSurfaceStacksState,
                chatConversationModeState = chatConversationModeState,
                profileSettingsRoutesState = profileSettingsRoutesState,
                coReadingRecordHistoryState = coReadingRecordHistoryState,
                chatFavoriteHistoryState = chatFavoriteHistoryState,
                privateMemoryHistoryState = privateMemoryHistoryState,
                primarySurface = primarySurface,
                secondarySurface = secondarySurface,
                motionProfile = motionProfile,
                activeSurfaceState = activeSurfaceState,
                selectTabActionState = selectTabActionState,
                pendingActionsState = pendingActionsState,
                transitionStartTimeState = transitionStartTimeState,
                transitionCountState = transitionCountState,
                transitionState = transitionState,
                pairChatCommandPort = pairChatCommandPort,
                pendingPairChatMessageId = pendingPairChatMessageId,
                companionProbeViewModel = companionProbeViewModel,
                coReadingRecordIdState = coReadingRecordIdState,
                chatFavoriteItemIdState = chatFavoriteItemIdState,
                privateMemoryItemIdState = privateMemoryItemIdState,
                coReadingViewModel = coReadingViewModel,
                target = MobileAppShellSurface.CO_READING_RECORDS,
            ).also { opened ->
                if (!opened) {
                    // A rejected transaction must not leave the record scope changed.
                    setCoReadingRecordId(
                        state = coReadingRecordIdState,
                        value = previousSurfaceStack,
                    )
                    // The history is restored together with the id, so the two never disagree
                    // after a rejected open.
                    setCoReadingRecordHistory(
                        state = coReadingRecordHistoryState,
                        value = previousSurfaceHistory,
                    )
                }
            }
        }

        is MobileAppNavigationTarget.ChatFavorites -> {
            // The current favorite id and history are captured before they are replaced, for
            // rollback.
            val previousSurfaceStack = chatFavoriteItemId(
                state = chatFavoriteItemIdState,
            )
            val previousSurfaceHistory = chatFavoriteHistory(
                state = chatFavoriteHistoryState,
            )
            // A blank item id is stored as null, which opens the favorites root.
            setChatFavoriteItemId(
                state = chatFavoriteItemIdState,
                value = target.itemId?.trim()?.takeIf(String::isNotEmpty),
            )
            val currentItemId =
                chatFavoriteItemId(state = chatFavoriteItemIdState)
            // With an item, the history is the root followed by that item, for example [null,
            // "f7"]. Without one, it is only the root.
            setChatFavoriteHistory(
                state = chatFavoriteHistoryState,
                value = currentItemId?.let { listOf(null, it) } ?: listOf(null),
            )
            openModuleSurface(
                moduleSurface = moduleSurface,
                allowModuleSurface = allowModuleSurface,
                retentionState = retentionState,
                navigationBlockedState = navigationBlockedState,
                isShellReady = isShellReady,
                transitionReasonState = transitionReasonState,
                transitionTimeState = transitionTimeState,
                physicalNavigationState = physicalNavigationState,
                navigationTransactionState = navigationTransactionState,
                sceneTransitionState = sceneTransitionState,
                queuedInputState = queuedInputState,
                contractRouteRequestState = contractRouteRequestState,
                contractRoutesState = contractRoutesState,
                contractKey = contractKey,
                relationshipScopeKey = relationshipScopeKey,
                currentTab = currentTab,
                surfaceStackState = surfaceStackState,
                tabSurfaceStacksState = tabSurfaceStacksState,
                chatConversationModeState = chatConversationModeState,
                profileSettingsRoutesState = profileSettingsRoutesState,
                coReadingRecordHistoryState = coReadingRecordHistoryState,
                chatFavoriteHistoryState = chatFavoriteHistoryState,
                privateMemoryHistoryState = privateMemoryHistoryState,
                primarySurface = primarySurface,
                secondarySurface = secondarySurface,
                motionProfile = motionProfile,
                activeSurfaceState = activeSurfaceState,
                selectTabActionState = selectTabActionState,
                pendingActionsState = pendingActionsState,
                transitionStartTimeState = transitionStartTimeState,
                transitionCountState = transitionCountState,
                transitionState = transitionState,
                pairChatCommandPort = pairChatCommandPort,
                pendingPairChatMessageId = pendingPairChatMessageId,
                companionProbeViewModel = companionProbeViewModel,
                coReadingRecordIdState = coReadingRecordIdState,
                chatFavoriteItemIdState = chatFavoriteItemIdState,
                privateMemoryItemIdState = privateMemoryItemIdState,
                coReadingViewModel = coReadingViewModel,
                target = MobileAppShellSurface.CHAT_FAVORITES,
            ).also { opened ->
                if (!opened) {
                    // A rejected open puts back both the id and the history captured above.
                    setChatFavoriteItemId(
                        state = chatFavoriteItemIdState,
                        value = previousSurfaceStack,
                    )
                    setChatFavoriteHistory(
                        state = chatFavoriteHistoryState,
                        value = previousSurfaceHistory,
                    )
                }
            }
        }

        is MobileAppNavigationTarget.PrivateMemory -> {
            // The current memory id and history are captured before they are replaced, for
            // rollback.
            val previousSurfaceStack = privateMemoryItemId(
                state = privateMemoryItemIdState,
            )
            val previousSurfaceHistory = privateMemoryHistory(
                state = privateMemoryHistoryState,
            )
            // A blank item id is stored as null, which opens the private-memory root.
            setPrivateMemoryItemId(
                state = privateMemoryItemIdState,
                value = target.itemId?.trim()?.takeIf(String::isNotEmpty),
            )
            val currentItemId =
                privateMemoryItemId(state = privateMemoryItemIdState)
            // With an item, the history is the root followed by that item. Without one, it is only
            // the root.
            setPrivateMemoryHistory(
                state = privateMemoryHistoryState,
                value = currentItemId?.let { listOf(null, it) } ?: listOf(null),
            )
            openModuleSurface(
                moduleSurface = moduleSurface,
                allowModuleSurface = allowModuleSurface,
                retentionState = retentionState,
                navigationBlockedState = navigationBlockedState,
                isShellReady = isShellReady,
                transitionReasonState = transitionReasonState,
                transitionTimeState = transitionTimeState,
                physicalNavigationState = physicalNavigationState,
                navigationTransactionState = navigationTransactionState,
                sceneTransitionState = sceneTransitionState,
                queuedInputState = queuedInputState,
                contractRouteRequestState = contractRouteRequestState,
                contractRoutesState = contractRoutesState,
                contractKey = contractKey,
                relationshipScopeKey = relationshipScopeKey,
                currentTab = currentTab,
                surfaceStackState = surfaceStackState,
                tabSurfaceStacksState = tabSurfaceStacksState,
                chatConversationModeState = chatConversationModeState,
                profileSettingsRoutesState = profileSettingsRoutesState,
                coReadingRecordHistoryState = coReadingRecordHistoryState,
                chatFavoriteHistoryState = chatFavoriteHistoryState,
                privateMemoryHistoryState = privateMemoryHistoryState,
                primarySurface = primarySurface,
                secondarySurface = secondarySurface,
                motionProfile = motionProfile,
                activeSurfaceState = activeSurfaceState,
                selectTabActionState = selectTabActionState,
                pendingActionsState = pendingActionsState,
                transitionStartTimeState = transitionStartTimeState,
                transitionCountState = transitionCountState,
                transitionState = transitionState,
                pairChatCommandPort = pairChatCommandPort,
                pendingPairChatMessageId = pendingPairChatMessageId,
                companionProbeViewModel = companionProbeViewModel,
                coReadingRecordIdState = coReadingRecordIdState,
                chatFavoriteItemIdState = chatFavoriteItemIdState,
                privateMemoryItemIdState = privateMemoryItemIdState,
                coReadingViewModel = coReadingViewModel,
                target = MobileAppShellSurface.PRIVATE_MEMORY,
            ).also { opened ->
                if (!opened) {
                    // A rejected open puts back both the id and the history captured above.
                    setPrivateMemoryItemId(
                        state = privateMemoryItemIdState,
                        value = previousSurfaceStack,
                    )
                    setPrivateMemoryHistory(
                        state = privateMemoryHistoryState,
                        value = previousSurfaceHistory,
                    )
                }
            }
        }

        // Whether the life area is enabled is passed through, and the capsule entry itself decides
        // what happens when it is disabled.
        MobileAppNavigationTarget.LifeCapsule -> openLifeCapsule(
            isLifeEnabled = isLifeEnabled,
            retentionState = retentionState,
            navigationBlockedState = navigationBlockedState,
            isShellReady = isShellReady,
            transitionReasonState = transitionReasonState,
            transitionTimeState = transitionTimeState,
            physicalNavigationState = physicalNavigationState,
            navigationTransactionState = navigationTransactionState,
            sceneTransitionState = sceneTransitionState,
            queuedInputState = queuedInputState,
            sharedMomentsChromeTabState = sharedMomentsChromeTabState,
            previousSharedMomentsChromeTabState = previousSharedMomentsChromeTabState,
            sharedMomentsIndexState = sharedMomentsIndexState,
            isSharedMomentsVisibleState = isSharedMomentsVisibleState,
            primarySurface = primarySurface,
            secondarySurface = secondarySurface,
            currentTab = currentTab,
            motionProfile = motionProfile,
            activeSurfaceState = activeSurfaceState,
            selectTabActionState = selectTabActionState,
            pendingActionsState = pendingActionsState,
            surfaceStackState = surfaceStackState,
            tabSurfaceStacksState = tabSurfaceStacksState,
            transitionStartTimeState = transitionStartTimeState,
            transitionCountState = transitionCountState,
        )

        MobileAppNavigationTarget.LifeScreen -> openLifeScreen(
            isLifeEnabled = isLifeEnabled,
            retentionState = retentionState,
            navigationBlockedState = navigationBlockedState,
            isShellReady = isShellReady,
            transitionReasonState = transitionReasonState,
            transitionTimeState = transitionTimeState,
            physicalNavigationState = physicalNavigationState,
            navigationTransactionState = navigationTransactionState,
            sceneTransitionState = sceneTransitionState,
            queuedInputState = queuedInputState,
            lifeScreenRouteSurfaceState = lifeScreenRouteSurfaceState,
            sharedMomentsChromeTabState = sharedMomentsChromeTabState,
            previousSharedMomentsChromeTabState = previousSharedMomentsChromeTabState,
            sharedMomentsIndexState = sharedMomentsIndexState,
            isSharedMomentsVisibleState = isSharedMomentsVisibleState,
            primarySurface = primarySurface,
            secondarySurface = secondarySurface,
            currentTab = currentTab,
            motionProfile = motionProfile,
            activeSurfaceState = activeSurfaceState,
            selectTabActionState = selectTabActionState,
            pendingActionsState = pendingActionsState,
            surfaceStackState = surfaceStackState,
            tabSurfaceStacksState = tabSurfaceStacksState,
            transitionStartTimeState = transitionStartTimeState,
            transitionCountState = transitionCountState,
        )

        // SameShot shares the life capsule entry, so both targets open the same surface with the
        // same state.
        MobileAppNavigationTarget.SameShot -> openLifeCapsule(
            isLifeEnabled = isLifeEnabled,
            retentionState = retentionState,
            navigationBlockedState = navigationBlockedState,
            isShellReady = isShellReady,
            transitionReasonState = transitionReasonState,
            transitionTimeState = transitionTimeState,
            physicalNavigationState = physicalNavigationState,
            navigationTransactionState = navigationTransactionState,
            sceneTransitionState = sceneTransitionState,
            queuedInputState = queuedInputState,
            sharedMomentsChromeTabState = sharedMomentsChromeTabState,
            previousSharedMomentsChromeTabState = previousSharedMomentsChromeTabState,
            sharedMomentsIndexState = sharedMomentsIndexState,
            isSharedMomentsVisibleState = isSharedMomentsVisibleState,
            primarySurface = primarySurface,
            secondarySurface = secondarySurface,
            currentTab = currentTab,
            motionProfile = motionProfile,
            activeSurfaceState = activeSurfaceState,
            selectTabActionState = selectTabActionState,
            pendingActionsState = pendingActionsState,
            surfaceStackState = surfaceStackState,
            tabSurfaceStacksState = tabSurfaceStacksState,
            transitionStartTimeState = transitionStartTimeState,
            transitionCountState = transitionCountState,
        )

        // Instant shares the life screen entry, so both targets open the same surface with the
        // same state.
        MobileAppNavigationTarget.Instant -> openLifeScreen(
            isLifeEnabled = isLifeEnabled,
            retentionState = retentionState,
            navigationBlockedState = navigationBlockedState,
            isShellReady = isShellReady,
            transitionReasonState = transitionReasonState,
            transitionTimeState = transitionTimeState,
            physicalNavigationState = physicalNavigationState,
            navigationTransactionState = navigationTransactionState,
            sceneTransitionState = sceneTransitionState,
            queuedInputState = queuedInputState,
            lifeScreenRouteSurfaceState = lifeScreenRouteSurfaceState,
            sharedMomentsChromeTabState = sharedMomentsChromeTabState,
            previousSharedMomentsChromeTabState = previousSharedMomentsChromeTabState,
            sharedMomentsIndexState = sharedMomentsIndexState,
            isSharedMomentsVisibleState = isSharedMomentsVisibleState,
            primarySurface = primarySurface,
            secondarySurface = secondarySurface,
            currentTab = currentTab,
            motionProfile = motionProfile,
            activeSurfaceState = activeSurfaceState,
            selectTabActionState = selectTabActionState,
            pendingActionsState = pendingActionsState,
            surfaceStackState = surfaceStackState,
            tabSurfaceStacksState = tabSurfaceStacksState,
            transitionStartTimeState = transitionStartTimeState,
            transitionCountState = transitionCountState,
        )

        is MobileAppNavigationTarget.PelvaniaContract -> openPelvaniaContract(
            moduleSurface = moduleSurface,
            allowModuleSurface = allowModuleSurface,
            retentionState = retentionState,
            navigationBlockedState = navigationBlockedState,
            isShellReady = isShellReady,
            transitionReasonState = transitionReasonState,
            transitionTimeState = transitionTimeState,
            physicalNavigationState = physicalNavigationState,
            navigationTransactionState = navigationTransactionState,
            sceneTransitionState = sceneTransitionState,
            queuedInputState = queuedInputState,
            contractRouteRequestState = contractRouteRequestState,
            contractRoutesState = contractRoutesState,
            contractKey = contractKey,
            relationshipScopeKey = relationshipScopeKey,
            currentTab = currentTab,
            surfaceStackState = surfaceStackState,
            tabSurfaceStacksState = tabSurfaceStacksState,
            chatConversationModeState = chatConversationModeState,
            profileSettingsRoutesState = profileSettingsRoutesState,
            coReadingRecordHistoryState = coReadingRecordHistoryState,
            chatFavoriteHistoryState = chatFavoriteHistoryState,
            privateMemoryHistoryState = privateMemoryHistoryState,
            primarySurface = primarySurface,
            secondarySurface = secondarySurface,
            motionProfile = motionProfile,
            activeSurfaceState = activeSurfaceState,
            selectTabActionState = selectTabActionState,
            pendingActionsState = pendingActionsState,
            transitionStartTimeState = transitionStartTimeState,
            transitionCountState = transitionCountState,
            transitionState = transitionState,
            pairChatCommandPort = pairChatCommandPort,
            request = PelvaniaContractRouteRequest(
                entrySource = PelvaniaContractEntrySource.HOME,
                taskId = target.taskId,
            ),
        )

        is MobileAppNavigationTarget.RelationshipHandbook -> {
            // The current page is captured so that a rejected open can put it back.
            val previousSurfaceStack = relationshipHandbookPage(
                state = relationshipHandbookPageState,
            )
            val pageId = target.pageId
                ?.trim()
                ?.takeIf(String::isNotEmpty)
            // COMPLETED_WISHES is matched with dashes and underscores treated alike, ignoring
            // case. For example, "completed-wishes" and "Completed_Wishes" both map to
            // COMPLETED_WISHES. Locale.ROOT keeps the uppercase mapping from depending on the
            // device locale.
            val page = if (pageId?.replace('-', '_')?.uppercase(Locale.ROOT) == "COMPLETED_WISHES") {
                RelationshipHandbookPageKey.COMPLETED_WISHES
            } else {
                // Page ids match either the key name or its dashed form, ignoring case.
                pageId?.let {
                    // For example, "some-page" matches a key named SOME_PAGE. An id that matches
                    // no key, or a blank or missing id, leaves the page null, and the handbook
                    // surface is still opened.
                    RelationshipHandbookPageKey.entries.firstOrNull { page ->
                        page.name.equals(it, ignoreCase = true) ||
                            page.name.replace('_', '-').equals(it, ignoreCase = true)
                    }
                }
            }
            setRelationshipHandbookPage(
                state = relationshipHandbookPageState,
                value = page,
            )
            openModuleSurface(
                moduleSurface = moduleSurface,
                allowModuleSurface = allowModuleSurface,
                retentionState = retentionState,
                navigationBlockedState = navigationBlockedState,
                isShellReady = isShellReady,
                transitionReasonState = transitionReasonState,
                transitionTimeState = transitionTimeState,
                physicalNavigationState = physicalNavigationState,
                navigationTransactionState = navigationTransactionState,
                sceneTransitionState = sceneTransitionState,
                queuedInputState = queuedInputState,
                contractRouteRequestState = contractRouteRequestState,
                contractRoutesState = contractRoutesState,
                contractKey = contractKey,
                relationshipScopeKey = relationshipScopeKey,
                currentTab = currentTab,
                surfaceStackState = surfaceStackState,
                tabSurfaceStacksState = tabSurfaceStacksState,
                chatConversationModeState = chatConversationModeState,
                profileSettingsRoutesState = profileSettingsRoutesState,
                coReadingRecordHistoryState = coReadingRecordHistoryState,
                chatFavoriteHistoryState = chatFavoriteHistoryState,
                privateMemoryHistoryState = privateMemoryHistoryState,
                primarySurface = primarySurface,
                secondarySurface = secondarySurface,
                motionProfile = motionProfile,
                activeSurfaceState = activeSurfaceState,
                selectTabActionState = selectTabActionState,
                pendingActionsState = pendingActionsState,
                transitionStartTimeState = transitionStartTimeState,
                transitionCountState = transitionCountState,
                transitionState = transitionState,
                pairChatCommandPort = pairChatCommandPort,
                pendingPairChatMessageId = pendingPairChatMessageId,
                companionProbeViewModel = companionProbeViewModel,
                coReadingRecordIdState = coReadingRecordIdState,
                chatFavoriteItemIdState = chatFavoriteItemIdState,
                privateMemoryItemIdState = privateMemoryItemIdState,
                coReadingViewModel = coReadingViewModel,
                target = MobileAppShellSurface.RELATIONSHIP_HANDBOOK,
            ).also { opened ->
                if (!opened) {
                    // Restores the page captured before the new one was applied.
                    setRelationshipHandbookPage(
                        state = relationshipHandbookPageState,
                        value = previousSurfaceStack,
                    )
                }
            }
        }

        is MobileAppNavigationTarget.Diary -> openPetDiary(
            moduleSurface = moduleSurface,
            retentionState = retentionState,
            navigationBlockedState = navigationBlockedState,
            isShellReady = isShellReady,
            transitionReasonState = transitionReasonState,
            transitionTimeState = transitionTimeState,
            physicalNavigationState = physicalNavigationState,
            navigationTransactionState = navigationTransactionState,
            sceneTransitionState = sceneTransitionState,
            queuedInputState = queuedInputState,
            diaryTitleState = diaryTitleState,
            diaryTextState = diaryTextState,
            diaryCountState = diaryCountState,
            diaryMoodState = diaryMoodState,
            primarySurface = primarySurface,
            secondarySurface = secondarySurface,
            currentTab = currentTab,
            motionProfile = motionProfile,
            activeSurfaceState = activeSurfaceState,
            selectTabActionState = selectTabActionState,
            pendingActionsState = pendingActionsState,
            surfaceStackState = surfaceStackState,
            tabSurfaceStacksState = tabSurfaceStacksState,
            transitionStartTimeState = transitionStartTimeState,
            transitionCountState = transitionCountState,
            diaryId = target.diaryId,
        )

        is MobileAppNavigationTarget.RelationshipRing -> {
            // The current target date, level and segment id are captured before any of them is
            // overwritten. The rollback below writes each captured value back into the same state
            // it was read from.
            val previousRouteLevel = relationshipRingTargetDate(state = relationshipRingTargetDateState)
            val previousRouteSegmentId = relationshipRingLevel(state = relationshipRingLevelState)
            val previousRouteTargetDate = relationshipRingSegmentId(state = relationshipRingSegmentIdState)
            // These three values are stored exactly as the target carries them. Unlike the chat,
            // co-reading, favorite and memory ids, they are not trimmed, and blank values are not
            // turned into null.
            setRelationshipRingTargetDate(
                state = relationshipRingTargetDateState,
                value = target.targetDate,
            )
            setRelationshipRingLevel(
                state = relationshipRingLevelState,
                value = target.level,
            )
            setRelationshipRingSegmentId(
                state = relationshipRingSegmentIdState,
                value = target.relationshipSegmentId,
            )
            openModuleSurface(
                moduleSurface = moduleSurface,
                allowModuleSurface = allowModuleSurface,
                retentionState = retentionState,
                navigationBlockedState = navigationBlockedState,
                isShellReady = isShellReady,
                transitionReasonState = transitionReasonState,
                transitionTimeState = transitionTimeState,
                physicalNavigationState = physicalNavigationState,
                navigationTransactionState = navigationTransactionState,
                sceneTransitionState = sceneTransitionState,
                queuedInputState = queuedInputState,
                contractRouteRequestState = contractRouteRequestState,
                contractRoutesState = contractRoutesState,
                contractKey = contractKey,
                relationshipScopeKey = relationshipScopeKey,
                currentTab = currentTab,
                surfaceStackState = surfaceStackState,
                tabSurfaceStacksState = tabSurfaceStacksState,
                chatConversationModeState = chatConversationModeState,
                profileSettingsRoutesState = profileSettingsRoutesState,
                coReadingRecordHistoryState = coReadingRecordHistoryState,
                chatFavoriteHistoryState = chatFavoriteHistoryState,
                privateMemoryHistoryState = privateMemoryHistoryState,
                primarySurface = primarySurface,
                secondarySurface = secondarySurface,
                motionProfile = motionProfile,
                activeSurfaceState = activeSurfaceState,
                selectTabActionState = selectTabActionState,
                pendingActionsState = pendingActionsState,
                transitionStartTimeState = transitionStartTimeState,
                transitionCountState = transitionCountState,
                transitionState = transitionState,
                pairChatCommandPort = pairChatCommandPort,
                pendingPairChatMessageId = pendingPairChatMessageId,
                companionProbeViewModel = companionProbeViewModel,
                coReadingRecordIdState = coReadingRecordIdState,
                chatFavoriteItemIdState = chatFavoriteItemIdState,
                privateMemoryItemIdState = privateMemoryItemIdState,
                coReadingViewModel = coReadingViewModel,
                target = MobileAppShellSurface.RELATIONSHIP_RING,
            ).also { opened ->
                if (!opened) {
                    // A rejected open restores all three ring fields, so a failed navigation
                    // leaves no half-applied date, level or segment.
                    setRelationshipRingTargetDate(
                        state = relationshipRingTargetDateState,
                        value = previousRouteLevel,
                    )
                    setRelationshipRingLevel(
                        state = relationshipRingLevelState,
                        value = previousRouteSegmentId,
                    )
                    setRelationshipRingSegmentId(
                        state = relationshipRingSegmentIdState,
                        value = previousRouteTargetDate,
                    )
                }
            }
        }

        // This opens the binding surface directly; it does not pass through the bound-relationship
        // redirect.
        MobileAppNavigationTarget.RelationshipBinding -> openModuleSurface(
            moduleSurface = moduleSurface,
            allowModuleSurface = allowModuleSurface,
            retentionState = retentionState,
            navigationBlockedState = navigationBlockedState,
            isShellReady = isShellReady,
            transitionReasonState = transitionReasonState,
            transitionTimeState = transitionTimeState,
            physicalNavigationState = physicalNavigationState,
            navigationTransactionState = navigationTransactionState,
            sceneTransitionState = sceneTransitionState,
            queuedInputState = queuedInputState,
            contractRouteRequestState = contractRouteRequestState,
            contractRoutesState = contractRoutesState,
            contractKey = contractKey,
            relationshipScopeKey = relationshipScopeKey,
            currentTab = currentTab,
            surfaceStackState = surfaceStackState,
            tabSurfaceStacksState = tabSurfaceStacksState,
            chatConversationModeState = chatConversationModeState,
            profileSettingsRoutesState = profileSettingsRoutesState,
            coReadingRecordHistoryState = coReadingRecordHistoryState,
            chatFavoriteHistoryState = chatFavoriteHistoryState,
            privateMemoryHistoryState = privateMemoryHistoryState,
            primarySurface = primarySurface,
            secondarySurface = secondarySurface,
            motionProfile = motionProfile,
            activeSurfaceState = activeSurfaceState,
            selectTabActionState = selectTabActionState,
            pendingActionsState = pendingActionsState,
            transitionStartTimeState = transitionStartTimeState,
            transitionCountState = transitionCountState,
            transitionState = transitionState,
            pairChatCommandPort = pairChatCommandPort,
            pendingPairChatMessageId = pendingPairChatMessageId,
            companionProbeViewModel = companionProbeViewModel,
            coReadingRecordIdState = coReadingRecordIdState,
            chatFavoriteItemIdState = chatFavoriteItemIdState,
            privateMemoryItemIdState = privateMemoryItemIdState,
            coReadingViewModel = coReadingViewModel,
            target = MobileAppShellSurface.RELATIONSHIP_BINDING,
        )

        is MobileAppNavigationTarget.AccountSecurity -> {
            // The current settings route history is captured so that a rejected open can restore
            // it.
            val previousTargetPage = profileSettingsRoutes(
                state = profileSettingsRoutesState,
            )
            // This when is used as an expression, so it must cover every MobileAppProfileRoute. A
            // new route will not compile until it is mapped here.
            val associatedRoute = when (target.route) {
                MobileAppProfileRoute.ACCOUNT_SECURITY -> ProfileSettingsRoute.ACCOUNT_SECURITY
                MobileAppProfileRoute.DEVICE_MANAGEMENT -> ProfileSettingsRoute.DEVICE_MANAGEMENT
            }
            // The settings history is replaced outright with the initial history for the chosen
            // route, discarding any earlier settings navigation.
            setProfileSettingsRoutes(
                state = profileSettingsRoutesState,
                value = profileSettingsInitialRouteHistory(associatedRoute),
            )
            // Profile settings opens as an override with an empty stack and is recorded as a tab
            // selection. Its fallback is the settings surface on the MY tab.
            openOverrideSurface(
                surface = MobileAppShellSurface.PROFILE_SETTINGS,
                primarySurface = primarySurface,
                secondarySurface = secondarySurface,
                currentTab = currentTab,
                motionProfile = motionProfile,
                activeSurfaceState = activeSurfaceState,
                selectTabActionState = selectTabActionState,
                retentionState = retentionState,
                navigationBlockedState = navigationBlockedState,
                isShellReady = isShellReady,
                transitionReasonState = transitionReasonState,
                transitionTimeState = transitionTimeState,
                physicalNavigationState = physicalNavigationState,
                navigationTransactionState = navigationTransactionState,
                sceneTransitionState = sceneTransitionState,
                queuedInputState = queuedInputState,
                pendingActionsState = pendingActionsState,
                surfaceStackState = surfaceStackState,
                tabSurfaceStacksState = tabSurfaceStacksState,
                transitionStartTimeState = transitionStartTimeState,
                transitionCountState = transitionCountState,
                reason = MobileShellTransitionReason.TAB_SELECTION,
                stackSurfaces = emptyList(),
                resetHomeTab = true,
                fallbackSurface = MobileAppShellSurface.PROFILE_SETTINGS,
                fallbackTab = MobileAppTab.MY,
            ).also { opened ->
                if (!opened) {
                    // Restores the settings history captured before it was replaced.
                    setProfileSettingsRoutes(
                        state = profileSettingsRoutesState,
                        value = previousTargetPage,
                    )
                }
            }
        }

        // Comfort vouchers is a plain module surface with no per-target state.
        MobileAppNavigationTarget.ComfortVouchers -> openModuleSurface(
            moduleSurface = moduleSurface,
            allowModuleSurface = allowModuleSurface,
            retentionState = retentionState,
            navigationBlockedState = navigationBlockedState,
            isShellReady = isShellReady,
            transitionReasonState = transitionReasonState,
            transitionTimeState = transitionTimeState,
            physicalNavigationState = physicalNavigationState,
            navigationTransactionState = navigationTransactionState,
            sceneTransitionState = sceneTransitionState,
            queuedInputState = queuedInputState,
            contractRouteRequestState = contractRouteRequestState,
            contractRoutesState = contractRoutesState,
            contractKey = contractKey,
            relationshipScopeKey = relationshipScopeKey,
            currentTab = currentTab,
            surfaceStackState = surfaceStackState,
            tabSurfaceStacksState = tabSurfaceStacksState,
            chatConversationModeState = chatConversationModeState,
            profileSettingsRoutesState = profileSettingsRoutesState,
            coReadingRecordHistoryState = coReadingRecordHistoryState,
            chatFavoriteHistoryState = chatFavoriteHistoryState,
            privateMemoryHistoryState = privateMemoryHistoryState,
            primarySurface = primarySurface,
            secondarySurface = secondarySurface,
            motionProfile = motionProfile,
            activeSurfaceState = activeSurfaceState,
            selectTabActionState = selectTabActionState,
            pendingActionsState = pendingActionsState,
            transitionStartTimeState = transitionStartTimeState,
            transitionCountState = transitionCountState,
            transitionState = transitionState,
            pairChatCommandPort = pairChatCommandPort,
            pendingPairChatMessageId = pendingPairChatMessageId,
            companionProbeViewModel = companionProbeViewModel,
            coReadingRecordIdState = coReadingRecordIdState,
            chatFavoriteItemIdState = chatFavoriteItemIdState,
            privateMemoryItemIdState = privateMemoryItemIdState,
            coReadingViewModel = coReadingViewModel,
            target = MobileAppShellSurface.COMFORT_VOUCHERS,
        )
    }
}
