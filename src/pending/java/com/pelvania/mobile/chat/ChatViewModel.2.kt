package com.pelvania.mobile.chat

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Holds the chat screen state in one StateFlow. Every change goes through updateChatState, and any
 * read of the thread id and items that a commit depends on is taken under messageStateCommitLock.
 */
class ChatViewModel: ViewModel() {

    /**
     * Cursor for the next page of older messages. loadOlderMessages does nothing while this is
     * null or blank.
     */
    private var activeThreadNextCursor: String? = null
    /**
     * The running older-history load. Callers that ask again while it is active get this same Job
     * back instead of a second load.
     */
    private var historyLoadJob: Job? = null
    private val repository: ChatRepository
    private val pairChatDraftJarRepository: PairChatDraftJarRepository?
    private val beforeComposerStateCommit: () -> Unit
    private val scope: CoroutineScope
    private val _state: MutableStateFlow<ChatUiState>
    val state: StateFlow<ChatUiState>
    /**
     * Lets a thread id and item list be read as one consistent snapshot against message commits.
     */
    private val messageStateCommitLock: Any

    fun applyRealtime(items: List<ChatMessageItem>) {
        // The thread id is read under the lock so that it matches the items the commit later sees.
        val threadId = synchronized(messageStateCommitLock) {
            _state.value.threadId.trim()
        }
        commitActiveThreadMessages(
            threadId = threadId,
            commit = { state ->
                repository.applyRealtime(
                    threadId = threadId,
                    current = state.items,
                    items = items
                )
            },
            publish = { current, committed ->
                current.copy(
                    threadId = committed.threadId,
                    items = committed.items,
                    draftJarEntries = readDraftJarEntries(),
                    hasMoreHistory = hasMoreHistory(),
                    composerStatusMessage = null
                )
            }
        )?.let { committed ->
            committed.threadId?.let { enqueueVisibleReadSync(it) }
        }
    }

    /**
     * Returns a Job that callers can join. It is already complete when there is nothing to load,
     * and it is the running Job when a load is in flight.
     */
    fun loadOlderMessages(): Job {
        val current = _state.value
        val threadId = current.threadId.trim()
        // The cursor is captured now, so the load uses the page that was current at call time.
        val nextCursor = activeThreadNextCursor
        if (
            threadId.isEmpty() ||
            nextCursor.isNullOrBlank() ||
            current.historyLoading
        ) {
            return completedJob()
        }

        historyLoadJob
            ?.takeIf(Job::isActive)
            ?.let { return it }

        // historyLoading is set only if the screen still shows the thread the load was started
        // for.
        updateChatState { state ->
            if (state.threadId.trim() == threadId) {
                state.copy(historyLoading = true)
            } else {
                state
            }
        }

        val job = scope.launch {
            // This coroutine's own Job is kept so that the finally block can tell whether
            // historyLoadJob still points to this load.
            val loadJob = coroutineContext[Job]
            try {
                // The thread id is checked again inside the coroutine. If the thread changed
                // before it ran, the load stops and nothing is merged.
                val currentMessages = synchronized(messageStateCommitLock) {
                    _state.value
                        .takeIf { state -> state.threadId.trim() == threadId }
                        ?.items
                } ?: return@launch
                val historyUpdate = repository.loadOlderMessages(
                    threadId = threadId,
                    current = currentMessages,
                    nextCursor = nextCursor
                )
                commitActiveThreadCandidate(historyUpdate) { current, committed ->
                    current.copy(
                        threadId = committed.threadId,
                        items = committed.items,
                        hasMoreHistory = hasMoreHistory(),
                        historyLoading = false
                    )
                }
            } catch (error: Exception) {
                // On failure, loading is cleared and the error is shown only on the same thread.
                // Another thread's state is left alone.
                updateChatState { state ->
                    if (state.threadId.trim() != threadId) {
                        state
                    } else {
                        state.copy(
                            historyLoading = false,
                            hasMoreHistory = hasMoreHistory(),
                            composerErrorMessage = error.message
                        )
                    }
                }
            } finally {
                // Only clear the slot if no newer load has replaced this one.
                if (historyLoadJob === loadJob) {
                    historyLoadJob = null
                }
            }
        }
        historyLoadJob = job
        return job
    }

