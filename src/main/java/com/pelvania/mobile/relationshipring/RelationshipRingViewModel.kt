/*
 * Drives the relationship ring screen by routing every public action into one private load. That
 * load publishes a loading state at once and then sets either the snapshot and curve set or an
 * error message. A generation counter and cancellation of the previous job let only the newest
 * query write results. Feedback runs on its own and sets only feedbackMessage. Work runs in a
 * SupervisorJob scope on the injected dispatcher, which onCleared cancels.
 */
package com.pelvania.mobile.relationshipring

import android.content.Context

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.pelvania.mobile.app.RelationshipRingCurveSet
import com.pelvania.mobile.app.defaultMobileViewModelDispatcher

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
 * currentAccountIdProvider is called on each successful load and passed to the curve-set
 * conversion; by default it yields null.
 */
class RelationshipRingViewModel(
    private val repository: RelationshipRingDataSource,
    dispatcher: CoroutineDispatcher = defaultMobileViewModelDispatcher(),
    private val currentAccountIdProvider: () -> String? = { null },
) : ViewModel() {
    // SupervisorJob keeps one failed child from cancelling the scope, so later loads and feedback
    // can still launch.
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    private val _state = MutableStateFlow(RelationshipRingUiState())
    val state: StateFlow<RelationshipRingUiState> = _state.asStateFlow()

    // Incremented per load; each launched load compares its captured value with this before
    // writing, so an older response cannot overwrite a newer one.
    private var loadGeneration: Long = 0L
    private var activeLoadJob: Job? = null
    // Kept so retry can replay the exact last query, anchor date included.
    private var lastQuery: RelationshipRingQuery? = null

    // A null or blank anchorDate falls back to the state's anchor, e.g. load(anchorDate = "  ")
    // keeps the current anchor; the other parameters default to the current state.
    fun load(
        viewLevel: RelationshipRingRemoteViewLevel = _state.value.selectedLevel,
        anchorDate: String? = null,
        surface: RelationshipRingSurface = _state.value.surface,
        relationshipSegmentId: String? = _state.value.relationshipSegmentId,
    ): Job =
        load(
            RelationshipRingQuery(
                viewLevel = viewLevel,
                anchorDate = anchorDate.normalizedOrNull() ?: _state.value.anchorDate,
                surface = surface,
                relationshipSegmentId = relationshipSegmentId,
            ),
        )

    /**
     * 没有上一周期的目标日期时，返回已完成的 Job。
     */
    fun goToPreviousPeriod(): Job {
        val target = _state.value.previousTargetDate ?: return completedJob()
        return load(
            RelationshipRingQuery(
                viewLevel = _state.value.selectedLevel,
                anchorDate = target,
                surface = _state.value.surface,
                relationshipSegmentId = _state.value.relationshipSegmentId,
            ),
        )
    }

    /**
     * 没有下一周期的目标日期时，返回已完成的 Job。
     */
    fun goToNextPeriod(): Job {
        val target = _state.value.nextTargetDate ?: return completedJob()
        return load(
            RelationshipRingQuery(
                viewLevel = _state.value.selectedLevel,
                anchorDate = target,
                surface = _state.value.surface,
                relationshipSegmentId = _state.value.relationshipSegmentId,
            ),
        )
    }

    // Keeps anchor, surface and segment, so only the level changes in the reload.
    fun selectLevel(level: RelationshipRingRemoteViewLevel): Job =
        load(
            RelationshipRingQuery(
                viewLevel = level,
                anchorDate = _state.value.anchorDate,
                surface = _state.value.surface,
                relationshipSegmentId = _state.value.relationshipSegmentId,
            ),
        )

    /** Sends feedback on a curve of the loaded snapshot; the outcome shows as [RelationshipRingUiState.feedbackMessage]. */
    fun submitFeedback(curveId: String, dimensionKey: String?, reason: RelationshipRingFeedbackReason): Job {
        val current = _state.value
        // Without a snapshot there is no projectionVersion to send, and only a
        // RelationshipRingRepository can accept feedback; in both cases nothing is sent and
        // feedbackMessage stays unchanged.
        val snapshot = current.snapshot ?: return completedJob()
        val source = repository as? RelationshipRingRepository ?: return completedJob()
        return scope.launch {
            // Any exception from the submit turns into the failure message; each call sends a new
            // random UUID.
            val sent = runCatching {
                source.submitFeedback(
                    RelationshipRingFeedback(
                        snapshot.projectionVersion, curveId, reason, java.util.UUID.randomUUID().toString(), dimensionKey,
                        surface = current.surface, relationshipSegmentId = current.relationshipSegmentId,
                    ),
                )
            }
            // Reads _state.value again instead of current, so changes a load made during the
            // submit are kept.
            _state.value = _state.value.copy(feedbackMessage = if (sent.isSuccess) "已收到你的反馈。" else "反馈暂时没有送达，请稍后再试。")
        }
    }

    // Returns a completed Job when no load has run yet.
    fun retry(): Job =
        lastQuery?.let(::load) ?: completedJob()

    private fun load(query: RelationshipRingQuery): Job {
        lastQuery = query
        // Incrementing before the cancel means the old job sees a mismatch and skips writing, even
        // if its repository call has already returned.
        val generation = ++loadGeneration
        activeLoadJob?.cancel()
        // Clears the old snapshot and curve set at once, so no old data shows under the new query;
        // feedbackMessage is left as it is.
        _state.value = _state.value.copy(
            snapshot = null,
            curveSet = RelationshipRingCurveSet(),
            selectedLevel = query.viewLevel,
            anchorDate = query.anchorDate,
            surface = query.surface,
            relationshipSegmentId = query.relationshipSegmentId,
            loading = true,
            errorMessage = null,
        )
        val job = scope.launch {
            try {
                val snapshot = repository.load(query)
                if (generation != loadGeneration) return@launch
                // selectedLevel takes the level the snapshot reports, which can differ from the
                // one requested.
                _state.value = _state.value.copy(
                    snapshot = snapshot,
                    curveSet = snapshot.toRelationshipRingCurveSet(currentAccountIdProvider()),
                    selectedLevel = snapshot.viewLevel,
                    anchorDate = query.anchorDate,
                    loading = false,
                    errorMessage = null,
                )
            } catch (cancelled: CancellationException) {
                // Rethrown so that cancelling a superseded job does not become an error message.
                throw cancelled
            } catch (_: Exception) {
                // The snapshot cleared by the loading state stays null; only loading and
                // errorMessage change.
                if (generation != loadGeneration) return@launch
                _state.value = _state.value.copy(
                    loading = false,
                    errorMessage = "关系年轮暂时加载失败，请稍后再试。",
                )
            }
        }
        activeLoadJob = job
        return job
    }

    override fun onCleared() {
        // Cancels any in-flight load or feedback launched on scope.
        scope.cancel()
        super.onCleared()
    }

    companion object {
        fun factory(
            context: Context,
            currentAccountIdProvider: () -> String? = { null },
        ): ViewModelProvider.Factory =
            factory(
                repository = RelationshipRingRepository.fromContext(context),
                dispatcher = defaultMobileViewModelDispatcher(),
                currentAccountIdProvider = currentAccountIdProvider,
            )

        fun factory(
            repository: RelationshipRingDataSource,
            dispatcher: CoroutineDispatcher = defaultMobileViewModelDispatcher(),
            currentAccountIdProvider: () -> String? = { null },
        ): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    // Throws IllegalArgumentException for any class this factory cannot build.
                    require(modelClass.isAssignableFrom(RelationshipRingViewModel::class.java)) {
                        "Unsupported ViewModel class: ${modelClass.name}"
                    }
                    return RelationshipRingViewModel(
                        repository = repository,
                        dispatcher = dispatcher,
                        currentAccountIdProvider = currentAccountIdProvider,
                    ) as T
                }
            }
    }
}


private fun String?.normalizedOrNull(): String? = this?.trim()?.takeIf(String::isNotEmpty)

/**
 * A Job that is already complete, returned when an action has nothing to do, so callers can still
 * join it.
 */
private fun completedJob(): Job = Job().apply { complete() }

private const val RELATIONSHIP_RING_LOAD_FAILURE_MESSAGE = "关系年轮暂时加载失败，请稍后再试。"
