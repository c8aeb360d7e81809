package com.pelvania.mobile.records

import androidx.lifecycle.ViewModel
import com.pelvania.mobile.app.defaultMobileViewModelDispatcher
import java.util.Collections
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class LifeScreenViewModel(
    private val repository: LifeFeaturesTransportRepository,
    internal val voiceRecorder: LifeScreenVoiceRecorder = NoopLifeScreenVoiceRecorder,
    private val dispatcher: CoroutineDispatcher = defaultMobileViewModelDispatcher(),
    private val localUploadOutbox: LocalUploadOutbox? = null,
) : ViewModel() {
    // All Life Screen work runs serially unless the caller asked for an unconfined dispatcher.
    private val lifeScreenExecutionDispatcher = if (dispatcher === Dispatchers.Unconfined) {
        dispatcher
    } else {
        // The plain mutable fields below rely on this single-lane execution; only the job and
        // deletion sets are synchronized.
        dispatcher.limitedParallelism(1)
    }
    private val scope = CoroutineScope(SupervisorJob() + lifeScreenExecutionDispatcher)
    internal val _state = MutableStateFlow(LifeScreenRouteState())
    private val lifeScreenOperationJobs = Collections.synchronizedSet(mutableSetOf<Job>())
    val state: StateFlow<LifeScreenRouteState> = _state.asStateFlow()
    private var latestLifeScreenToday: LifeScreenToday? = null
    internal var lifeScreenVoiceDraft: LifeScreenVoiceDraft? = null
    private val lifeScreenLocalPhotoPreviews = mutableMapOf<String, ByteArray>()
    private val lifeScreenDeletedPhotoIds = mutableSetOf<LifeScreenDeletionIdentity>()
    private val lifeScreenDeletionIdsInFlight = Collections.synchronizedSet(mutableSetOf<String>())
    private val retryingLifeScreenPhotoTaskIds = mutableSetOf<String>()
    private var uploadedLifeScreenVoiceDraft: LifeScreenVoiceDraft? = null
    private var lifeScreenVoiceUploadTaskId: String? = null
    private var lifeScreenVoiceUploadJob: Job? = null
    private var lifeScreenVoiceStartJob: Job? = null
    private var lifeScreenTodayDate: String? = null
    private var lifeScreenCalendarScope: LifeCapsuleRequestScope? = null
    private var lifeScreenAvailableDates: List<String> = emptyList()
    private val lifeScreenCalendarMonthsLoaded = mutableSetOf<LifeScreenCalendarCacheKey>()
    private val lifeScreenCalendarMonthsInFlight = mutableSetOf<LifeScreenCalendarCacheKey>()
    private var lifeScreenCalendarDatesLoaded = false
    private var lifeScreenLoadJob: Job? = null
    private var lifeScreenLoadGeneration = 0L
    private var lifeSignalsLoadJob: Job? = null
    private var outboxRestoreJob: Job? = null

    init {
        val outbox = localUploadOutbox
        if (outbox != null) {
            // Dispatchers.IO replaces the serial dispatcher, so the restore runs outside the
            // single lane.
            outboxRestoreJob = scope.launch(Dispatchers.IO) {
                restoreLocalUploadOutbox(outbox)
            }
        }
    }

    fun cancelActiveLoads() {
        cancelLifeScreenLoad()
        lifeSignalsLoadJob?.cancel()
        lifeSignalsLoadJob = null
        // The set is copied under its lock and cancelled outside it, so completion handlers that
        // touch the set do not race the iteration.
        synchronized(lifeScreenOperationJobs) { lifeScreenOperationJobs.toList() }.forEach { job -> job.cancel() }
        val startupJob = lifeScreenVoiceStartJob
        lifeScreenVoiceStartJob = null
        startupJob?.cancel()
        // A pending start job means recording may be starting without isRecording reporting it
        // yet.
        if (voiceRecorder.isRecording() || startupJob != null) {
            // NonCancellable replaces the scope's job as parent, so releasing the recorder
            // survives cancellation of the scope.
            scope.launch(NonCancellable + Dispatchers.IO) {
                runCatching { voiceRecorder.cancel() }
            }
        }
        _state.value = _state.value.copy(
            isBusy = false,
            lifeScreen = _state.value.lifeScreen.copy(
                isSaving = false,
                voice = _state.value.lifeScreen.voice.copy(isRecording = false, isUploading = false),
            ),
        )
    }

    private fun cancelLifeScreenLoad() {
        // Bumping the generation invalidates loads that are already past their cancellation point;
        // they fail the check in ensureCurrentLifeScreenLoad.
        lifeScreenLoadGeneration += 1L
        lifeScreenLoadJob?.cancel()
        lifeScreenLoadJob = null
    }

    private fun beginLifeScreenLoad(): Long {
        cancelLifeScreenLoad()
        return lifeScreenLoadGeneration
    }

    private suspend fun ensureCurrentLifeScreenLoad(generation: Long) {
        currentCoroutineContext().ensureActive()
        // A load begun before the latest begin or cancel sees a newer generation and stops as
        // cancelled rather than writing stale state.
        if (generation != lifeScreenLoadGeneration) throw CancellationException("Life Screen load is stale.")
    }

    private suspend fun ensureCurrentLifeScreenCalendarScope(expectedScope: LifeCapsuleRequestScope) {
        currentCoroutineContext().ensureActive()
        if (lifeScreenCalendarScope != expectedScope) throw CancellationException("Life Screen calendar scope is stale.")
    }

    fun loadLifeSignals(force: Boolean = false): Job {
        val existing = lifeSignalsLoadJob
        if (existing?.isActive == true) {
            if (!force) return existing
            existing.cancel()
        }
        // Started lazily so the job is stored and its completion handler attached before any of
        // the body runs, even on an unconfined dispatcher.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            try {
                syncRelationshipContextFromMirror()
                val requestScope = currentLifeScreenRequestScopeOrNull() ?: return@launch
                val today = repository.getLifeCapsuleToday(requestScope)
                _state.value = _state.value.copy(
                    lifeSignals = deriveLifeSignals(today),
                )
            } catch (error: CancellationException) {
                // CancellationException is an Exception, so it is rethrown here before the
                // catch-all below can swallow it.
                throw error
            } catch (_: Exception) {
                // A failed load keeps the signals that are already shown.
            }
        }
        lifeSignalsLoadJob = job
        job.invokeOnCompletion {
            // Identity check keeps a cancelled older job from clearing the newer job that replaced
            // it.
            if (lifeSignalsLoadJob === job) lifeSignalsLoadJob = null
        }
        job.start()
        return job
    }
}