    fun requestJumpToMessage(messageId: String) {
        val normalizedMessageId = messageId.trim()
        if (normalizedMessageId.isEmpty()) {
            return
        }
        updateChatState { state ->
            state.copy(
                pendingJumpMessageId = normalizedMessageId
            )
        }
    }

    /**
     * The default is read at call time. The pending id is cleared only if it still equals the
     * given id, so a jump requested in between is kept.
     */
    fun consumeJumpToMessage(messageId: String? = _state.value.pendingJumpMessageId) {
        val normalizedMessageId = messageId?.trim()
        if (normalizedMessageId.isNullOrEmpty()) {
            return
        }
        updateChatState { state ->
            val pendingMessageId = state.pendingJumpMessageId?.trim()
            if (pendingMessageId == normalizedMessageId) {
                state.copy(pendingJumpMessageId = null)
            } else {
                state
            }
        }
    }

    fun updateComposerText(value: String) {
        // Set inside the update block but acted on only after the state has been committed.
        var cancelledPrompt: TonePreSendPrompt? = null
        updateChatState { current ->
            beforeComposerStateCommit()
            val prompt = current.tonePrompt
            val normalizedValue = value.trim()
            // If only whitespace differs from the prompt's original text, the prompt is kept. Any
            // real edit marks it as cancelling.
            val nextPrompt = when {
                prompt == null -> null
                prompt.originalText.trim() == normalizedValue -> prompt
                else -> {
                    // A prompt that is already cancelling is not cancelled again, so each prompt
                    // starts at most one cancellation.
                    if (!prompt.cancelling) {
                        cancelledPrompt = prompt
                    }
                    prompt.copy(
                        loading = false,
                        cancelling = true,
                        message = "cancel"
                    )
                }
            }
            // The composer text is stored as typed. Only the comparison above uses the trimmed
            // form.
            current.copy(
                composerText = value,
                tonePrompt = nextPrompt,
                composerErrorMessage = null,
                composerStatusMessage = null
            )
        }
        // Cancellation starts outside the update block, once the new state is in place.
        cancelledPrompt?.let { launchToneCancellation(it) }
    }

    fun setComposerQuote(quote: ChatMessageQuote?) {
        updateChatState { state ->
            state.copy(
                composerQuote = quote,
                composerErrorMessage = null,
                composerStatusMessage = null
            )
        }
    }

    fun clearComposerQuote() {
        updateChatState { state ->
            state.copy(composerQuote = null)
        }
    }

    /**
     * With no message, or a message without a stable key, this enters selection mode and keeps the
     * current selection. The tool panel is closed either way.
     */
    fun enterSelectionMode(message: ChatMessageItem? = null) {
        val messageId = message?.let(::chatMessageStableKey)
        updateChatState { state ->
            state.copy(
                selectionMode = true,
                selectedMessageIds = if (messageId == null) {
                    state.selectedMessageIds
                } else {
                    state.selectedMessageIds + messageId
                },
                panelOpen = false,
                panelMode = null
            )
        }
    }

    fun exitSelectionMode() {
        updateChatState { state ->
            state.copy(
                selectionMode = false,
                selectedMessageIds = emptySet()
            )
        }
    }

    fun toggleMessageSelection(message: ChatMessageItem) {
        // Messages without a stable key, or ones that cannot be deleted locally, cannot be
        // selected.
        val messageId = chatMessageStableKey(message) ?: return
        if (!canDeleteMessageLocally(message)) {
            return
        }
        updateChatState { state ->
            val selected = state.selectedMessageIds.contains(messageId)
            state.copy(
                selectionMode = true,
                selectedMessageIds = if (selected) {
                    state.selectedMessageIds - messageId
                } else {
                    state.selectedMessageIds + messageId
                },
                panelOpen = false,
                panelMode = null
            )
        }
    }

