/*
 * Reducer that publishes a loaded thread snapshot into the chat UI state and reconciles it with
 * the items the latest state already shows. It resolves a thread state, writes it back through
 * committedState, stores the normalized next cursor on the view model, and then copies the thread
 * id and items into the UI state. When resetChatSurface is true, it also resets the draft jar,
 * panels, skill state and busy flags.
 */
package com.pelvania.mobile.chat

import kotlin.jvm.internal.Ref

internal class PublishThreadStateUpdate(
    private val threadState: ChatThreadState?,
    private val viewModel: ChatViewModel,
    private val committedState: Ref.ObjectRef<ChatThreadState?>,
    private val resetChatSurface: Boolean,
    private val draftJarEntries: List<PairChatDraftJarEntry>,
) : (ChatUiState) -> ChatUiState {
    override fun invoke(latestState: ChatUiState): ChatUiState {
        // Both ids are trimmed before the comparison, so whitespace alone never counts as a thread
        // change, and a null snapshot compares as an empty id.
        val targetThreadId = threadState?.threadId?.trim().orEmpty()
        val threadChanged = latestState.threadId.trim() != targetThreadId
        // Same thread with diverging items: merge the incoming items into what is already shown.
        val resolvedThreadState = when {
            // A null snapshot clears the thread, which leaves the published threadId empty and the
            // items as an empty list.
            threadState == null -> null
            threadChanged -> threadState
            // If the item lists are equal, the merge is skipped and the snapshot is used as it is.
            latestState.items == threadState.items -> threadState
            else -> viewModel.repository.applyRealtime(
                targetThreadId,
                latestState.items,
                threadState.items,
            ).copy(nextCursor = threadState.nextCursor)
        }
        // committedState is written inside the reducer, so the caller sees the merged result and
        // not the raw snapshot.
        committedState.element = resolvedThreadState
        viewModel.activeThreadNextCursor = viewModel.normalizedNextCursor(resolvedThreadState?.nextCursor)
        val publishedState = latestState.copy(
            currentAccountId = viewModel.repository.currentAccountId(),
            threadId = resolvedThreadState?.threadId.orEmpty(),
            items = resolvedThreadState?.items ?: emptyList(),
            decisionWheelAnimationKeys = if (resetChatSurface || threadChanged) {
                emptySet()
            } else {
                latestState.decisionWheelAnimationKeys
            },
            decisionWheelLocalAnimationKeys = if (resetChatSurface || threadChanged) {
                emptySet()
            } else {
                latestState.decisionWheelLocalAnimationKeys
            },
            sending = viewModel.hasActiveOutgoingOperations(),
            errorMessage = null,
        )
        // Without a reset, the panels, busy flags and draft jar stay as they are.
        if (!resetChatSurface) {
            return publishedState
        }
        return publishedState.copy(
            draftJarEntries = draftJarEntries,
            expandedDraftJarEntryId = null,
            skillState = PairChatSkillUiState(),
            panelOpen = false,
            panelMode = PairChatToolPanelMode.ROOT,
            toolBusy = false,
            pelvaniaCard = null,
            decisionWheelAnimationKeys = emptySet(),
            decisionWheelLocalAnimationKeys = emptySet(),
            busy = false,
            historyLoading = false,
            hasMoreHistory = viewModel.hasMoreHistory(),
            infoMessage = null,
        )
    }
}
