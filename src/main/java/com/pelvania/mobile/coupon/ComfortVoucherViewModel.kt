/*
 * Holds the UI state for a voucher screen as one immutable state object in a StateFlow, and runs
 * inventory loads and create/use actions on its own coroutine scope. Loads and refreshes get a
 * snapshot through loadInventory, which goes to the shared inventory coordinator when one is
 * present and to the repository otherwise. Each create or use first prepares a journal entry when
 * both a response scope and a journal exist. It then calls the repository and re-reads inventory
 * through refreshAfterMutation, records the outcome in the journal, and writes the result into
 * state. The actionBusy flag allows only one mutation at a time and stops background refreshes
 * from overwriting a mutation's result; after a successful load, recovery of an earlier journaled
 * mutation may run.
 */
package com.pelvania.mobile.coupon

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.pelvania.mobile.PelvaniaApplication
import com.pelvania.mobile.app.defaultMobileViewModelDispatcher
import com.pelvania.mobile.releaseUiFailureMessage
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * idempotencyKeyFactory is used only when no journal entry supplies a key, and the default
 * scopeReader returns null, which turns off both journaling and recovery.
 */
class ComfortVoucherViewModel(
    private val repository: ComfortVoucherDataSource,
    private val dispatcher: CoroutineDispatcher = defaultMobileViewModelDispatcher(),
    private val idempotencyKeyFactory: () -> String = { "comfort-coupon-${UUID.randomUUID()}" },
    private val inventoryCoordinator: ComfortVoucherInventoryCoordinator? = null,
    private val mutationJournal: ComfortVoucherMutationJournal? = null,
    private val scopeReader: () -> ComfortVoucherResponseScope? = { null },
) : ViewModel() {
    // Every coroutine here is a child of this scope, so resetForUnbound can stop them all with
    // cancelChildren and onCleared ends them with cancel; the SupervisorJob keeps one child's
    // failure from cancelling its siblings.
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    // Exists only when a journal was supplied; its refresh callback reuses loadInventory with the
    // MUTATION_SUCCESS reason.
    private val mutationRecovery = mutationJournal?.let { journal ->
        ComfortVoucherMutationRecovery(
            repository = repository,
            journal = journal,
            scopeReader = scopeReader,
            refreshInventory = { loadInventory(ComfortVoucherRefreshReason.MUTATION_SUCCESS) },
        )
    }
    private val _state = MutableStateFlow(ComfortVoucherUiState())
    // Tracks only jobs started by load(); jobs from refresh() are never stored here.
    private var loadJob: Job? = null
    val state: StateFlow<ComfortVoucherUiState> = _state.asStateFlow()

    // Cancels any earlier load, marks loading synchronously, and returns the new job so callers
    // can join it.
    fun load(): Job {
        loadJob?.cancel()
        _state.value = _state.value.copy(loading = true, errorMessage = null)
        // Declared before launch so that the coroutine's finally block can compare the tracked job
        // against its own job.
        lateinit var nextLoadJob: Job
        nextLoadJob = scope.launch {
            try {
                val snapshot = loadInventory(ComfortVoucherRefreshReason.INITIAL_ENTRY)
                _state.value = _state.value.copy(
                    snapshot = snapshot,
                    loading = false,
                    errorMessage = null,
                )
                // Recovery is tried only after a successful load, and only when both a response
                // scope and a recovery helper exist.
                val responseScope = scopeReader()
                val recovery = mutationRecovery
                if (responseScope != null && recovery != null) {
                    // A null result leaves state untouched, and a null result snapshot keeps the
                    // current one. outcomeUnknown takes precedence over syncPending when the
                    // message is chosen.
                    recovery.recover(responseScope)?.let { result ->
                        _state.value = _state.value.copy(
                            snapshot = result.snapshot ?: _state.value.snapshot,
                            loading = false,
                            actionBusy = false,
                            errorMessage = when {
                                result.outcomeUnknown -> "上次哄哄券操作结果未知，请稍后重试。"
                                result.syncPending -> "上次操作已完成，库存稍后同步。"
                                else -> null
                            },
                        )
                    }
                }
            } catch (error: CancellationException) {
                // Rethrown so that cancellation ends the coroutine instead of being shown as a
                // load failure by the catch below.
                throw error
            } catch (error: Exception) {
                // A failed load keeps the previous snapshot; only the loading flag and the message
                // change.
                _state.value = _state.value.copy(
                    loading = false,
                    errorMessage = releaseUiFailureMessage(error, "哄哄券暂时加载失败，请稍后再试。"),
                )
            } finally {
                // Only clear the tracked job if no newer load has replaced it.
                if (loadJob === nextLoadJob) {
                    loadJob = null
                }
            }
        }
        // Assigned after launch returns, so the next load() call cancels this job at its first
        // line.
        loadJob = nextLoadJob
        return nextLoadJob
    }

    // These jobs are not tracked, so cancelActiveLoads does not stop them. When several run at
    // once, each writes its snapshot as it finishes.
    fun refresh(
        reason: ComfortVoucherRefreshReason,
        resourceId: String? = null,
    ): Job {
        // Set before launch, so the UI shows loading at once.
        _state.value = _state.value.copy(loading = true, errorMessage = null)
        return scope.launch {
            try {
                val snapshot = loadInventory(reason, resourceId)
                // While a create/use is running, this snapshot is dropped so
                // it cannot overwrite the state that the mutation writes when it finishes.
                if (!_state.value.actionBusy) {
                    _state.value = _state.value.copy(
                        snapshot = snapshot,
                        loading = false,
                        errorMessage = null,
                    )
                } else {
                    // Clears only the loading flag and leaves the snapshot and message for the
                    // running mutation to set.
                    _state.value = _state.value.copy(loading = false)
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                _state.value = _state.value.copy(
                    loading = false,
                    errorMessage = releaseUiFailureMessage(error, "哄哄券暂时加载失败，请稍后再试。"),
                )
            }
        }
    }

    // Cancels only the load() job and clears the loading flag.
    fun cancelActiveLoads() {
        loadJob?.cancel()
        loadJob = null
        _state.value = _state.value.copy(loading = false)
    }

    // The state is replaced last, after all running coroutines are cancelled, so the reset state
    // is what remains.
    fun resetForUnbound() {
        cancelActiveLoads()
        scope.coroutineContext.cancelChildren()
        _state.value = ComfortVoucherUiState()
    }

    // The id is trimmed and a blank id is ignored. Toggling the expanded id again collapses it:
    // with "a" expanded, " a " gives null and "b" gives "b".
    fun toggleCouponExpansion(couponId: String) {
        val normalized = couponId.trim()
        if (normalized.isEmpty()) return
        _state.value = _state.value.copy(
            expandedCouponId = if (_state.value.expandedCouponId == normalized) null else normalized,
        )
    }

    fun dismissExpandedCoupon() {
        if (_state.value.expandedCouponId == null) return
        _state.value = _state.value.copy(expandedCouponId = null)
    }

    // Opening the history dialog also collapses any expanded coupon.
    fun openHistoryDialog() {
        _state.value = _state.value.copy(
            showHistoryDialog = true,
            expandedCouponId = null,
        )
    }

    fun dismissHistoryDialog() {
        _state.value = _state.value.copy(showHistoryDialog = false)
    }

    // Clears any shown error along with collapsing the expanded coupon.
    fun openSendDialog() {
        _state.value = _state.value.copy(
            showSendDialog = true,
            expandedCouponId = null,
            errorMessage = null,
        )
    }

    // The drafts are cleared, so the dialog opens empty next time.
    fun dismissSendDialog() {
        _state.value = _state.value.copy(
            showSendDialog = false,
            sendTitleDraft = "",
            sendReasonDraft = "",
        )
    }

    fun updateSendTitleDraft(value: String) {
        _state.value = _state.value.copy(sendTitleDraft = value)
    }

    fun updateSendReasonDraft(value: String) {
        _state.value = _state.value.copy(sendReasonDraft = value)
    }

    // A blank id, or a call while another mutation is busy, does nothing and returns an already
    // completed job, so callers can always join the result.
    fun useCoupon(couponId: String): Job {
        val normalizedCouponId = couponId.trim()
        if (normalizedCouponId.isEmpty() || _state.value.actionBusy) {
            return completedJob()
        }
        // The chosen id goes into state first, and submitPendingUseCoupon reads it back from
        // there.
        _state.value = _state.value.copy(pendingUseCouponId = normalizedCouponId)
        return submitPendingUseCoupon()
    }

    fun createCoupon(): Job {
        if (_state.value.actionBusy) return completedJob()
        val validation = ComfortVoucherValidation.validateCreate(
            title = _state.value.sendTitleDraft,
            reason = _state.value.sendReasonDraft,
        )
        if (!validation.isValid) {
            // When both fields fail validation, the title error is shown.
            _state.value = _state.value.copy(errorMessage = validation.titleError ?: validation.reasonError)
            return completedJob()
        }
        val title = validation.title
        val reason = validation.reason
        // Set before launch, so a second call made before the coroutine starts is rejected by the
        // actionBusy check.
        _state.value = _state.value.copy(actionBusy = true, errorMessage = null)
        return scope.launch {
            val operation = prepareMutation(
                kind = ComfortVoucherMutationKind.CREATE,
                businessId = "create",
                canonicalPayload = "${title.length}:$title|${reason.length}:$reason",
            )
            try {
                val result = repository.createCouponResult(
                    title = title,
                    reason = reason,
                    idempotencyKey = operation?.idempotencyKey ?: idempotencyKeyFactory(),
                )
                // The first value is the snapshot to show, which may be null; the second tells
                // whether inventory sync is still pending.
                val refreshed = refreshAfterMutation(result)
                val snapshot = refreshed.first
                val syncPending = refreshed.second
                // The journal is updated only when prepareMutation returned an entry; the
                // sync-pending mark follows the success mark.
                operation?.let {
                    mutationJournal?.markSucceeded(
                        operationId = it.operationId,
                        serverCouponId = result.createResponse?.coupon?.couponId,
                        serverCardId = result.createResponse?.awardCard?.cardId,
                        threadId = result.navigationTarget?.threadId,
                        replayed = result.createResponse?.idempotency?.replayed == true,
                        replayState = result.createResponse?.idempotency?.replayState,
                    )
                    if (syncPending) mutationJournal?.markSyncPending(it.operationId)
                }
                // On success the dialog closes and the drafts are cleared, and a null snapshot
                // keeps the current one.
                _state.value = _state.value.copy(
                    snapshot = snapshot ?: _state.value.snapshot,
                    loading = false,
                    actionBusy = false,
                    errorMessage = if (syncPending) "已发送成功，库存稍后同步。" else null,
                    showSendDialog = false,
                    sendTitleDraft = "",
                    sendReasonDraft = "",
                )
            } catch (error: CancellationException) {
                // An interrupted request is recorded as outcome unknown, not as failed, before the
                // cancellation is rethrown.
                operation?.let { mutationJournal?.markOutcomeUnknown(it.operationId, error.message) }
                throw error
            } catch (error: Exception) {
                operation?.let { mutationJournal?.markOutcomeUnknown(it.operationId, error.message) }
                // The dialog and drafts stay as they were, so the user can submit again.
                _state.value = _state.value.copy(
                    actionBusy = false,
                    errorMessage = releaseUiFailureMessage(error, "这张哄哄券暂时还没送出去。"),
                )
            }
        }
    }

    // Returns a completed job when no coupon is pending.
    private fun submitPendingUseCoupon(): Job {
        val selectedCouponId = _state.value.pendingUseCouponId ?: return completedJob()
        // The thread id comes from the current snapshot. A coupon not in availableCoupons gives
        // null, so coupon "c1" yields the payload "coupon:c1|thread:".
        val coupon = _state.value.snapshot.availableCoupons.firstOrNull { item -> item.couponId == selectedCouponId }
        val threadId = coupon?.threadId
        _state.value = _state.value.copy(actionBusy = true, errorMessage = null)
        return scope.launch {
            val operation = prepareMutation(
                kind = ComfortVoucherMutationKind.USE,
                businessId = selectedCouponId,
                canonicalPayload = "coupon:$selectedCouponId|thread:${threadId.orEmpty()}",
            )
            try {
                val result = repository.useCouponResult(
                    couponId = selectedCouponId,
                    threadId = threadId,
                    idempotencyKey = operation?.idempotencyKey ?: idempotencyKeyFactory(),
                )
                val refreshed = refreshAfterMutation(result)
                val snapshot = refreshed.first
                val syncPending = refreshed.second
                operation?.let {
                    mutationJournal?.markSucceeded(
                        operationId = it.operationId,
                        serverCouponId = result.useResponse?.coupon?.couponId,
                        serverCardId = result.useResponse?.useCard?.cardId,
                        threadId = result.navigationTarget?.threadId,
                        replayed = result.useResponse?.idempotency?.replayed == true,
                        replayState = result.useResponse?.idempotency?.replayState,
                    )
                    if (syncPending) mutationJournal?.markSyncPending(it.operationId)
                }
                // The pending id is cleared only here, on success; after a failure it stays set.
                _state.value = _state.value.copy(
                    snapshot = snapshot ?: _state.value.snapshot,
                    loading = false,
                    actionBusy = false,
                    errorMessage = if (syncPending) "使用成功，库存稍后同步。" else null,
                    expandedCouponId = null,
                    pendingUseCouponId = null,
                )
            } catch (error: CancellationException) {
                operation?.let { mutationJournal?.markOutcomeUnknown(it.operationId, error.message) }
                throw error
            } catch (error: Exception) {
                operation?.let { mutationJournal?.markOutcomeUnknown(it.operationId, error.message) }
                _state.value = _state.value.copy(
                    actionBusy = false,
                    errorMessage = releaseUiFailureMessage(error, "这张哄哄券暂时还不能使用。"),
                )
            }
        }
    }

    fun dismissError() {
        if (_state.value.errorMessage == null) return
        _state.value = _state.value.copy(errorMessage = null)
    }

    // After this, launches on the cancelled scope do not run, so the ViewModel cannot be reused.
    override fun onCleared() {
        scope.cancel()
    }

    // Used for early returns, so that join on the result returns at once.
    private fun completedJob(): Job {
        return Job().apply { complete() }
    }

    // Without a coordinator this reads the repository directly. With one, it waits for the
    // coordinator's refresh and then reads its shared state, turning a stored error message into
    // an exception that the callers' catch blocks treat as a load failure.
    private suspend fun loadInventory(
        reason: ComfortVoucherRefreshReason,
        resourceId: String? = null,
    ): ComfortVoucherSnapshot {
        val coordinator = inventoryCoordinator ?: return repository.load()
        coordinator.refresh(reason, resourceId).join()
        val coordinatorState = coordinator.state.value
        coordinatorState.errorMessage?.let { throw IllegalStateException(it) }
        return coordinatorState.snapshot
    }

    // Without a coordinator, the mutation result's own snapshot is used. With one, a failed
    // coordinator refresh also counts as sync pending: a status that is not pending plus a
    // coordinator error gives the coordinator's snapshot and true.
    private suspend fun refreshAfterMutation(result: ComfortVoucherMutationResult): Pair<ComfortVoucherSnapshot?, Boolean> {
        val coordinator = inventoryCoordinator ?: return result.snapshot to
            (result.syncStatus == ComfortVoucherMutationSyncStatus.SYNC_PENDING)
        coordinator.refresh(ComfortVoucherRefreshReason.MUTATION_SUCCESS).join()
        val coordinatorState = coordinator.state.value
        return coordinatorState.snapshot to (
            result.syncStatus == ComfortVoucherMutationSyncStatus.SYNC_PENDING ||
                coordinatorState.errorMessage != null
            )
    }

    // Returns null when there is no response scope or no journal, and the mutation then runs
    // without journaling.
    private fun prepareMutation(
        kind: ComfortVoucherMutationKind,
        businessId: String,
        canonicalPayload: String,
    ): ComfortVoucherMutationJournalEntry? {
        val responseScope = scopeReader() ?: return null
        return mutationJournal?.prepareSubmitting(
            kind = kind,
            accountId = responseScope.accountId,
            spaceId = responseScope.spaceId,
            businessId = businessId,
            canonicalPayload = canonicalPayload,
            lifecycleEpoch = responseScope.lifecycleEpoch,
        )
    }

    companion object {
        /**
         * Builds the repository and journal from the context, and takes the coordinator and scope
         * from the application when it has the expected type.
         */
        fun factory(context: Context): ViewModelProvider.Factory {
            // If the application is not a PelvaniaApplication, the coordinator and scope are null,
            // which disables recovery and journaling.
            val application = context.applicationContext as? PelvaniaApplication
            return factory(
                repository = ComfortVoucherRepository.fromContext(context),
                inventoryCoordinator = application?.comfortVoucherInventoryCoordinator,
                mutationJournal = ComfortVoucherMutationJournal.fromContext(context),
                scopeReader = { application?.currentComfortVoucherScope() },
            )
        }

        /**
         * The dispatcher and idempotency key factory keep their constructor defaults here.
         */
        fun factory(
            repository: ComfortVoucherDataSource,
            inventoryCoordinator: ComfortVoucherInventoryCoordinator? = null,
            mutationJournal: ComfortVoucherMutationJournal? = null,
            scopeReader: () -> ComfortVoucherResponseScope? = { null },
        ): ViewModelProvider.Factory {
            return object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    // isAssignableFrom accepts ComfortVoucherViewModel or any supertype of it,
                    // such as ViewModel; any other class fails with IllegalArgumentException.
                    require(modelClass.isAssignableFrom(ComfortVoucherViewModel::class.java)) {
                        "Unsupported ViewModel class: ${modelClass.name}"
                    }
                    return ComfortVoucherViewModel(
                        repository = repository,
                        inventoryCoordinator = inventoryCoordinator,
                        mutationJournal = mutationJournal,
                        scopeReader = scopeReader,
                    ) as T
                }
            }
        }
    }
}