    /**
     * Null or blank text is ignored. An error replaces any status text, and showInfo does the
     * reverse, so only one of the two is shown.
     */
    fun showError(message: String?) {
        val normalizedMessage = message?.trim()?.takeIf(String::isNotEmpty) ?: return
        updateChatState { state ->
            state.copy(composerErrorMessage = normalizedMessage, composerStatusMessage = null)
        }
    }

    fun showInfo(message: String?) {
        val normalizedMessage = message?.trim()?.takeIf(String::isNotEmpty) ?: return
        updateChatState { state ->
            state.copy(composerStatusMessage = normalizedMessage, composerErrorMessage = null)
        }
    }

    /**
     * This resets the mode to ROOT and refreshes the draft-jar entries on both open and close.
     */
    fun toggleToolMenu() {
        updateChatState { state ->
            state.copy(
                panelOpen = !state.panelOpen,
                panelMode = PairChatToolPanelMode.ROOT,
                draftJarEntries = readDraftJarEntries(),
                draftJarSelectedEntryId = null,
                composerErrorMessage = null,
                composerStatusMessage = null
            )
        }
    }

    fun openRootToolMenu() {
        updateChatState { state ->
            state.copy(
                panelOpen = true,
                panelMode = PairChatToolPanelMode.ROOT,
                draftJarEntries = readDraftJarEntries(),
                draftJarSelectedEntryId = null,
                composerErrorMessage = null,
                composerStatusMessage = null
            )
        }
    }

    /**
     * Pressing again while already in CAMERA goes back to ROOT. The panel stays open. The call and
     * draft-jar menus behave the same way.
     */
    fun openCameraMenu() {
        updateChatState { state ->
            val nextMode = if (state.panelMode == PairChatToolPanelMode.CAMERA) {
                PairChatToolPanelMode.ROOT
            } else {
                PairChatToolPanelMode.CAMERA
            }
            state.copy(
                panelOpen = true,
                panelMode = nextMode,
                draftJarSelectedEntryId = null
            )
        }
    }

    fun openCallMenu() {
        updateChatState { state ->
            val nextMode = if (state.panelMode == PairChatToolPanelMode.CALL) {
                PairChatToolPanelMode.ROOT
            } else {
                PairChatToolPanelMode.CALL
            }
            state.copy(
                panelOpen = true,
                panelMode = nextMode,
                draftJarSelectedEntryId = null
            )
        }
    }

    fun openDraftJar() {
        // The entries are read once, before the update block.
        val entries = readDraftJarEntries()
        updateChatState { state ->
            val nextMode = if (state.panelMode == PairChatToolPanelMode.DRAFT_JAR) {
                PairChatToolPanelMode.ROOT
            } else {
                PairChatToolPanelMode.DRAFT_JAR
            }
            state.copy(
                panelOpen = true,
                panelMode = nextMode,
                draftJarEntries = entries,
                draftJarSelectedEntryId = null
            )
        }
    }

    /**
     * Clears any earlier card and undoes a dismissal so that a fresh card can load.
     */
    fun openPelvaniaMenu() {
        updateChatState { state ->
            state.copy(
                panelOpen = true,
                panelMode = PairChatToolPanelMode.PELVANIA,
                pelvaniaLoading = true,
                pelvaniaCard = null,
                pelvaniaDismissed = false,
                draftJarSelectedEntryId = null
            )
        }
    }

    fun closeToolPanels() {
        updateChatState { state ->
            state.copy(
                panelOpen = false,
                panelMode = null,
                draftJarSelectedEntryId = null
            )
        }
    }

    fun toggleDraftJarEntry(entryId: String) {
        val normalizedEntryId = entryId.trim()
        if (normalizedEntryId.isEmpty()) {
            return
        }
        // Choosing the selected entry again deselects it.
        updateChatState { state ->
            state.copy(
                draftJarSelectedEntryId = if (state.draftJarSelectedEntryId == normalizedEntryId) {
                    null
                } else {
                    normalizedEntryId
                }
            )
        }
    }

