/*
 * Holds the relationship handbook screen state in one StateFlow and turns user actions into
 * snapshot changes that are written locally and then sent remotely through the repository. Full
 * loads and silent refreshes replace the whole snapshot. Edits to a single entry go through
 * commitActiveEditingDraft and enqueueStructuredSave, while adds, deletes, moves and wish
 * transitions go through mutate, which persists an optimistic snapshot locally before running the
 * remote action. Three counters are shared by these coroutines: structuredMutationGeneration drops
 * results that were superseded, editingSessionGeneration shows whether the user moved to another
 * entry meanwhile, and localDraftWriteGeneration lets stale keystroke writes give way.
 */
package com.pelvania.mobile.handbook

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.pelvania.mobile.app.defaultMobileViewModelDispatcher
import com.pelvania.mobile.releaseUiFailureMessage
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The constructor is internal, so code outside this module obtains instances through the companion
 * factories; the dispatcher parameter decides where the private scope runs its coroutines.
 */
class RelationshipHandbookViewModel internal constructor(
    private val repository: RelationshipHandbookRepository,
    private val dispatcher: CoroutineDispatcher = defaultMobileViewModelDispatcher(),
) : ViewModel() {
    /**
     * A private scope rather than the lifecycle one; the SupervisorJob keeps one failed child from
     * cancelling its siblings, and onCleared cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    private val _state = MutableStateFlow(RelationshipHandbookUiState())
    /**
     * Every local snapshot write in this class goes through withLocalPersistence on this single
     * instance, and every remote save goes through its withRemoteMutation.
     */
    private val persistenceCoordinator = JournalPersistenceCoordinator()
    val state: StateFlow<RelationshipHandbookUiState> = _state.asStateFlow()

    /**
     * The snapshot captured when a new editing session begins; cancelEditing writes it back
     * locally, and commits, discards and merged snapshots reset it to null.
     */
    private var editingBaseSnapshot: RelationshipHandbookSnapshot? = null
    /**
     * Raised by load, cancelActiveLoads and mutate, and by commitActiveEditingDraft when the draft
     * really changed the snapshot; a coroutine that captured an older value discards its result.
     */
    private var structuredMutationGeneration = 0L
    // 编辑会话世代：进入新条目、取消编辑、切换展开或显式处置正在编辑的条目时 +1。
    // 用来判定后台保存结束时，用户是否已经换了一条在编辑——如果换了，
    // 就不能再去清掉用户那条新内容的编辑态。
    private var editingSessionGeneration = 0L
    // 本地草稿写入世代：每次写入或结束编辑都会 +1，落后于新输入的旧写入据此让出，避免旧值覆盖新值。
    private var localDraftWriteGeneration = 0L
    /**
     * The two job fields let a newer load cancel the older one and let a refresh reuse one that is
     * still running; each job clears its own field only if it is still the current one.
     */
    private var loadJob: Job? = null
    private var silentRefreshJob: Job? = null
    /**
     * Wall-clock time at which the last silent refresh coroutine began running, used to throttle
     * refreshes that are not forced.
     */
    private var lastSilentRefreshStartedAtMs = 0L

    /**
     * Starts a fresh load and returns its job. Example: load A captures generation 5, then load B
     * cancels A and captures 6. If A's repository call still returns, 5 != 6, so A's snapshot is
     * dropped and only B's result reaches the state.
     */
    fun load(): Job {
        loadJob?.cancel()
        structuredMutationGeneration += 1L
        val generation = structuredMutationGeneration
        _state.value = _state.value.copy(
            loading = true,
            errorMessage = null,
        )
        // Declared before assignment so the coroutine body can compare the field against its own
        // job in finally.
        lateinit var nextLoadJob: Job
        nextLoadJob = scope.launch {
            try {
                val snapshot = repository.load()
                // 若 generation 已变化，说明清账号或其它加载已重置或替换状态，必须丢弃本轮旧 snapshot。
                if (structuredMutationGeneration == generation) {
                    _state.value = mergedStateWithSnapshot(snapshot)
                }
            } catch (error: CancellationException) {
                // Rethrown so that cancelling an older load ends quietly instead of showing the
                // failure message.
                throw error
            } catch (error: Exception) {
                // The error is shown only while this load is still current, and it also clears
                // saving and syncing so the screen does not stay busy.
                if (structuredMutationGeneration == generation) {
                    _state.value = _state.value.copy(
                        loading = false,
                        saving = false,
                        syncing = false,
                        errorMessage = releaseUiFailureMessage(error, "关系手账暂时加载失败，请稍后再试。"),
                    )
                }
            } finally {
                // A cancelled older job can finish after a newer load was stored; this identity
                // check stops it from clearing the newer reference.
                if (loadJob === nextLoadJob) {
                    loadJob = null
                }
            }
        }
        loadJob = nextLoadJob
        return nextLoadJob
    }

    /**
     * Cancels everything first so no late result can refill the data of an account that is no
     * longer bound, then starts over from a default state that is not loading.
     */
    fun resetForUnbound() {
        cancelActiveLoads()
        _state.value = RelationshipHandbookUiState(
            loading = false,
        )
    }

    /**
     * The generation bump invalidates more than loads: pending mutate and enqueueStructuredSave
     * coroutines compare against the same counter, so their late results are ignored too.
     */
    fun cancelActiveLoads() {
        structuredMutationGeneration += 1L
        loadJob?.cancel()
        silentRefreshJob?.cancel()
        loadJob = null
        silentRefreshJob = null
        _state.value = _state.value.copy(loading = false, syncing = false)
    }

    /**
     * Background reload that never shows an error. Unless forced, it is skipped while loading,
     * saving, syncing, editing or showing expanded actions, it reuses a running refresh, and it is
     * throttled to one start per 1.5 s. Example: last start at 10_000 ms and a call at 11_200 ms
     * gives 1_200 < 1_500, so it is skipped; a call at 11_600 ms goes ahead.
     */
    fun refreshSilently(force: Boolean = false): Job {
        val currentState = _state.value
        if (
            !force &&
            (
                currentState.loading ||
                    currentState.saving ||
                    currentState.syncing ||
                    currentState.editingEntryId != null ||
                    currentState.expandedEntryId != null
                )
        ) {
            // A finished job is returned so callers can always join or ignore the result the same
            // way.
            return completedJob()
        }
        val existingJob = silentRefreshJob
        // With force set, a second refresh can start next to a running one; the field then tracks
        // only the newest job.
        if (!force && existingJob?.isActive == true) {
            return existingJob
        }
        val now = System.currentTimeMillis()
        // The stamp is written when the coroutine starts running rather than at call time, so
        // calls made before the first refresh actually begins are not throttled by it.
        if (!force && now - lastSilentRefreshStartedAtMs < 1_500L) {
            return completedJob()
        }
        lateinit var refreshJob: Job
        refreshJob = scope.launch {
            lastSilentRefreshStartedAtMs = System.currentTimeMillis()
            try {
                val snapshot = repository.load()
                // State is read again after the network call because the user may have started
                // editing or saving meanwhile. A snapshot for the same handbook is applied only if
                // its revision is not lower. Example: local revision 7 and fetched revision 6
                // means it is dropped; fetched 7 or 8 means it is applied.
                val latestState = _state.value
                if (
                    !latestState.saving &&
                    !latestState.syncing &&
                    latestState.editingEntryId == null &&
                    latestState.expandedEntryId == null &&
                    (
                        latestState.snapshot.handbookId != snapshot.handbookId ||
                            latestState.snapshot.revision <= snapshot.revision
                        )
                ) {
                    _state.value = mergedStateWithSnapshot(snapshot)
                }
            } catch (_: Exception) {
                // Keep the book visible. An explicit load or mutation owns the visible recovery path.
            } finally {
                if (silentRefreshJob === refreshJob) {
                    silentRefreshJob = null
                }
            }
        }
        silentRefreshJob = refreshJob
        return refreshJob
    }

    /**
     * Ignored while saving or for a page that is not visible. Any open draft is committed and
     * queued for remote save before the page changes, so leaving a page never loses typed text.
     */
    fun selectPage(page: RelationshipHandbookPageKey) {
        if (_state.value.saving) return
        if (page !in _state.value.visiblePages) return
        commitActiveEditingDraft(enqueueRemote = true)
        // The state is read again here because the commit above may already have replaced the
        // snapshot.
        _state.value = _state.value.copy(
            currentPage = page,
            expandedEntryId = null,
            editingEntryId = null,
            editingKind = null,
            editingText = "",
            editingCursorOffset = null,
        )
    }

    fun goToPreviousPage() {
        val visiblePages = _state.value.visiblePages
        // indexOf gives -1 when the current page is no longer visible, and coerceAtLeast(0) then
        // treats it as the first page. Example: visible [A, B, C] with the current page missing
        // gives index 0, so previous does nothing and next goes to B.
        val currentIndex = visiblePages.indexOf(_state.value.currentPage).coerceAtLeast(0)
        if (currentIndex > 0) {
            selectPage(visiblePages[currentIndex - 1])
        }
    }

    fun goToNextPage() {
        val visiblePages = _state.value.visiblePages
        val currentIndex = visiblePages.indexOf(_state.value.currentPage).coerceAtLeast(0)
        if (currentIndex < visiblePages.lastIndex) {
            selectPage(visiblePages[currentIndex + 1])
        }
    }

    fun dismissError() {
        _state.value = _state.value.copy(errorMessage = null)
    }

    /**
     * While an entry is being edited its expanded actions stay open; only a plain expansion is
     * closed.
     */
    fun dismissExpandedActions() {
        if (_state.value.editingEntryId != null) return
        if (_state.value.expandedEntryId == null) return
        _state.value = _state.value.copy(expandedEntryId = null)
    }

    /**
     * These three setters only change the state text; the submit methods later read it from there.
     */
    fun updateManualDraftText(value: String) {
        _state.value = _state.value.copy(manualDraftText = value)
    }

    fun updatePreferenceDraftText(value: String) {
        _state.value = _state.value.copy(preferenceDraftText = value)
    }

    fun updateWishDraftText(value: String) {
        _state.value = _state.value.copy(wishDraftText = value)
    }

    /**
     * Tapping the expanded entry again collapses it, and tapping another entry moves the
     * expansion. An open draft is committed first, and the session counter is bumped only if
     * editing was active, so a save still running for that draft sees that its session has ended.
     */
    fun toggleExpanded(entryId: String) {
        if (_state.value.saving) return
        val hadEditing = _state.value.editingEntryId != null
        commitActiveEditingDraft(enqueueRemote = true)
        if (hadEditing) editingSessionGeneration += 1L
        val current = _state.value
        _state.value = current.copy(
            expandedEntryId = if (current.expandedEntryId == entryId) null else entryId,
            editingEntryId = null,
            editingKind = null,
            editingText = "",
            editingCursorOffset = null,
        )
    }

    /**
     * Entries that are missing or owned by another account cannot be edited; the call simply does
     * nothing.
     */
    fun startManualEdit(entryId: String, cursorOffset: Int? = null) {
        val entry = _state.value.snapshot.manualEntries.firstOrNull { it.entryId == entryId } ?: return
        if (entry.ownerAccountId != _state.value.snapshot.currentAccountId) return
        startEditing(entryId, RelationshipHandbookEditableKind.MANUAL, entry.text, cursorOffset)
    }

    fun startPreferenceEdit(entryId: String, cursorOffset: Int? = null) {
        val entry = _state.value.snapshot.preferenceEntries.firstOrNull { it.entryId == entryId } ?: return
        if (entry.ownerAccountId != _state.value.snapshot.currentAccountId) return
        startEditing(entryId, RelationshipHandbookEditableKind.PREFERENCE, entry.text, cursorOffset)
    }

    fun startWishEdit(entryId: String, cursorOffset: Int? = null) {
        val entry = _state.value.snapshot.wishEntries.firstOrNull { it.entryId == entryId } ?: return
        if (entry.ownerAccountId != _state.value.snapshot.currentAccountId) return
        // Wishes that are completed or waiting for a completion or deletion confirmation are
        // locked against text edits.
        if (
            entry.state == RelationshipHandbookWishState.COMPLETED ||
            entry.state == RelationshipHandbookWishState.PENDING_COMPLETION ||
            entry.state == RelationshipHandbookWishState.PENDING_DELETION
        ) return
        startEditing(entryId, RelationshipHandbookEditableKind.WISH, entry.text, cursorOffset)
    }

    /**
     * Runs on every keystroke. Only editingText changes in the visible state; the snapshot with
     * the draft applied is written to local storage only, never to state or the remote side. The
     * kind string goes through valueOf, which throws for null or unknown names, so runCatching
     * turns those cases into an early return with no local write.
     */
    fun updateEditingText(value: String) {
        val current = _state.value
        _state.value = current.copy(editingText = value)
        val editingEntryId = current.editingEntryId ?: return
        val editingKind = runCatching {
            RelationshipHandbookEditableKind.valueOf(current.editingKind.orEmpty())
        }.getOrNull() ?: return
        // 内存态立即更新（不能等磁盘 I/O），保证键盘出字不卡顿。
        val updatedSnapshot = current.snapshot.commitEditableEntry(
            entryId = editingEntryId,
            kind = editingKind,
            currentAccountId = current.snapshot.currentAccountId,
            draftText = value,
        )
        // 键入时只在本地保住最新草稿，不向远端提交。
        localDraftWriteGeneration += 1L
        // Each keystroke captures its own number and checks it again inside the persistence block.
        // Example: keystrokes get 4, 5 and 6; if the blocks for 4 and 5 run after 6 was assigned,
        // they skip, and only the newest text is written.
        val draftWriteGeneration = localDraftWriteGeneration
        scope.launch {
            try {
                persistenceCoordinator.withLocalPersistence {
                    if (draftWriteGeneration != localDraftWriteGeneration) return@withLocalPersistence
                    repository.persistOptimisticSnapshot(updatedSnapshot)
                }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                // 本地草稿写盘单独排队，不能影响当前键入和稍后显式保存远端条目。
            }
        }
    }

    /**
     * Leaves editing at once. Both counters are bumped so pending keystroke writes skip and a save
     * still running for this session sees it has ended. The visible snapshot needs no rollback
     * because keystrokes never changed it; only local storage is reset to the base snapshot.
     */
    fun cancelEditing() {
        val baseSnapshot = editingBaseSnapshot
        editingSessionGeneration += 1L
        localDraftWriteGeneration += 1L
        editingBaseSnapshot = null
        _state.value = _state.value.copy(
            editingEntryId = null,
            editingKind = null,
            editingText = "",
            editingCursorOffset = null,
        )
        if (baseSnapshot != null) {
            // The restore runs only if no later draft write or commit has raised the counter, so
            // it cannot overwrite newer local content.
            val restoreGeneration = localDraftWriteGeneration
            scope.launch {
                try {
                    persistenceCoordinator.withLocalPersistence {
                        if (restoreGeneration == localDraftWriteGeneration) {
                            repository.restoreLocalSnapshot(baseSnapshot)
                        }
                    }
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                    // 取消编辑只需要立即退出界面；旧草稿清理失败时不能把用户卡在编辑态。
                }
            }
        }
    }

    /**
     * Blank drafts are ignored. The new entry gets a random id, version 1 and a section id derived
     * from the current entry count, and it is appended at the end. On success,
     * preserveUnsubmittedStructuredDraft compares the field's current text with the submitted text
     * to decide what stays in the input.
     */
    fun submitManualDraft() {
        if (_state.value.saving) return
        val draft = _state.value.manualDraftText
        if (draft.isBlank()) return
        val snapshot = _state.value.snapshot
        val nextEntries = snapshot.manualEntries + RelationshipHandbookManualEntry(
            entryId = UUID.randomUUID().toString(),
            ownerAccountId = snapshot.currentAccountId,
            text = draft,
            sectionId = nextManualSectionId(snapshot.manualEntries.size),
            version = 1,
        )
        mutate(
            action = {
                repository.saveManualEntries(
                    snapshot = snapshot,
                    entries = nextEntries,
                )
            },
            optimisticSnapshot = snapshot.copy(
                manualEntries = nextEntries,
            ),
            onSuccess = {
                mergedStateWithSnapshot(it).copy(
                    manualDraftText = preserveUnsubmittedStructuredDraft(
                        currentText = _state.value.manualDraftText,
                        submittedText = draft,
                    ),
                )
            },
            failureMessage = "关系说明书暂时保存失败，请稍后再试。",
        )
    }

    /**
     * Works like the manual submit; on success it also increments preferencePromptSeed.
     */
    fun submitPreferenceDraft() {
        if (_state.value.saving) return
        val draft = _state.value.preferenceDraftText
        if (draft.isBlank()) return
        val snapshot = _state.value.snapshot
        val nextEntries = snapshot.preferenceEntries + RelationshipHandbookPreferenceEntry(
            entryId = UUID.randomUUID().toString(),
            ownerAccountId = snapshot.currentAccountId,
            text = draft,
            version = 1,
            createdAt = Instant.now().toString(),
        )
        mutate(
            action = {
                repository.savePreferenceEntries(
                    snapshot = snapshot,
                    entries = nextEntries,
                )
            },
            optimisticSnapshot = snapshot.copy(
                preferenceEntries = nextEntries,
            ),
            onSuccess = {
                mergedStateWithSnapshot(it).copy(
                    preferenceDraftText = preserveUnsubmittedStructuredDraft(
                        currentText = _state.value.preferenceDraftText,
                        submittedText = draft,
                    ),
                    preferencePromptSeed = _state.value.preferencePromptSeed + 1,
                )
            },
            failureMessage = "偏好暂时保存失败，请稍后再试。",
        )
    }

    /**
     * New wishes begin in PENDING_APPROVAL, with the current account recorded as both owner and
     * requester.
     */
    fun submitWishDraft() {
        if (_state.value.saving) return
        val draft = _state.value.wishDraftText
        if (draft.isBlank()) return
        val snapshot = _state.value.snapshot
        val nextEntries = snapshot.wishEntries + RelationshipHandbookWishEntry(
            entryId = UUID.randomUUID().toString(),
            ownerAccountId = snapshot.currentAccountId,
            text = draft,
            state = RelationshipHandbookWishState.PENDING_APPROVAL,
            version = 1,
            createdAt = Instant.now().toString(),
            requestedByAccountId = snapshot.currentAccountId,
        )
        mutate(
            action = {
                repository.saveWishEntries(
                    snapshot = snapshot,
                    entries = nextEntries,
                )
            },
            optimisticSnapshot = snapshot.copy(
                wishEntries = nextEntries,
            ),
            onSuccess = {
                mergedStateWithSnapshot(it).copy(
                    wishDraftText = preserveUnsubmittedStructuredDraft(
                        currentText = _state.value.wishDraftText,
                        submittedText = draft,
                    ),
                )
            },
            failureMessage = "共同愿望暂时保存失败，请稍后再试。",
        )
    }

    /**
     * With no entry being edited, a submit only closes the expanded actions; otherwise the draft
     * is committed and queued for remote save.
     */
    fun submitEditing() {
        if (_state.value.editingEntryId == null) {
            dismissExpandedActions()
            return
        }
        commitActiveEditingDraft(enqueueRemote = true)
    }

    /**
     * If this entry is the one being edited, its draft is dropped rather than saved. Only an entry
     * owned by the current account is removed; when nothing was filtered out (unknown id or
     * another owner), the call stops before any save.
     */
    fun deleteManualEntry(entryId: String) {
        if (_state.value.saving) return
        discardEditingForExplicitAction(entryId)
        val snapshot = _state.value.snapshot
        val updatedEntries = snapshot.manualEntries.filterNot {
            it.entryId == entryId && it.ownerAccountId == snapshot.currentAccountId
        }
        if (updatedEntries.size == snapshot.manualEntries.size) return
        mutate(
            action = { repository.saveManualEntries(snapshot, updatedEntries) },
            optimisticSnapshot = snapshot.copy(manualEntries = updatedEntries),
            onSuccess = { mergedStateWithSnapshot(it) },
            failureMessage = "暂时无法删除这条说明。",
        )
    }

    /**
     * The open draft is committed without publishing or queueing, so the draft change and the move
     * travel together in one mutate call built on the optimistic snapshot, with the pre-edit
     * snapshot as the remote base. Each early return still queues a changed draft on its own so
     * the typed text is not lost.
     */
    fun moveManualEntry(entryId: String, direction: Int) {
        if (_state.value.saving) return
        val commit = commitActiveEditingDraft(enqueueRemote = false, publishState = false)
        val base = commit?.baseSnapshot ?: _state.value.snapshot
        val optimistic = commit?.optimisticSnapshot ?: base
        val currentIndex = optimistic.manualEntries.indexOfFirst {
            it.entryId == entryId && it.ownerAccountId == optimistic.currentAccountId
        }
        if (currentIndex < 0) {
            if (commit != null && commit.optimisticSnapshot != commit.baseSnapshot) {
                enqueueStructuredSave(commit)
            }
            return
        }
        val entries = optimistic.manualEntries.toMutableList()
        // A found index means the list is not empty, so lastIndex is at least 0 here. Example: [a,
        // b, c] with b moved by -1 gives 1 - 1 = 0 and [b, a, c]; moving a by -1 is clamped to 0,
        // equals the current index, and returns.
        val target = (currentIndex + direction).coerceIn(0, entries.lastIndex)
        if (target == currentIndex) {
            if (commit != null && commit.optimisticSnapshot != commit.baseSnapshot) {
                enqueueStructuredSave(commit)
            }
            return
        }
        val moved = entries.removeAt(currentIndex)
        entries.add(target, moved)
        mutate(
            action = { repository.saveManualEntries(base, entries) },
            optimisticSnapshot = optimistic.copy(manualEntries = entries),
            onSuccess = { mergedStateWithSnapshot(it) },
            failureMessage = "暂时无法调整这条说明的位置。",
        )
    }

    /**
     * Same rules as deleting a manual entry, applied to preference entries.
     */
    fun deletePreferenceEntry(entryId: String) {
        if (_state.value.saving) return
        discardEditingForExplicitAction(entryId)
        val snapshot = _state.value.snapshot
        val updatedEntries = snapshot.preferenceEntries.filterNot {
            it.entryId == entryId && it.ownerAccountId == snapshot.currentAccountId
        }
        if (updatedEntries.size == snapshot.preferenceEntries.size) return
        mutate(
            action = { repository.savePreferenceEntries(snapshot, updatedEntries) },
            optimisticSnapshot = snapshot.copy(preferenceEntries = updatedEntries),
            onSuccess = { mergedStateWithSnapshot(it) },
            failureMessage = "暂时无法删除这条偏好。",
        )
    }

    /**
     * Same flow as moveManualEntry, applied to preference entries.
     */
    fun movePreferenceEntry(entryId: String, direction: Int) {
        if (_state.value.saving) return
        val commit = commitActiveEditingDraft(enqueueRemote = false, publishState = false)
        val base = commit?.baseSnapshot ?: _state.value.snapshot
        val optimistic = commit?.optimisticSnapshot ?: base
        val currentIndex = optimistic.preferenceEntries.indexOfFirst {
            it.entryId == entryId && it.ownerAccountId == optimistic.currentAccountId
        }
        if (currentIndex < 0) {
            if (commit != null && commit.optimisticSnapshot != commit.baseSnapshot) {
                enqueueStructuredSave(commit)
            }
            return
        }
        val entries = optimistic.preferenceEntries.toMutableList()
        val target = (currentIndex + direction).coerceIn(0, entries.lastIndex)
        if (target == currentIndex) {
            if (commit != null && commit.optimisticSnapshot != commit.baseSnapshot) {
                enqueueStructuredSave(commit)
            }
            return
        }
        val moved = entries.removeAt(currentIndex)
        entries.add(target, moved)
        mutate(
            action = { repository.savePreferenceEntries(base, entries) },
            optimisticSnapshot = optimistic.copy(preferenceEntries = entries),
            onSuccess = { mergedStateWithSnapshot(it) },
            failureMessage = "暂时无法调整这条偏好的位置。",
        )
    }

    /**
     * Each wish action below builds a WishAction and passes it to mutateWish together with its own
     * failure text.
     */
    fun approveWish(entryId: String) {
        mutateWish(entryId, "暂时无法同意这条愿望。", WishAction.Approve)
    }

    /**
     * Another name for withdrawing a pending proposal.
     */
    fun deletePendingWish(entryId: String) = withdrawWishProposal(entryId)

    fun withdrawWishProposal(entryId: String) {
        mutateWish(entryId, "暂时无法撤回这条待批愿望。", WishAction.WithdrawProposal)
    }

    fun requestWishCompletion(entryId: String) {
        mutateWish(entryId, "暂时无法发起愿望达成确认。", WishAction.RequestCompletion)
    }

    fun confirmWishCompletion(entryId: String) {
        // The completion time is taken when the user confirms, not when the save finishes.
        val now = Instant.now().toString()
        mutateWish(entryId, "暂时无法确认愿望达成。", WishAction.ConfirmCompletion(now))
    }

    fun cancelWishCompletion(entryId: String) {
        mutateWish(entryId, "暂时无法取消这次达成确认。", WishAction.CancelCompletion)
    }

    fun requestWishDeletion(entryId: String) {
        mutateWish(entryId, "暂时无法发起删除确认。", WishAction.RequestDeletion)
    }

    fun withdrawWishDeletion(entryId: String) {
        mutateWish(entryId, "暂时无法撤回删除请求。", WishAction.WithdrawDeletion)
    }

    /**
     * Reordering happens only inside the group of visible wishes that share the moved wish's
     * state. Completed wishes and wishes owned by someone else (account ids are compared after
     * trimming) are not moved. Example: a group of 3 with the wish at index 2 and direction +1 is
     * clamped to 2 and returns without saving.
     */
    fun moveWish(entryId: String, direction: Int) {
        if (_state.value.saving) return
        val commit = commitActiveEditingDraft(enqueueRemote = false, publishState = false)
        val base = commit?.baseSnapshot ?: _state.value.snapshot
        val optimistic = commit?.optimisticSnapshot ?: base
        val moved = optimistic.wishEntries.firstOrNull { it.entryId == entryId } ?: run {
            if (commit != null && commit.optimisticSnapshot != commit.baseSnapshot) enqueueStructuredSave(commit)
            return
        }

        if (moved.state == RelationshipHandbookWishState.COMPLETED) {
            if (commit != null && commit.optimisticSnapshot != commit.baseSnapshot) enqueueStructuredSave(commit)
            return
        }

        val visibleWishEntries = optimistic.visibleWishEntries()
        if (moved.ownerAccountId.trim() != optimistic.currentAccountId.trim()) {
            if (commit != null && commit.optimisticSnapshot != commit.baseSnapshot) enqueueStructuredSave(commit)
            return
        }
        val group = visibleWishEntries.filter { it.state == moved.state }
        val currentIndex = group.indexOfFirst { it.entryId == entryId }
        if (currentIndex < 0) {
            if (commit != null && commit.optimisticSnapshot != commit.baseSnapshot) enqueueStructuredSave(commit)
            return
        }
        val target = (currentIndex + direction).coerceIn(0, group.lastIndex)
        if (target == currentIndex) {
            if (commit != null && commit.optimisticSnapshot != commit.baseSnapshot) enqueueStructuredSave(commit)
            return
        }

        val reorderedVisible = reorderRelationshipHandbookVisibleWishes(
            entries = visibleWishEntries,
            entryId = entryId,
            direction = direction,
            currentAccountId = optimistic.currentAccountId,
        )
        // Entries keep their positions in wishEntries; each one found in the reordered visible
        // list is replaced by that list's entry with the same id, and wishes that are not visible
        // stay unchanged.
        val reorderedById = reorderedVisible.associateBy { it.entryId }
        val entries = optimistic.wishEntries.map { reorderedById[it.entryId] ?: it }
        mutate(
            action = { repository.saveWishEntries(base, entries) },
            optimisticSnapshot = optimistic.copy(wishEntries = entries),
            onSuccess = { mergedStateWithSnapshot(it) },
            failureMessage = "暂时无法调整愿望的位置。",
        )
    }

    fun confirmWishDeletion(entryId: String) {
        mutateWish(entryId, "暂时无法确认删除这条愿望。", WishAction.ConfirmDeletion)
    }

    fun cancelWishDeletion(entryId: String) {
        mutateWish(entryId, "暂时无法取消删除确认。", WishAction.CancelDeletion)
    }

    /**
     * WishStateMachine.transition decides the outcome for the current account. Rejected stops
     * after queueing any changed draft, Removed drops the wish, and Updated swaps in the returned
     * entry. The result is saved through mutate on top of the optimistic snapshot, with the
     * pre-edit snapshot as the base.
     */
    private fun mutateWish(
        entryId: String,
        failureMessage: String,
        action: WishAction,
    ) {
        if (_state.value.saving) return
        val commit = commitActiveEditingDraft(enqueueRemote = false, publishState = false)
        val base = commit?.baseSnapshot ?: _state.value.snapshot
        val optimistic = commit?.optimisticSnapshot ?: base
        val entry = optimistic.wishEntries.firstOrNull { it.entryId == entryId } ?: run {
            if (commit != null && commit.optimisticSnapshot != commit.baseSnapshot) enqueueStructuredSave(commit)
            return
        }

        val result = WishStateMachine.transition(
            entry = entry,
            actorAccountId = optimistic.currentAccountId,
            action = action,
        )

        if (result == WishMutationResult.Rejected) {
            if (commit != null && commit.optimisticSnapshot != commit.baseSnapshot) enqueueStructuredSave(commit)
            return
        }

        val entries = when (result) {
            WishMutationResult.Rejected -> return
            WishMutationResult.Removed -> optimistic.wishEntries.filterNot { it.entryId == entryId }
            is WishMutationResult.Updated -> {
                optimistic.wishEntries.map {
                    if (it.entryId == entryId) result.entry else it
                }
            }
        }
        mutate(
            action = {
                repository.saveWishEntries(
                    snapshot = base,
                    entries = entries,
                )
            },
            optimisticSnapshot = optimistic.copy(
                wishEntries = entries,
            ),
            onSuccess = { mergedStateWithSnapshot(it) },
            failureMessage = failureMessage,
        )
    }

    /**
     * Reopening the same entry and kind keeps the session. Any other start commits and queues the
     * previous draft, then bumps the session counter. The base snapshot is captured after that
     * commit, so cancelEditing later restores a snapshot that already contains the previous
     * entry's saved draft. resolveStructuredEditStart receives both the current and the requested
     * editing values and picks the text and cursor.
     */
    private fun startEditing(
        entryId: String,
        kind: RelationshipHandbookEditableKind,
        text: String,
        requestedCursor: Int? = null,
    ) {
        if (_state.value.saving) return
        val endedPreviousSession = !(
            _state.value.editingEntryId == entryId &&
                _state.value.editingKind == kind.name
            )

        if (endedPreviousSession) {
            commitActiveEditingDraft(enqueueRemote = true)
            editingSessionGeneration += 1L
        }

        val current = _state.value
        if (endedPreviousSession) editingBaseSnapshot = current.snapshot
        val selection = resolveStructuredEditStart(
            requestedText = text,
            requestedCursorOffset = requestedCursor,
            currentEntryId = current.editingEntryId,
            currentEditingKind = current.editingKind,
            currentEditingText = current.editingText,
            currentEditingCursorOffset = current.editingCursorOffset,
            targetEntryId = entryId,
            targetKind = kind,
        )
        _state.value = current.copy(
            expandedEntryId = entryId,
            editingEntryId = entryId,
            editingKind = kind.name,
            editingText = selection.text,
            editingCursorOffset = selection.cursorOffset,
        )
    }

    /**
     * Applies the draft to the snapshot and returns a commit record, or null when nothing is being
     * edited or the kind name does not parse. The generation is bumped only for a real change, so
     * committing unchanged text does not invalidate work in flight. Example: unchanged text gives
     * an equal snapshot and the same pending flag, so nothing is queued.
     */
    private fun commitActiveEditingDraft(
        enqueueRemote: Boolean,
        publishState: Boolean = true,
    ): StructuredEditCommit? {
        val current = _state.value
        val editingEntryId = current.editingEntryId ?: return null
        val editingKind = runCatching {
            RelationshipHandbookEditableKind.valueOf(current.editingKind.orEmpty())
        }.getOrNull() ?: return null
        val updatedSnapshot = current.snapshot.commitEditableEntry(
            entryId = editingEntryId,
            kind = editingKind,
            currentAccountId = current.snapshot.currentAccountId,
            draftText = current.editingText,
        )
        val generation = if (updatedSnapshot != current.snapshot) ++structuredMutationGeneration else structuredMutationGeneration
        val durableSnapshot = updatedSnapshot.copy(
            hasPendingLocalChanges = updatedSnapshot != current.snapshot || updatedSnapshot.hasPendingLocalChanges,
        )
        val commit = StructuredEditCommit(
            baseSnapshot = current.snapshot,
            optimisticSnapshot = durableSnapshot,
            kind = editingKind,
            generation = generation,
            entryId = editingEntryId,
            editingSessionGeneration = editingSessionGeneration,
        )
        // Bumped so keystroke writes still queued skip instead of writing an older draft over the
        // committed snapshot.
        localDraftWriteGeneration += 1L
        // Callers that fold the commit into their own mutate pass false here and leave the editing
        // fields in place until that mutate finishes.
        if (publishState) {
            _state.value = current.copy(
                snapshot = durableSnapshot,
                expandedEntryId = null,
                editingEntryId = null,
                editingKind = null,
                editingText = "",
                editingCursorOffset = null,
            )
        }
        editingBaseSnapshot = null
        if (enqueueRemote && durableSnapshot != current.snapshot) {
            enqueueStructuredSave(commit)
        }
        return commit
    }

    private fun enqueueIfChanged(commit: StructuredEditCommit?) {
        if (commit != null && commit.optimisticSnapshot != commit.baseSnapshot) {
            enqueueStructuredSave(commit)
        }
    }

    // 正在编辑的条目被显式动作（删除等）处置时，直接关闭编辑态、丢弃草稿，
    // 并让编辑会话与本地草稿世代 +1，使旧的后台写入失效。
    private fun discardEditingForExplicitAction(entryId: String) {
        // Acts only when the entry being disposed of is the one under edit; the bumps invalidate
        // that session's pending save outcome and its draft writes.
        if (_state.value.editingEntryId != entryId) return
        editingSessionGeneration += 1L
        localDraftWriteGeneration += 1L
        editingBaseSnapshot = null
        _state.value = _state.value.copy(
            expandedEntryId = null,
            editingEntryId = null,
            editingKind = null,
            editingText = "",
            editingCursorOffset = null,
        )
    }

    /**
     * Writes the optimistic snapshot locally, then sends it remotely with saveEntry against the
     * base. On failure, the message says whether the content is at least kept on the device.
     */
    private fun enqueueStructuredSave(commit: StructuredEditCommit) {
        _state.value = _state.value.copy(syncing = true)
        scope.launch {
            var persistedLocally = false
            try {
                persistenceCoordinator.withLocalPersistence {
                    repository.persistOptimisticSnapshot(commit.optimisticSnapshot)
                }
                persistedLocally = true
                val latest = persistenceCoordinator.withRemoteMutation {
                    repository.saveEntry(
                        baseSnapshot = commit.baseSnapshot,
                        optimisticSnapshot = commit.optimisticSnapshot,
                        kind = commit.kind,
                    )
                }
                // The result is applied only while no newer mutation has begun and the visible
                // snapshot is still this commit's optimistic or base snapshot. Example: the commit
                // holds generation 9 and the user starts a mutate that raises it to 10, so the
                // remote result is dropped.
                val latestState = _state.value
                if (
                    structuredMutationGeneration != commit.generation ||
                    (latestState.snapshot != commit.optimisticSnapshot && latestState.snapshot != commit.baseSnapshot)
                ) return@launch
                // The editing fields are cleared only if shouldClearStructuredEditAfterSave,
                // comparing the committed entry and session with the current ones, allows it, so a
                // newer edit on another entry survives this save.
                val clearEditingSession = shouldClearStructuredEditAfterSave(
                    committedEntryId = commit.entryId,
                    committedSessionGeneration = commit.editingSessionGeneration,
                    currentEntryId = latestState.editingEntryId,
                    currentSessionGeneration = editingSessionGeneration,
                )
                _state.value = latestState.copy(
                    snapshot = latest,
                    syncing = false,
                    errorMessage = null,
                    expandedEntryId = if (clearEditingSession) null else latestState.expandedEntryId,
                    editingEntryId = if (clearEditingSession) null else latestState.editingEntryId,
                    editingKind = if (clearEditingSession) null else latestState.editingKind,
                    editingText = if (clearEditingSession) "" else latestState.editingText,
                    editingCursorOffset = if (clearEditingSession) null else latestState.editingCursorOffset,
                )
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (structuredMutationGeneration != commit.generation) return@launch
                val latestState = _state.value
                _state.value = latestState.copy(
                    syncing = false,
                    errorMessage = if (persistedLocally) "内容已保留在本机，联网后会继续同步。" else releaseUiFailureMessage(error, "内容暂时保存失败，请稍后再试。"),
                )
            }
        }
    }

    /**
     * Ignored while a save is running. It bumps the generation, marks the snapshot as having
     * pending local changes, persists it, and only then publishes the accepted state and runs the
     * remote action. Whenever a newer generation appears at any stage, only saving is cleared and
     * the newer work keeps control of the state.
     */
    private fun mutate(
        action: suspend () -> RelationshipHandbookSnapshot,
        optimisticSnapshot: RelationshipHandbookSnapshot,
        onSuccess: (RelationshipHandbookSnapshot) -> RelationshipHandbookUiState,
        failureMessage: String,
    ) {
        // A second tap must not cancel the first.
        if (_state.value.saving) return
        structuredMutationGeneration += 1L
        val generation = structuredMutationGeneration
        val localSnapshot = optimisticSnapshot.copy(hasPendingLocalChanges = true)
        _state.value = _state.value.beginRelationshipHandbookMutation()
        scope.launch {
            var persistedLocally = false
            try {
                persistenceCoordinator.withLocalPersistence {
                    repository.persistOptimisticSnapshot(localSnapshot)
                }
                persistedLocally = true
                if (!shouldApplyRelationshipHandbookMutation(generation, structuredMutationGeneration)) {
                    _state.value = _state.value.copy(saving = false)
                    return@launch
                }
                // Local durability is confirmed before the accepted state is published.
                _state.value = stateAfterLocalRelationshipMutationAccepted(_state.value, localSnapshot)
                val latest = persistenceCoordinator.withRemoteMutation { action() }
                val latestState = _state.value
                if (!shouldApplyRelationshipHandbookMutation(generation, structuredMutationGeneration)) {
                    _state.value = latestState.copy(saving = false)
                    return@launch
                }
                // On success, onSuccess builds the state from the remote snapshot, and all editing
                // and expansion is closed on top of it.
                _state.value = onSuccess(latest).copy(
                    loading = false,
                    saving = false,
                    syncing = false,
                    errorMessage = null,
                    editingEntryId = null,
                    editingKind = null,
                    editingText = "",
                    editingCursorOffset = null,
                    expandedEntryId = null,
                )
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (!shouldApplyRelationshipHandbookMutation(generation, structuredMutationGeneration)) {
                    _state.value = _state.value.copy(saving = false)
                    return@launch
                }
                val latestState = _state.value
                // When the local write succeeded, a note is appended to the failure text saying
                // the content stays on the device for a later sync.
                _state.value = latestState.copy(
                    loading = false,
                    saving = false,
                    syncing = false,
                    errorMessage = releaseUiFailureMessage(error, failureMessage) +
                        if (persistedLocally) " 内容已保留在本机，联网后可继续同步。" else "",
                )
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Ends every load, refresh, save and draft write this instance launched.
        scope.cancel()
    }

    // A job with nothing to do, returned when a silent refresh is skipped.
    private fun completedJob(): Job = scope.launch { }

    /**
     * Installs a snapshot and ends any editing session, dropping the base snapshot. The current
     * page is kept if it is still visible, otherwise the first visible page is used, and MANUAL
     * when none is visible. Example: current page WISH with visible [MANUAL, PREFERENCE] gives
     * MANUAL.
     */
    private fun mergedStateWithSnapshot(snapshot: RelationshipHandbookSnapshot): RelationshipHandbookUiState {
        val current = _state.value
        editingBaseSnapshot = null
        val visiblePages = handbookVisiblePages(snapshot)
        val page = current.currentPage.takeIf { it in visiblePages }
            ?: visiblePages.firstOrNull()
            ?: RelationshipHandbookPageKey.MANUAL
        return current.copy(
            snapshot = snapshot,
            currentPage = page,
            loading = false,
            saving = false,
            syncing = false,
            errorMessage = null,
            expandedEntryId = null,
            editingEntryId = null,
            editingKind = null,
            editingText = "",
            editingCursorOffset = null,
        )
    }

    companion object {
        /**
         * Builds the repository from the Android context and passes it to the internal overload.
         */
        fun factory(context: Context): ViewModelProvider.Factory {
            return factory(RelationshipHandbookRepository.fromContext(context))
        }

        /**
         * Code inside the module can use this overload to supply a repository directly.
         */
        internal fun factory(repository: RelationshipHandbookRepository): ViewModelProvider.Factory {
            return RelationshipHandbookViewModelFactory(repository)
        }
    }

}
