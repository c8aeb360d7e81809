/*
 * Holds the Compose state for a paged feed screen: its entries, filters, a composer draft, likes,
 * deletions and a cover image. At construction it restores state from the store and draws the
 * first frame from the persisted UI state and cached snapshot. Later state comes from repository
 * calls. All calls run in the class's own scope on the main dispatcher, and results are folded
 * back through applySnapshot or state transforms. After most changes the UI state and the cached
 * snapshot are written back to the store under identityKey. Draft edits are debounced and guarded
 * by a version counter. A realtime loop polls the repository with a backoff that depends on the
 * result.
 */
package com.pelvania.mobile.records

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class WorldFeedViewModel(
    private val identityKey: String,
    private val repository: WorldFeedRepository,
    private val store: WorldFeedStore,
) : ViewModel() {
    /**
     * SupervisorJob lets one failed child coroutine end without cancelling its siblings.
     * Main.immediate keeps every state write on the main thread. onCleared cancels this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Properties initialize in declaration order, so these store reads must stay above `state`,
     * because initialUiState reads them. Moved below it, they would still be null when it runs.
     */
    private val initialStoredState = store.read(identityKey)
    private val initialPersistedState = initialStoredState?.uiState
    private val initialCachedSnapshot = initialStoredState?.cachedSnapshot

    private var refreshJob: Job? = null
    private var loadMoreJob: Job? = null
    private var draftSyncJob: Job? = null
    private var realtimeJob: Job? = null
    /**
     * Raised on every draft edit and on publish. An async draft result applies only if the version
     * it captured still equals this value.
     */
    private var draftMutationVersion = 0L
    private var initialLoadStarted = false
    /**
     * Paging state for the current query. It is reset by refresh and by a source change, and set
     * from each snapshot. feedQuerySource is the source that the cursor belongs to.
     */
    private var feedHasMore = false
    private var feedNextCursor: String? = null
    private var feedQuerySource: com.pelvania.mobile.records.WorldSourceFilter? = null
    private var realtimeActive = false
    /**
     * An id is added before markEntryRead is sent and is never removed, so each entry is reported
     * at most once per view model.
     */
    private val readEntryIds = mutableSetOf<String>()
    /**
     * Blocks a second like request for the same entry until the first one finishes.
     */
    private val pendingLikeEntryIds = mutableSetOf<String>()

    var state by mutableStateOf(initialUiState())
        private set

    var filtersExpanded by mutableStateOf(initialPersistedState?.filtersExpanded ?: false)
        private set

    /**
     * Starts true so that loadInitial's guard passes. The first refresh sets it to false.
     */
    var isLoading by mutableStateOf(true)
        private set

    var isRefreshing by mutableStateOf(false)
        private set

    var isPublishing by mutableStateOf(false)
        private set

    var isSyncingDraft by mutableStateOf(false)
        private set

    var errorMessage by mutableStateOf<String?>(null)
        private set

    var showDraftExitDialog by mutableStateOf(false)
        private set

    var pendingDeleteEntryId by mutableStateOf<String?>(null)
        private set

    /**
     * Runs at most once. It also does nothing after a load has already finished (isLoading is
     * false) or while a pull refresh runs.
     */
    fun loadInitial() {
        if (initialLoadStarted || !isLoading || isRefreshing) return
        initialLoadStarted = true
        refresh(initial = true, replaceEntries = true)
    }

    fun toggleFiltersExpanded() {
        filtersExpanded = !filtersExpanded
        persistUiState()
    }

    fun toggleActorFilter(filter: com.pelvania.mobile.records.WorldActorFilter) {
        state = state.toggleActorFilter(filter)
        persistUiState()
    }

    fun toggleSourceFilter(filter: com.pelvania.mobile.records.WorldSourceFilter) {
        // The canonical query source is compared before and after the toggle. Only a change of
        // that source resets paging and reloads the feed. Otherwise only the state and the store
        // change.
        val previousQuerySource = com.pelvania.mobile.records.canonicalWorldFeedSourceFor(state.selectedSources)
        state = state.toggleSourceFilter(filter)
        persistUiState()
        val nextQuerySource = com.pelvania.mobile.records.canonicalWorldFeedSourceFor(state.selectedSources)
        if (nextQuerySource != previousQuerySource) {
            feedQuerySource = nextQuerySource
            feedHasMore = false
            feedNextCursor = null
            refresh(initial = false, replaceEntries = true)
        }
    }

    fun loadMore() {
        // Loads one page at a time. It loads nothing while a load, refresh or publish is running,
        // or when the last snapshot reported no more pages.
        if (isLoading || isRefreshing || isPublishing || loadMoreJob?.isActive == true || !feedHasMore) {
            return
        }
        val nextCursor = feedNextCursor ?: return
        // The source is captured at launch so that this request stays paired with its cursor. A
        // later refresh cancels loadMoreJob.
        val querySource = feedQuerySource
        loadMoreJob = scope.launch {
            runCatching {
                repository.loadSnapshot(source = querySource, cursor = nextCursor)
            }.onSuccess { snapshot ->
                errorMessage = null
                // replaceEntries = false merges this page into the existing entries instead of
                // replacing them.
                applySnapshot(snapshot, replaceEntries = false)
            }.onFailure { throwable ->
                if (throwable is CancellationException) throw throwable
                errorMessage = throwable.message ?: "暂时无法加载更多动态"
            }
        }
    }

    fun toggleExpanded(entryId: String) {
        // Read before toggling. Collapsing an entry, or switching to an id missing from entries,
        // never marks anything as read.
        val isExpanding = state.expandedEntryId != entryId
        state = state.toggleExpanded(entryId)
        persistUiState()
        if (isExpanding && state.entries.any { it.id == entryId } && readEntryIds.add(entryId)) {
            scope.launch {
                // Failures are dropped, and the id stays in readEntryIds.
                runCatching { repository.markEntryRead(entryId) }
            }
        }
    }

    fun openComposer() {
        state = state.openComposer()
        persistUiState()
    }

    fun requestCloseComposer() {
        // A draft with unsaved content opens the confirm dialog instead of closing the composer.
        if (state.hasUnsavedDraft()) {
            showDraftExitDialog = true
            return
        }
        state = state.closeComposerKeepingDraft()
        persistUiState()
    }

    fun dismissDraftExitDialog() {
        showDraftExitDialog = false
    }

    fun keepDraftAndCloseComposer() {
        showDraftExitDialog = false
        state = state.closeComposerKeepingDraft()
        persistUiState()
    }

    fun discardDraftAndCloseComposer() {
        showDraftExitDialog = false
        state = state.discardDraftAndCloseComposer()
        persistUiState()
        // The debounced sync runs after the draft is discarded, as after any edit.
        scheduleDraftSync()
    }

    fun updateDraftText(value: String) {
        state = state.updateDraftText(value)
        persistUiState()
        scheduleDraftSync()
    }

    fun setDraftMedia(media: List<com.pelvania.mobile.records.WorldDraftMedia>) {
        state = state.setDraftMedia(media)
        persistUiState()
        scheduleDraftSync()
    }

    fun appendDraftMedia(media: List<com.pelvania.mobile.records.WorldDraftMedia>) {
        state = state.appendDraftMedia(media)
        persistUiState()
        scheduleDraftSync()
    }

    fun removeDraftMedia(mediaId: String) {
        state = state.removeDraftMedia(mediaId)
        persistUiState()
        scheduleDraftSync()
    }

    fun publishDraft() {
        // Taking a new version makes any in-flight draft sync drop its result. Cancelling
        // draftSyncJob stops a pending debounced sync from reaching the server after publish.
        if (isPublishing || !state.composerDraft.canPublish()) return
        val draftSnapshot = state.composerDraft
        val requestVersion = nextDraftMutationVersion()
        draftSyncJob?.cancel()
        isPublishing = true
        scope.launch {
            runCatching {
                repository.publishDraft(draftSnapshot)
            }.onSuccess { entry ->
                errorMessage = null
                state = state.finishPublishing(entry)
                persistUiState()
                persistCachedSnapshot()
                draftMutationVersion = maxOf(draftMutationVersion, requestVersion)
            }.onFailure { throwable ->
                if (throwable is CancellationException) throw throwable
                errorMessage = throwable.message ?: "暂时无法发布这条动态"
            }
            // Both flags reset after success and after failure. isSyncingDraft is cleared here
            // because the cancelled sync may have left it true.
            isPublishing = false
            isSyncingDraft = false
        }
    }

    fun refresh() {
        refresh(initial = false, replaceEntries = true)
    }

    fun dismissError() {
        errorMessage = null
    }

    /**
     * Only adds a like. It returns when the entry is missing, interactions are off, ME already
     * likes it, or a request is still pending. The like is shown optimistically and undone by a
     * second toggleLike if the call fails.
     */
    fun toggleLike(entryId: String, currentProfileName: String?) {
        val entry = state.entries.firstOrNull { it.id == entryId } ?: return
        if (!entry.interactionsEnabled) return
        if (entry.isLikedBy(com.pelvania.mobile.records.WorldActor.ME)) return
        if (!pendingLikeEntryIds.add(entryId)) return
        // A null or blank profile name falls back to the label. For example, "  x  " becomes "x",
        // and "   " becomes WorldActor.ME.label.
        val actorName = currentProfileName?.trim()?.takeIf { it.isNotEmpty() } ?: com.pelvania.mobile.records.WorldActor.ME.label
        state = state.toggleLike(entryId = entryId,
            actor = com.pelvania.mobile.records.WorldActor.ME,
            actorName = actorName,
        )
        persistUiState()
        persistCachedSnapshot()
        scope.launch {
            try {
                runCatching {
                    repository.likeEntry(entryId)
                }.onSuccess { remoteEntry ->
                    errorMessage = null
                    // The server's copy of the entry replaces the optimistic one.
                    state = state.upsertEntry(remoteEntry)
                    persistUiState()
                    persistCachedSnapshot()
                }.onFailure { throwable ->
                    if (throwable is CancellationException) throw throwable
                    state = state.toggleLike(entryId = entryId,
                        actor = com.pelvania.mobile.records.WorldActor.ME,
                        actorName = actorName,
                    )
                    persistUiState()
                    persistCachedSnapshot()
                    errorMessage = throwable.message ?: "暂时无法点赞这条动态"
                }
            } finally {
                // The finally block releases the guard on success, on failure and on cancellation.
                pendingLikeEntryIds.remove(entryId)
            }
        }
    }

    fun requestDeleteEntry(entryId: String) {
        // Only an entry that is present and deletable can open the delete dialog.
        if (state.entries.none { it.id == entryId && it.canDeleteFromWorld() }) return
        pendingDeleteEntryId = entryId
    }

    fun dismissDeleteEntryDialog() {
        pendingDeleteEntryId = null
    }

    fun confirmDeleteEntry() {
        val entryId = pendingDeleteEntryId ?: return
        val entry = state.entries.firstOrNull { it.id == entryId } ?: return
        pendingDeleteEntryId = null
        scope.launch {
            runCatching {
                repository.deleteEntry(entry)
            }.onSuccess {
                // The entry is removed from state only after the server confirms. Nothing is
                // removed optimistically.
                state = state.deleteEntry(entryId)
                persistUiState()
                persistCachedSnapshot()
            }.onFailure { throwable ->
                errorMessage = throwable.message ?: "暂时无法从二人世界移除这条内容"
            }
        }
    }

    fun showError(message: String) {
        errorMessage = message
    }

    fun updateCoverImage(localFilePath: String, mimeType: String?, fileName: String?) {
        // The local file shows as a preview at once. finishCoverImageUpdate replaces it on
        // success, and clearCoverImagePreview drops it on failure.
        state = state.setCoverImagePreview(localFilePath)
        persistUiState()
        scope.launch {
            runCatching {
                // A null mimeType is sent as an empty string.
                repository.updateCoverImage(localFilePath, mimeType.orEmpty(), fileName)
            }.onSuccess { coverImageUrl ->
                errorMessage = null
                state = state.finishCoverImageUpdate(coverImageUrl)
                persistUiState()
                persistCachedSnapshot()
            }.onFailure { throwable ->
                if (throwable is CancellationException) throw throwable
                state = state.clearCoverImagePreview()
                persistUiState()
                errorMessage = throwable.message ?: "暂时无法更新背景图"
            }
        }
    }

    /** True while the feed list is being scrolled, as the screen reports it. */
    var isListScrolling by mutableStateOf(false)
        private set

    fun setListScrollInProgress(inProgress: Boolean) {
        isListScrolling = inProgress
    }

    /**
     * Turning realtime on restarts the loop, so a loop that is already running is cancelled and
     * begins again with an immediate poll.
     */
    fun setRealtimeActive(active: Boolean) {
        realtimeActive = active
        if (active) {
            restartRealtimeLoop()
        } else {
            stopRealtimeLoop()
        }
    }

    /**
     * Cancelling the scope also ends the like, delete, cover and publish coroutines, which have no
     * stored jobs.
     */
    override fun onCleared() {
        super.onCleared()
        draftSyncJob?.cancel()
        loadMoreJob?.cancel()
        refreshJob?.cancel()
        stopRealtimeLoop()
        scope.cancel()
    }

    /**
     * Cancels any page load and the previous refresh, so only the newest response gets applied.
     * The cursor is dropped and the query source is recomputed from the current selection.
     */
    private fun refresh(initial: Boolean, replaceEntries: Boolean = true) {
        loadMoreJob?.cancel()
        refreshJob?.cancel()
        refreshJob = scope.launch {
            if (initial) {
                isLoading = true
            } else {
                isRefreshing = true
            }
            val querySource = com.pelvania.mobile.records.canonicalWorldFeedSourceFor(state.selectedSources)
            feedQuerySource = querySource
            feedHasMore = false
            feedNextCursor = null
            runCatching {
                repository.loadSnapshot(source = querySource)
            }.onSuccess { snapshot ->
                errorMessage = null
                applySnapshot(snapshot, replaceEntries = replaceEntries)
            }.onFailure { throwable ->
                if (throwable is CancellationException) throw throwable
                errorMessage = throwable.message ?: "暂时无法同步二人世界"
            }
            // Reached after success or failure, but not after cancellation, where the next refresh
            // sets its own flag.
            isLoading = false
            isRefreshing = false
            // Restarting makes polling use the new feedQuerySource and begin again right after the
            // refresh.
            if (realtimeActive) {
                restartRealtimeLoop()
            }
        }
    }

    private fun updateState(
        saveCachedSnapshot: Boolean = false,
        transform: (com.pelvania.mobile.records.WorldUiState) -> com.pelvania.mobile.records.WorldUiState,
    ) {
        state = transform(state)
        persistUiState()
        if (saveCachedSnapshot) {
            persistCachedSnapshot()
        }
    }

    /**
     * A debounce. Each edit cancels the pending job, and the draft captured at edit time is synced
     * 600 ms after the last edit. For example, edits at 0, 200 and 500 ms produce a single sync at
     * 1100 ms. Cancelling after the delay also cancels an in-flight sync call.
     */
    private fun scheduleDraftSync() {
        val mutationVersion = nextDraftMutationVersion()
        val draftSnapshot = state.composerDraft
        draftSyncJob?.cancel()
        draftSyncJob = scope.launch {
            delay(DRAFT_SYNC_DEBOUNCE_MS)
            syncDraft(mutationVersion, draftSnapshot)
        }
    }

    // Results only touch the UI while no newer draft mutation has happened.
    private suspend fun syncDraft(
        mutationVersion: Long,
        draftSnapshot: com.pelvania.mobile.records.WorldComposerDraft,
    ) {
        // Only the sync that still holds the latest version clears this flag. A newer sync owns it
        // otherwise.
        isSyncingDraft = true
        // A publishable draft is uploaded. Any other draft clears the remote one.
        if (draftSnapshot.canPublish()) {
            runCatching {
                repository.syncDraft(draftSnapshot)
            }.onSuccess { syncedDraft ->
                if (mutationVersion == draftMutationVersion) {
                    errorMessage = null
                    // The server result is merged into the current draft rather than replacing it.
                    state = state.replaceComposerDraft(com.pelvania.mobile.records.mergeSyncedWorldComposerDraft(state.composerDraft, syncedDraft),
                    )
                    persistUiState()
                }
            }.onFailure { throwable ->
                if (throwable is CancellationException) throw throwable
                if (mutationVersion == draftMutationVersion) {
                    errorMessage = throwable.message ?: "暂时无法同步草稿"
                }
            }
            if (mutationVersion == draftMutationVersion) {
                isSyncingDraft = false
            }
        } else {
            runCatching {
                repository.clearRemoteDraft()
            }.onSuccess {
                if (mutationVersion == draftMutationVersion) {
                    errorMessage = null
                }
            }.onFailure { throwable ->
                if (throwable is CancellationException) throw throwable
                if (mutationVersion == draftMutationVersion) {
                    errorMessage = throwable.message ?: "暂时无法清空草稿"
                }
            }
            if (mutationVersion == draftMutationVersion) {
                isSyncingDraft = false
            }
        }
    }

    /**
     * Both persist methods write synchronously to the store under identityKey.
     */
    private fun persistUiState() {
        store.saveUiState(identityKey, state.toPersistedState(filtersExpanded))
    }

    private fun persistCachedSnapshot() {
        store.saveCachedSnapshot(identityKey, state.toCachedSnapshot())
    }

    /**
     * Rebuilds state from the snapshot, then re-applies the current persisted UI state through
     * restoreWorldUiState. The snapshot's cover URL wins when it is non-null, and the current one
     * is kept otherwise. A local cover preview path is carried over so that it survives the
     * rebuild.
     */
    private fun applySnapshot(snapshot: WorldRemoteSnapshot, replaceEntries: Boolean = false) {
        val persistedState = state.toPersistedState(filtersExpanded)
        val preservedCoverLocalPath = state.coverImageLocalPath
        val preservedCoverImageUrl = snapshot.coverImageUrl ?: state.coverImageUrl
        val mergedEntries = if (replaceEntries) {
            snapshot.entries
        } else {
            state.mergeSnapshotEntries(snapshot.entries).entries
        }
        val base = baseState(
            summary = snapshot.summary,
            entries = mergedEntries,
            coverImageUrl = preservedCoverImageUrl,
        ).let {
            // The draft is chosen from the local and remote drafts by resolveDraftForRestore.
            it.replaceComposerDraft(resolveDraftForRestore(
                    persistedDraft = persistedState.composerDraft,
                    remoteDraft = snapshot.draft,
                ),
            )
        }
        state = com.pelvania.mobile.records.restoreWorldUiState(base, persistedState).let { restored ->
            if (preservedCoverLocalPath != null) {
                restored.copy(coverImageLocalPath = preservedCoverLocalPath)
            } else {
                restored
            }
        }
        feedHasMore = snapshot.hasMore
        feedNextCursor = snapshot.nextCursor
        // The snapshot's source string maps back to the first filter whose canonical source
        // matches it. A null or unmatched source keeps the current feedQuerySource.
        feedQuerySource = snapshot.source?.let { source ->
            com.pelvania.mobile.records.WorldSourceFilter.entries.firstOrNull { filter ->
                filter.canonicalWorldFeedSource() == source
            } ?: feedQuerySource
        } ?: feedQuerySource
        persistUiState()
        persistCachedSnapshot()
    }

    // Returns the delay in milliseconds before the next realtime poll.
    private suspend fun consumeRealtimeOnceInternal(): Long {
        if (!realtimeActive) return REALTIME_IDLE_BACKOFF_MS
        // Skipping while busy keeps a realtime snapshot from racing a refresh or publish that is
        // in progress.
        if (isLoading || isRefreshing || isPublishing) return REALTIME_EMPTY_BACKOFF_MS

        return try {
            val consumeResult = repository.consumeRealtimeSnapshot(source = feedQuerySource)
            consumeResult.snapshot?.let { snapshot ->
                errorMessage = null
                // The default replaceEntries = false merges the snapshot into the existing
                // entries.
                applySnapshot(snapshot)
            }
            when {
                consumeResult.failed > 0 -> REALTIME_FAILURE_BACKOFF_MS
                consumeResult.claimed == 0 -> REALTIME_EMPTY_BACKOFF_MS
                else -> REALTIME_POLL_INTERVAL_MS
            }
        } catch (throwable: Exception) {
            if (throwable is CancellationException) throw throwable
            errorMessage = throwable.message ?: "暂时无法同步二人世界"
            REALTIME_FAILURE_BACKOFF_MS
        }
    }

    private fun restartRealtimeLoop() {
        stopRealtimeLoop()
        if (!realtimeActive) return
        // Polls once at once and then forever. Each delay is a cancellation point, so
        // stopRealtimeLoop or the scope's cancellation ends the loop.
        realtimeJob = scope.launch {
            var nextDelayMs = consumeRealtimeOnceInternal()
            while (true) {
                delay(nextDelayMs)
                nextDelayMs = consumeRealtimeOnceInternal()
            }
        }
    }

    private fun stopRealtimeLoop() {
        realtimeJob?.cancel()
        realtimeJob = null
    }

    /**
     * Prefers persisted state combined with the cached snapshot. It falls back to the cached
     * snapshot with a default persisted state, then to an empty base state.
     */
    private fun initialUiState(): com.pelvania.mobile.records.WorldUiState {
        val restored = initialPersistedState?.let { persisted ->
            com.pelvania.mobile.records.restoreWorldUiState(
                baseState = baseState(),
                persistedState = persisted,
                cachedSnapshot = initialCachedSnapshot,
                preferCachedSnapshot = true,
            )
        }
        if (restored != null) return restored
        return initialCachedSnapshot?.let { cached ->
            com.pelvania.mobile.records.restoreWorldUiState(
                baseState = baseState(),
                persistedState = WorldPersistedState(),
                cachedSnapshot = cached,
                preferCachedSnapshot = true,
            )
        } ?: baseState()
    }

    /**
     * Both overloads build a WorldUiState with no draft or filters set here. This one uses
     * worldRemoteSummary and no cover URL.
     */
    private fun baseState(entries: List<com.pelvania.mobile.records.WorldEntry> = emptyList()): com.pelvania.mobile.records.WorldUiState {
        return baseState(
            summary = worldRemoteSummary(),
            entries = entries,
            coverImageUrl = null,
        )
    }

    private fun baseState(
        summary: WorldSummary,
        entries: List<com.pelvania.mobile.records.WorldEntry> = emptyList(),
        coverImageUrl: String? = null,
    ): com.pelvania.mobile.records.WorldUiState {
        return com.pelvania.mobile.records.WorldUiState(
            summary = summary,
            entries = entries,
            coverImageUrl = coverImageUrl,
        )
    }

    /**
     * Increments before returning, so the first version handed out is 1.
     */
    private fun nextDraftMutationVersion(): Long {
        draftMutationVersion += 1
        return draftMutationVersion
    }

    /**
     * If both drafts are publishable, they are merged. If only the remote draft is, the remote one
     * is used. In every other case, including a null remote draft, the persisted draft is kept.
     */
    private fun resolveDraftForRestore(
        persistedDraft: com.pelvania.mobile.records.WorldComposerDraft,
        remoteDraft: com.pelvania.mobile.records.WorldComposerDraft?,
    ): com.pelvania.mobile.records.WorldComposerDraft {
        return when {
            persistedDraft.canPublish() && remoteDraft?.canPublish() == true -> {
                com.pelvania.mobile.records.mergeSyncedWorldComposerDraft(persistedDraft, remoteDraft)
            }
            !persistedDraft.canPublish() && remoteDraft?.canPublish() == true -> {
                remoteDraft
            }
            else -> {
                persistedDraft
            }
        }
    }

    /**
     * Delays in milliseconds for the draft debounce and for the realtime poll and backoff cases.
     */
    companion object {
        private const val DRAFT_SYNC_DEBOUNCE_MS = 600L
        private const val REALTIME_POLL_INTERVAL_MS = 1_500L
        private const val REALTIME_EMPTY_BACKOFF_MS = 2_500L
        private const val REALTIME_FAILURE_BACKOFF_MS = 4_000L
        private const val REALTIME_IDLE_BACKOFF_MS = 5_000L
    }
}