    fun stashComposerDraft() {
        // With no draft-jar repository, an error is shown and the composer is left as it is.
        val repository = pairChatDraftJarRepository ?: run {
            showError("当前无法暂存草稿，请稍后再试。")
            return
        }
        val text = _state.value.composerText.trim()
        // A blank composer is not stashed.
        if (text.isEmpty()) {
            return
        }
        val entries = repository.stash(text, draftJarScope())
        // The composer is cleared only after the stash returned the new entry list. The draft jar
        // is then opened to show that list.
        updateChatState { state ->
            state.copy(
                composerText = "",
                composerErrorMessage = null,
                composerStatusMessage = "已暂存到草稿罐。",
                panelMode = PairChatToolPanelMode.DRAFT_JAR,
                panelOpen = true,
                draftJarEntries = entries,
                draftJarSelectedEntryId = null
            )
        }
    }

    fun useDraftJarEntry(entryId: String) {
        val repository = pairChatDraftJarRepository ?: run {
            showError("当前无法读取暂存罐，请稍后再试。")
            return
        }
        val consumed = repository.consume(entryId, draftJarScope())
        // If nothing was consumed, the state is left unchanged.
        val entry = consumed.entry ?: return
        updateChatState { state ->
            state.copy(
                composerText = entry.text,
                composerErrorMessage = null,
                composerStatusMessage = "已取出草稿到输入框。",
                panelMode = null,
                panelOpen = false,
                draftJarEntries = consumed.entries,
                draftJarSelectedEntryId = null
            )
        }
    }

    fun deleteDraftJarEntry(entryId: String) {
        val repository = pairChatDraftJarRepository ?: run {
            showError("当前无法更新暂存罐，请稍后再试。")
            return
        }
        val entries = repository.delete(entryId, draftJarScope())
        updateChatState { state ->
            state.copy(
                composerErrorMessage = null,
                composerStatusMessage = "已删除这颗草稿。",
                draftJarEntries = entries,
                draftJarSelectedEntryId = if (state.draftJarSelectedEntryId == entryId) null else state.draftJarSelectedEntryId
            )
        }
    }

    fun transformDraftJarEntry(
        entryId: String,
        intent: PairChatDraftJarTransformIntent
    ) {
        val repository = pairChatDraftJarRepository ?: run {
            showError("当前无法更新暂存罐，请稍后再试。")
            return
        }
        val entries = repository.readEntries(draftJarScope())
        // The entry is looked up by trimmed id. An unknown id changes nothing.
        val entry = entries.firstOrNull { it.id == entryId.trim() } ?: return
        // An entry that cannot be transformed stays in the jar. Only the list is refreshed and the
        // selection cleared.
        if (!repository.canTransform(entry.text)) {
            updateChatState { state ->
                state.copy(
                    draftJarEntries = entries,
                    draftJarSelectedEntryId = null
                )
            }
            return
        }
        // Consuming removes the entry from the jar before its text moves into the composer.
        val consumed = repository.consume(entry.id, draftJarScope())
        val transformedText = when (intent) {
            PairChatDraftJarTransformIntent.GENTLE_PING -> buildSoftenedGentlePingFromDraft(entry.text)
            // GIVE_STEP puts the draft text into the composer unchanged.
            PairChatDraftJarTransformIntent.GIVE_STEP -> entry.text
        }
        updateChatState { state ->
            state.copy(
                composerText = transformedText,
                composerErrorMessage = null,
                panelMode = null,
                panelOpen = false,
                draftJarEntries = consumed.entries,
                draftJarSelectedEntryId = null
            )
        }
    }

    /**
     * Only closes the tool panel and clears the draft selection.
     */
    fun triggerDirectGentlePing() {
        updateChatState { state ->
            state.copy(
                panelOpen = false,
                panelMode = null,
                draftJarSelectedEntryId = null
            )
        }
    }

    fun dismissManualCooldownSuggestion() {
        updateChatState { state ->
            state.copy(
                manualCooldownSuggestion = null
            )
        }
    }

    fun dismissPelvaniaCard() {
        updateChatState { state ->
            state.copy(
                pelvaniaLoading = false,
                pelvaniaCard = null,
                pelvaniaDismissed = true
            )
        }
    }

}
