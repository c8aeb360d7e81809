/*
 * Loads voucher inventory in background coroutines and publishes the progress and results through
 * a StateFlow. refresh reads the current response scope, reuses a running load from a lock-guarded
 * map of jobs, marks the state as loading, then writes either the loaded snapshot or the error
 * message. clearForScopeChange cancels every running load and resets the state. All access to the
 * job map goes through one lock.
 */
package com.pelvania.mobile.coupon

import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ComfortVoucherInventoryCoordinator(
    private val dataSource: ComfortVoucherDataSource,
    private val scopeProvider: () -> ComfortVoucherResponseScope?,
    dispatcher: CoroutineDispatcher = Dispatchers.IO,
) {
    /**
     * The SupervisorJob keeps one failed load from cancelling the other loads.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    private val lock = Any()
    private val inFlight = mutableMapOf<String, Job>()
    private val _state = MutableStateFlow(ComfortVoucherInventoryState())
    val state: StateFlow<ComfortVoucherInventoryState> = _state.asStateFlow()

    fun refresh(
        reason: ComfortVoucherRefreshReason,
        resourceId: String? = null,
    ): Job {
        // With no scope, the state is reset to empty except for the reason, and an already
        // finished job is returned so callers can still join it.
        val responseScope = scopeProvider() ?: run {
            _state.value = ComfortVoucherInventoryState(lastRefreshReason = reason)
            return completedJob()
        }
        // Refreshes for the same account, space, epoch and resource share one running job.
        val lockKey = listOf(
            responseScope.accountId,
            responseScope.spaceId,
            responseScope.lifecycleEpoch,
            resourceId.orEmpty(),
        ).joinToString("|")
        synchronized(lock) {
            // A finished job still in the map is skipped, so a new load starts.
            inFlight[lockKey]?.takeIf { it.isActive }?.let { return it }
            _state.value = _state.value.copy(
                scope = responseScope,
                loading = true,
                lastRefreshReason = reason,
                errorMessage = null,
            )
            // The coroutine compares against its own job in finally, so the variable is declared
            // before launch.
            lateinit var job: Job
            job = scope.launch {
                try {
                    val inventory = dataSource.load()
                    _state.value = _state.value.copy(
                        scope = responseScope,
                        snapshot = inventory,
                        loading = false,
                        lastRefreshReason = reason,
                        errorMessage = null,
                    )
                } catch (error: Throwable) {
                    // Cancellation is rethrown so that a cancelled load is not shown as an error.
                    if (error is CancellationException) throw error
                    _state.value = _state.value.copy(
                        scope = responseScope,
                        loading = false,
                        lastRefreshReason = reason,
                        errorMessage = error.message,
                    )
                } finally {
                    synchronized(lock) {
                        // The identity check keeps a newer job under the same key from being
                        // removed.
                        if (inFlight[lockKey] === job) inFlight.remove(lockKey)
                    }
                }
            }
            inFlight[lockKey] = job
            return job
        }
    }

    fun clearForScopeChange() {
        synchronized(lock) {
            inFlight.values.forEach { it.cancel() }
            inFlight.clear()
        }
        // The reset runs after the lock is released and drops the previous snapshot and scope.
        _state.value = ComfortVoucherInventoryState()
    }

    private fun completedJob(): Job = Job().apply { complete() }
}
