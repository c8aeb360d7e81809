/*
 * Holds the screen state for one kind of private saved content and drives repository calls on a
 * private coroutine scope that is cancelled when the view model is cleared. Each public action
 * changes the single state flow at once, then launches a coroutine that writes the result or an
 * error message back. Delete and retry share one per-id guard set up with a compare-and-set loop,
 * and detail loads use their own set, so a repeated call returns an already-finished job instead
 * of launching again. Each launched action removes its id from its set in a finally block, so the
 * id is released even on failure or cancellation.
 */
package com.pelvania.mobile.savedcontent

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.pelvania.mobile.app.defaultMobileViewModelDispatcher
import com.pelvania.mobile.releaseUiFailureMessage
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
import kotlinx.coroutines.flow.update

/**
 * State owner for private saved content.
 *
 * Every saved-content kind shares the same repository and state shape. Operation sets are keyed by
 * asset id and reject duplicate taps while an operation on that item is still running, so one
 * action cannot be started twice.
 */
class PrivateSavedContentViewModel(
    private val repository: PrivateSavedContentRepository,
    private val kind: PrivateSavedContentKind,
    dispatcher: CoroutineDispatcher = defaultMobileViewModelDispatcher()
) : ViewModel() {

    /**
     * The supervisor job keeps one failed action from cancelling sibling actions in the same
     * scope, and the injected dispatcher decides where the repository calls run.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)

    private val _state = MutableStateFlow(PrivateSavedContentUiState())
    val state: StateFlow<PrivateSavedContentUiState> = _state.asStateFlow()

    fun load(initialItemId: String? = null): Job {
        // Setting loading and clearing messages before launching means collectors see the loading
        // state synchronously, before the repository call starts.
        _state.update { current ->
            current.copy(
                loading = true,
                errorMessage = null,
                noticeMessage = null,
                missingItemId = null
            )
        }
        return scope.launch {
            try {
                val result = repository.loadResult(kind, initialItemId)
                // Builds a fresh state that keeps only the in-flight id sets, so the detail cache
                // holds only the initially requested item, if one was found.
                _state.update { current ->
                    PrivateSavedContentUiState(
                        loading = false,
                        items = result.items,
                        detailItems = result.detailItem?.let { mapOf(it.id to it) }.orEmpty(),
                        missingItemId = result.missingItemId,
                        mutatingItemIds = current.mutatingItemIds,
                        retryingItemIds = current.retryingItemIds,
                        detailLoadingItemIds = current.detailLoadingItemIds
                    )
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so it ends the coroutine rather than appearing as a
                // load error.
                throw error
            } catch (error: Exception) {
                // On failure the previous items and detail cache stay in place; only loading and
                // the error message change.
                _state.update { current ->
                    current.copy(
                        loading = false,
                        errorMessage = error.releaseUiFailureMessage("内容暂时加载失败，请稍后再试。")
                    )
                }
            }
        }
    }

    /**
     * The list and detail cache change only after the repository delete returns, so a failed
     * delete leaves the item visible and mutate reports the error.
     */
    fun delete(assetId: String): Job = mutate(assetId) {
        repository.delete(kind, assetId)
        _state.update { current ->
            current.copy(
                items = current.items.filterNot { it.id == assetId },
                detailItems = current.detailItems - assetId,
                noticeMessage = "已删除"
            )
        }
    }

    fun retry(assetId: String): Job {
        // A retry on an id that already has a delete or retry running gets a completed job and
        // changes nothing.
        if (!beginItemOperation(assetId, retrying = true)) return completedOperationJob()
        return scope.launch {
            try {
                val retried = repository.retry(kind, assetId)
                // The full list is fetched again without an initial id, so the reload brings back
                // no detail item or missing id of its own.
                val reloaded = repository.loadResult(kind)
                // The detail cache is replaced rather than merged, so after a retry it holds only
                // the retried item and other cached details are dropped.
                _state.update { current ->
                    current.copy(
                        loading = false,
                        items = reloaded.items,
                        detailItems = mapOf(retried.id to retried),
                        errorMessage = null,
                        noticeMessage = "已重新提交",
                        missingItemId = null
                    )
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // On failure the list and cache keep their earlier values and only the error
                // message is set.
                _state.update { current ->
                    current.copy(errorMessage = error.releaseUiFailureMessage("操作暂时失败，请稍后再试。"))
                }
            } finally {
                _state.update { current ->
                    current.copy(retryingItemIds = current.retryingItemIds - assetId)
                }
            }
        }
    }

    fun loadDetail(assetId: String): Job {
        // Surrounding whitespace is trimmed, so " a1 " loads "a1"; an empty or blank id returns a
        // completed job without touching state.
        val normalizedAssetId = assetId.trim().takeIf(String::isNotEmpty) ?: return completedOperationJob()
        if (!beginDetailLoad(normalizedAssetId)) return completedOperationJob()
        return scope.launch {
            try {
                val detail = repository.loadDetail(kind, normalizedAssetId)
                // The result is stored under the id that the repository returned.
                _state.update { current ->
                    current.copy(detailItems = current.detailItems + (detail.id to detail))
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                _state.update { current ->
                    current.copy(
                        errorMessage = error.releaseUiFailureMessage(
                            if (kind == PrivateSavedContentKind.NOTES) {
                                "小记详情暂时加载失败，请稍后再试。"
                            } else {
                                "收藏详情暂时加载失败，请稍后再试。"
                            }
                        )
                    )
                }
            } finally {
                // Removing the id here lets a failed detail load be tried again later, because
                // beginDetailLoad only skips ids that are cached or still loading.
                _state.update { current ->
                    current.copy(detailLoadingItemIds = current.detailLoadingItemIds - normalizedAssetId)
                }
            }
        }
    }

    private fun mutate(assetId: String, operation: suspend () -> Unit): Job {
        if (!beginItemOperation(assetId, retrying = false)) return completedOperationJob()
        return scope.launch {
            try {
                // Any state change on success is left to the operation itself; mutate only reports
                // errors and releases the id.
                operation()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                _state.update { current ->
                    current.copy(errorMessage = error.releaseUiFailureMessage("操作暂时失败，请稍后再试。"))
                }
            } finally {
                _state.update { current ->
                    current.copy(mutatingItemIds = current.mutatingItemIds - assetId)
                }
            }
        }
    }

    private fun beginItemOperation(assetId: String, retrying: Boolean): Boolean {
        while (true) {
            val current = _state.value
            // Both sets are checked, so an id being retried also blocks a delete on it, and the
            // reverse.
            if (assetId in current.mutatingItemIds || assetId in current.retryingItemIds) return false
            val next = if (retrying) {
                current.copy(
                    retryingItemIds = current.retryingItemIds + assetId,
                    errorMessage = null,
                    noticeMessage = null
                )
            } else {
                current.copy(
                    mutatingItemIds = current.mutatingItemIds + assetId,
                    errorMessage = null,
                    noticeMessage = null
                )
            }
            // If another thread changed the state between the read and this write, the loop reads
            // again and repeats the duplicate check on fresh state.
            if (_state.compareAndSet(current, next)) return true
        }
    }

    private fun beginDetailLoad(assetId: String): Boolean {
        while (true) {
            val current = _state.value
            // An id already in the cache is skipped, including the initial item that load stored,
            // so it is not fetched twice.
            if (current.detailItems.containsKey(assetId) || assetId in current.detailLoadingItemIds) return false
            val next = current.copy(
                detailLoadingItemIds = current.detailLoadingItemIds + assetId,
                errorMessage = null
            )
            if (_state.compareAndSet(current, next)) return true
        }
    }

    /**
     * The job has no parent and is completed at once, so callers can join or check it the same way
     * as a launched job.
     */
    private fun completedOperationJob(): Job = kotlinx.coroutines.Job().apply { complete() }

    override fun onCleared() {
        // The finally blocks of running actions still run on cancellation and remove their ids
        // from the state.
        scope.cancel()
    }

    companion object {
        /** Convenience entry point that builds the repository from a Context. */
        fun factory(
            context: Context,
            kind: PrivateSavedContentKind
        ): ViewModelProvider.Factory = factory(PrivateSavedContentRepository.fromContext(context), kind)

        /**
         * The factory keeps the repository, kind and dispatcher, and every create call builds a
         * new view model from them.
         */
        fun factory(
            repository: PrivateSavedContentRepository,
            kind: PrivateSavedContentKind,
            dispatcher: CoroutineDispatcher = defaultMobileViewModelDispatcher()
        ): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                // An unrelated class makes require throw IllegalArgumentException; a supertype
                // such as ViewModel itself passes the check.
                require(modelClass.isAssignableFrom(PrivateSavedContentViewModel::class.java)) {
                    "Unsupported ViewModel class: ${modelClass.name}"
                }
                return PrivateSavedContentViewModel(repository, kind, dispatcher) as T
            }
        }
    }
}
