/*
 * Runs the Life Screen route: it holds one shown day of photos and voice postcards in memory,
 * turns it into a LifeScreenUiState, and publishes that through a StateFlow. Public entry points
 * check the request scope, today's date and any pending voice work. They then change local state
 * optimistically and start a lazily started job that calls the repository and rebuilds the UI from
 * the new snapshot. When a local upload outbox is present, it stages media and deletion records so
 * failed uploads and deletions can be restored, retried or hidden after a restart. Loads carry a
 * generation number, so a load whose number is no longer current throws a cancellation instead of
 * overwriting newer state.
 */
package com.pelvania.mobile.records

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.pelvania.mobile.app.defaultMobileViewModelDispatcher
import com.pelvania.mobile.auth.NativeAuthApiException
import com.pelvania.mobile.json.SimpleJsonObject
import com.pelvania.mobile.releaseUiFailureMessage
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.Collections
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Waits for a start job that may still be pending, so stopping never races the recorder start. The
 * recorder's draft then takes one of three paths. A null draft reports an error with recording
 * off. A draft longer than 10,000 ms is deleted and rejected. Any other draft replaces the
 * previous one. For example, a draft of exactly 10,000 ms is kept and one of 10,001 ms is
 * rejected.
 */
internal suspend fun LifeScreenViewModel.stopLifeScreenVoiceRecording(pendingStartJob: Job?) {
    try {
        // join returns once the start job has completed, whether it succeeded, failed or was
        // cancelled; it throws only if this coroutine itself is cancelled.
        pendingStartJob?.join()
        val draft = voiceRecorder.stop()
        if (draft == null) {
            // Loading and voiceBusy are cleared explicitly because the public stop call set
            // voiceBusy to true before launching this work.
            _state.value = _state.value.copy(surface = LifeScreenRouteSurface.LIFE_SCREEN, lifeScreen = rebuildLifeScreenUi(
                loading = false,
                voiceBusy = false,
                errorMessage = "暂时没能保留这段录音，请重新录制。",
                recording = false,
            ))
            return
        }
        // This is the same 10,000 ms ceiling that the upload path enforces, so an over-long
        // recording never becomes the stored draft.
        if (draft.durationMs > 10_000) {
            // Deletes the rejected recording's file and clears the draft reference, so the user
            // has to record again.
            deleteLocalVoiceDraft(draft)
            lifeScreenVoiceDraft = null
            _state.value = _state.value.copy(surface = LifeScreenRouteSurface.LIFE_SCREEN, lifeScreen = rebuildLifeScreenUi(
                loading = false,
                errorMessage = "声音明信片最多 10 秒，请重新录制。",
                recording = false,
            ))
            return
        }
        // The earlier draft's file is deleted before its reference is overwritten; otherwise
        // nothing would point at that file any more.
        deleteLocalVoiceDraft(lifeScreenVoiceDraft)
        lifeScreenVoiceDraft = draft
        _state.value = _state.value.copy(surface = LifeScreenRouteSurface.LIFE_SCREEN, lifeScreen = rebuildLifeScreenUi(recording = false))
    } catch (error: CancellationException) {
        // Cleanup must still run on IO although this coroutine is being cancelled.
        withContext(NonCancellable + Dispatchers.IO) {
            StopVoiceRecordingCancel(this@stopLifeScreenVoiceRecording)()
        }
        // Rethrowing keeps the cancellation visible to the job's completion handlers and to the
        // parent scope.
        throw error
    } catch (error: Exception) {
        // Any other failure switches recording off and shows a message built by
        // releaseUiFailureMessage from the error, with the given fallback text.
        _state.value = _state.value.copy(surface = LifeScreenRouteSurface.LIFE_SCREEN, lifeScreen = rebuildLifeScreenUi(
            loading = false,
            errorMessage = releaseUiFailureMessage(error, "暂时无法完成录音，请稍后再试。"),
            recording = false,
        ))
    }
}

/**
 * Defaults are a recorder that does nothing, the app's default dispatcher and no outbox. Without
 * an outbox, staging, hydration, retries and task updates all return early.
 */
class LifeScreenViewModel(
    private val repository: LifeFeaturesTransportRepository,
    internal val voiceRecorder: LifeScreenVoiceRecorder = NoopLifeScreenVoiceRecorder,
    private val dispatcher: CoroutineDispatcher = defaultMobileViewModelDispatcher(),
    private val localUploadOutbox: LocalUploadOutbox? = null,
) : ViewModel() {
    // All Life Screen work runs serially unless the caller asked for an unconfined dispatcher.
    private val lifeScreenExecutionDispatcher = if (dispatcher === Dispatchers.Unconfined) {
        // Dispatchers.Unconfined does not support limitedParallelism, so it is used directly; work
        // then resumes on whichever thread wakes it.
        dispatcher
    } else {
        // This dispatcher view runs at most one task at a time. The many plain mutable fields
        // below are therefore touched by one coroutine at a time, as long as the code does not
        // switch to another dispatcher such as IO.
        dispatcher.limitedParallelism(1)
    }

    /**
     * SupervisorJob stops a failing child from cancelling its siblings; onCleared cancels this
     * whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + lifeScreenExecutionDispatcher)

    /**
     * Internal, so the top-level stop function can write to it; observers read the read-only view
     * below.
     */
    internal val _state = MutableStateFlow(LifeScreenRouteState())

    /**
     * Holds every job started through trackLifeScreenOperation until it completes, so
     * cancelActiveLoads can cancel them all. It is also guarded with synchronized blocks, because
     * completion handlers run on whatever thread finishes the job.
     */
    private val lifeScreenOperationJobs = Collections.synchronizedSet(mutableSetOf<Job>())

    val state: StateFlow<LifeScreenRouteState> = _state.asStateFlow()

    /**
     * The day currently shown, today or a past date, with tombstones and local photos applied. It
     * is null before the first load and after a scope change.
     */
    private var latestLifeScreenToday: LifeScreenToday? = null

    /**
     * The user's own recorded voice postcard that has not been uploaded yet. It is internal so the
     * top-level stop function can replace it.
     */
    internal var lifeScreenVoiceDraft: LifeScreenVoiceDraft? = null

    /**
     * Local image bytes keyed by prompt type. They are shown in the user's own photo slot on
     * today's view until a refresh clears them.
     */
    private val lifeScreenLocalPhotoPreviews = mutableMapOf<String, ByteArray>()

    /**
     * Photo deletions made in this process, stored with their full scope and date.
     * applyLifeScreenDeletionTombstones uses them to keep those photos hidden in later server
     * snapshots.
     */
    private val lifeScreenDeletedPhotoIds = mutableSetOf<LifeScreenDeletionIdentity>()

    /**
     * Keys of deletions that are running now. Because add returns false for a key that is already
     * present, a duplicate delete or retry of the same item does nothing.
     */
    private val lifeScreenDeletionIdsInFlight = Collections.synchronizedSet(mutableSetOf<String>())

    /**
     * Photo task ids whose retry job is running. photoSlot marks these as retrying even when the
     * outbox state has not caught up.
     */
    private val retryingLifeScreenPhotoTaskIds = mutableSetOf<String>()

    /**
     * Read only to give the user's own uploaded voice slot a local file path on today's view.
     * Uploads and day changes delete its file and clear it.
     */
    private var uploadedLifeScreenVoiceDraft: LifeScreenVoiceDraft? = null

    /**
     * The outbox task id behind the current voice draft. Discarding the draft and changing the day
     * use it to find the staged task and its media.
     */
    private var lifeScreenVoiceUploadTaskId: String? = null

    /**
     * The latest voice upload job. Upload and retry return it, instead of starting another upload,
     * while it is still running.
     */
    private var lifeScreenVoiceUploadJob: Job? = null

    /**
     * The recorder start job. Stop waits for it, and cancelActiveLoads and
     * disableVoiceRecordingControls cancel it.
     */
    private var lifeScreenVoiceStartJob: Job? = null

    /**
     * The business date of today as reported by the server. The view is editable only when the
     * shown day equals it, and later dates are refused.
     */
    private var lifeScreenTodayDate: String? = null

    /**
     * The scope that the calendar and day caches belong to. Any change resets all of them in
     * synchronizeLifeScreenCalendarScope.
     */
    private var lifeScreenCalendarScope: LifeCapsuleRequestScope? = null

    /**
     * Canonical dates known to have content, sorted newest first. Previous and next navigation and
     * the calendar read this list.
     */
    private var lifeScreenAvailableDates: List<String> = emptyList()

    /**
     * Months whose dates have already been merged in. The key includes the scope, so a scope
     * switch cannot reuse another scope's months.
     */
    private val lifeScreenCalendarMonthsLoaded = mutableSetOf<LifeScreenCalendarCacheKey>()

    /**
     * Months with a request in flight, so the same scope and month is never fetched twice at once.
     */
    private val lifeScreenCalendarMonthsInFlight = mutableSetOf<LifeScreenCalendarCacheKey>()

    /**
     * True only after today's calendar request succeeded. Only then can a 404 for a past day be
     * read as an empty day.
     */
    private var lifeScreenCalendarDatesLoaded = false

    /**
     * The single job that opens today or another date. Starting a new one cancels the old one
     * through cancelLifeScreenLoad.
     */
    private var lifeScreenLoadJob: Job? = null

    /**
     * Increased on every new load or cancellation. A job compares its captured value with this
     * after each suspension and treats any difference as stale.
     */
    private var lifeScreenLoadGeneration = 0L

    /**
     * The running signals load. It is reused unless a forced reload replaces it.
     */
    private var lifeSignalsLoadJob: Job? = null

    /**
     * The outbox restore started in init. Loads join it before reading tombstones and tasks, so
     * restored records are already there.
     */
    private var outboxRestoreJob: Job? = null

    init {
        val outbox = localUploadOutbox
        if (outbox != null) {
            // Runs on IO, so the restore does not hold the scope's single lane.
            outboxRestoreJob = scope.launch(Dispatchers.IO) {
                OutboxRestoreAfterStart(outbox)()
            }
        }
    }

    /**
     * Cancels every load, tracked operation and pending recorder start. It then clears the busy,
     * loading and voice flags by copying the current UI state, not by rebuilding it from the day.
     */
    fun cancelActiveLoads() {
        cancelLifeScreenLoad()
        lifeSignalsLoadJob?.cancel()
        lifeSignalsLoadJob = null
        // A copy is taken under the lock, so completion handlers that remove jobs from the set
        // cannot disturb the loop.
        synchronized(lifeScreenOperationJobs) { lifeScreenOperationJobs.toList() }.forEach { job -> job.cancel() }
        val startupJob = lifeScreenVoiceStartJob
        lifeScreenVoiceStartJob = null
        startupJob?.cancel()
        // A start that was cancelled may already have opened the microphone, so cancel runs
        // whenever a start was pending, not only while isRecording is true. Errors from cancel are
        // swallowed.
        if (voiceRecorder.isRecording || startupJob != null) {
            // Passing NonCancellable as the job detaches this coroutine from the scope's job, so a
            // later scope cancellation cannot stop the recorder cleanup.
            scope.launch(NonCancellable + Dispatchers.IO) {
                runCatching { voiceRecorder.cancel() }
            }
        }
        _state.value = _state.value.copy(
            busy = false,
            lifeScreen = _state.value.lifeScreen.copy(
                loading = false,
                voice = _state.value.lifeScreen.voice.copy(recording = false, busy = false),
            ),
        )
    }

    private fun cancelLifeScreenLoad() {
        // The generation is bumped before the job is cancelled. A job still between suspensions
        // then fails its next ensureCurrentLifeScreenLoad check even if it ignores cancellation.
        lifeScreenLoadGeneration += 1L
        lifeScreenLoadJob?.cancel()
        lifeScreenLoadJob = null
    }

    /**
     * Returns the new generation: if it was 3, it becomes 4, and the job launched next checks
     * against 4.
     */
    private fun beginLifeScreenLoad(): Long {
        cancelLifeScreenLoad()
        return lifeScreenLoadGeneration
    }

    private suspend fun ensureCurrentLifeScreenLoad(generation: Long) {
        currentCoroutineContext().ensureActive()
        // Throwing a CancellationException makes the callers' catch blocks rethrow it, so a stale
        // load ends quietly and writes no error message.
        if (generation != lifeScreenLoadGeneration) throw CancellationException("Life Screen load is stale.")
    }

    private suspend fun ensureCurrentLifeScreenCalendarScope(expectedScope: LifeCapsuleRequestScope) {
        currentCoroutineContext().ensureActive()
        // Uses the same silent-cancellation trick when the calendar scope changed while a month
        // request was running.
        if (lifeScreenCalendarScope != expectedScope) throw CancellationException("Life Screen calendar scope is stale.")
    }

    /**
     * Fetches the combined features snapshot and stores the derived counts in lifeSignals. Without
     * force, a running load is returned as it is; with force, that load is cancelled and replaced.
     * The job starts lazily, so it is stored in the field and has its completion handler before it
     * can run.
     */
    fun loadLifeSignals(force: Boolean = false): Job {
        val existing = lifeSignalsLoadJob
        if (existing?.isActive == true) {
            if (!force) return existing
            existing.cancel()
        }
        val job = scope.launch(start = CoroutineStart.LAZY) {
            try {
                syncRelationshipContextFromMirror()
                // Without a usable scope no request is made, and the signals already shown stay.
                val requestScope = currentLifeScreenRequestScopeOrNull() ?: return@launch
                val today = repository.getLifeCapsuleToday(requestScope)
                _state.value = _state.value.copy(
                    lifeSignals = deriveLifeSignals(today),
                )
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                // A failed load keeps the signals that are already shown.
            }
        }
        lifeSignalsLoadJob = job
        job.invokeOnCompletion {
            // Clears the field only if no newer job has replaced it in the meantime.
            if (lifeSignalsLoadJob === job) lifeSignalsLoadJob = null
        }
        job.start()
        return job
    }

    private var lifeScreenCalendarGeneration = 0L

    private var pendingUserMomentSelectionDate: String? = null

    private var textPostcardAudioPlaybackJob: Job? = null

    private var voiceMomentRecordingJob: Job? = null

    /**
     * Loads today in full. It syncs relationship state, fetches today's snapshot and this month's
     * calendar, waits for the outbox restore, applies tombstones, recovers staged photo and voice
     * tasks, and shows the result. After that it retries pending deletions and a recovered voice
     * upload.
     */
    fun openLifeScreen(): Job {
        // Loading is shown before the job is created, so the UI reacts at once.
        _state.value = _state.value.copy(surface = LifeScreenRouteSurface.LIFE_SCREEN, lifeScreen = rebuildLifeScreenUi(loading = true))
        val generation = beginLifeScreenLoad()
        val job = scope.launch(start = CoroutineStart.LAZY) {
            try {
                syncRelationshipContextFromMirror()
                // error() throws an IllegalStateException; the generic catch below turns it into a
                // visible message.
                val requestScope = currentLifeScreenRequestScopeOrNull() ?: error("当前生活数据空间暂不可用，请稍后重试。")
                val today = repository.getLifeScreenToday(requestScope)
                // The generation is checked right after the network call, before any shared field
                // is written.
                ensureCurrentLifeScreenLoad(generation)
                latestLifeScreenToday = today
                lifeScreenTodayDate = today.capsuleDate
                ensureCurrentLifeScreenLoad(generation)
                // take(7) keeps the yyyy-MM prefix of the yyyy-MM-dd capsule date. runCatching
                // lets the next line decide whether a failure is fatal.
                val calendarDatesResult = runCatching { repository.listLifeScreenDates(productMonth = today.capsuleDate.take(7), expectedScope = requestScope) }
                // Only a 404, 405 or 501, or an unsupported listLifeScreenDates call, is
                // tolerated. Any other calendar failure is rethrown and fails the whole load.
                calendarDatesResult.exceptionOrNull()?.takeUnless(::isOptionalLifeScreenCalendarFailure)?.let { throw it }
                val calendarDates = calendarDatesResult.getOrNull()
                // Records whether the calendar really loaded;
                // canTreatHistoricalLifeScreenDayAsEmpty depends on it.
                lifeScreenCalendarDatesLoaded = calendarDates != null
                calendarDates?.month?.let { month ->
                    lifeScreenCalendarMonthsLoaded += LifeScreenCalendarCacheKey(requestScope, month)
                }
                // The restore must finish before tombstones and tasks are read; otherwise
                // deletions and uploads it restores would be missed on this load.
                outboxRestoreJob?.join()
                // Filters the raw payload, so photos deleted locally are hidden before the first
                // render.
                latestLifeScreenToday = applyLifeScreenDeletionTombstones(today, requestScope)
                hydrateLifeScreenPhotoTasksFromOutbox()
                // Returns the voice task to retry if a draft was restored from it. The retry
                // starts only at the end of this job.
                val pendingVoiceRetryTask = hydrateLifeScreenVoiceTasksFromOutbox()
                // Uses the day after tombstones and recovered photos, so whether today counts as
                // having content matches what is shown.
                refreshLifeScreenAvailableDates(today = latestLifeScreenToday, serverDates = calendarDates?.momentDates.orEmpty())
                ensureCurrentLifeScreenLoad(generation)
                // The first render happens before deletion retries, so the user sees the day
                // without waiting for them.
                _state.value = _state.value.copy(surface = LifeScreenRouteSurface.LIFE_SCREEN, lifeScreen = rebuildLifeScreenUi())
                // Deletion retries are network calls. Their result decides whether the snapshot is
                // reloaded and which message is shown.
                val deletionRetryResult = retryPendingLifeScreenDeletions(requestScope)
                if (deletionRetryResult.attempted) {
                    // True when reloading the snapshot after the retried deletions failed.
                    val deletionRefreshFailed = try {
                        // The date list built above is kept, because only the snapshot needs
                        // reloading after deletions.
                        refreshCurrentLifeScreenSnapshotFromServer(clearLocalPhotoPreviews = false, refreshAvailableDates = false, expectedScope = requestScope)
                        false
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Exception) {
                        true
                    }
                    // lifeScreenDeletionRetryMessage returns null when nothing failed, which also
                    // clears any older error text.
                    _state.value = _state.value.copy(
                        surface = LifeScreenRouteSurface.LIFE_SCREEN,
                        lifeScreen = rebuildLifeScreenUi(errorMessage = lifeScreenDeletionRetryMessage(failed = deletionRetryResult.failed, refreshFailed = deletionRefreshFailed)),
                    )
                }
                // Starts its own tracked upload job and returns at once, so this load job can
                // finish.
                pendingVoiceRetryTask?.let { task -> retryLifeScreenVoicePostcard(task.taskId) }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // The fallback message includes the surface name, and releaseUiFailureMessage may
                // use the error instead.
                _state.value = _state.value.copy(surface = LifeScreenRouteSurface.LIFE_SCREEN, lifeScreen = rebuildLifeScreenUi(errorMessage = releaseUiFailureMessage(error, "暂时无法加载${lifeScreenSurfaceName()}，请稍后再试。")))
            }
        }
        lifeScreenLoadJob = job
        job.invokeOnCompletion {
            if (lifeScreenLoadJob === job) lifeScreenLoadJob = null
        }
        job.start()
        return job
    }

    /**
     * Checks the draft against today's snapshot, shows the photo optimistically, stages it in the
     * outbox, and then uploads it in a tracked job. Every rejection returns a job that has already
     * completed, so callers can always join the result.
     */
    fun uploadLifeScreenPhoto(draft: LifeScreenPhotoDraft): Job {
        // Pending voice work or a blocked UI refuses the upload and writes its own message.
        if (rejectLifeScreenPhotoMutationIfBlocked()) return completedJob()
        if (!isCurrentLifeScreenEditable()) {
            _state.value = _state.value.copy(
                surface = LifeScreenRouteSurface.LIFE_SCREEN,
                lifeScreen = rebuildLifeScreenUi(errorMessage = "历史瞬间不能修改。")
            )
            return completedJob()
        }
        // A blank prompt type is dropped without any message.
        if (draft.promptType.trim().isEmpty()) return completedJob()
        val expectedScope = currentLifeScreenRequestScopeOrNull() ?: return missingLifeScreenScopeJob()
        // Both dates are trimmed and a blank date counts as missing. The draft must be bound to
        // exactly the shown day's date.
        val productDate = draft.productDate?.trim()?.takeIf { it.isNotEmpty() }
        val todayDate = latestLifeScreenToday?.capsuleDate?.trim()?.takeIf { it.isNotEmpty() }
        if (productDate == null) {
            _state.value = _state.value.copy(
                surface = LifeScreenRouteSurface.LIFE_SCREEN,
                lifeScreen = rebuildLifeScreenUi(errorMessage = "照片缺少日期绑定，请重新选择。")
            )
            return completedJob()
        }
        if (todayDate == null || productDate != todayDate) {
            _state.value = _state.value.copy(
                surface = LifeScreenRouteSurface.LIFE_SCREEN,
                lifeScreen = rebuildLifeScreenUi(errorMessage = "照片日期已变化，请重新选择。")
            )
            return completedJob()
        }
        val selectedPromptSnapshotId = draft.promptSnapshotId?.trim()?.takeIf { it.isNotEmpty() }
        val currentPromptSnapshotId = latestLifeScreenToday?.promptSnapshot?.snapshotId?.trim()?.takeIf { it.isNotEmpty() }
        // Snapshot ids are compared only when both are present, so a draft without one passes this
        // check.
        if (selectedPromptSnapshotId != null && currentPromptSnapshotId != null && selectedPromptSnapshotId != currentPromptSnapshotId) {
            _state.value = _state.value.copy(
                surface = LifeScreenRouteSurface.LIFE_SCREEN,
                lifeScreen = rebuildLifeScreenUi(errorMessage = "照片提示已变化，请重新选择。")
            )
            return completedJob()
        }
        val productDraft = draft.copy(
            productDate = productDate,
            promptSnapshotId = selectedPromptSnapshotId
        )
        // On the canonical production transport, a draft that still has no snapshot id is refused
        // here.
        if (repository.canonicalProductionTransport && productDraft.promptSnapshotId.isNullOrBlank()) {
            _state.value = _state.value.copy(
                surface = LifeScreenRouteSurface.LIFE_SCREEN,
                lifeScreen = rebuildLifeScreenUi(errorMessage = "今日提示快照尚未准备好，请刷新后重试。")
            )
            return completedJob()
        }
        // Saved before the optimistic publish, so a staging failure can put back both the day and
        // the preview.
        val optimisticToday = latestLifeScreenToday
        val optimisticPreviousPreview = lifeScreenLocalPhotoPreviews[productDraft.promptType.trim()]
        // Returns null when no day is loaded. In that case nothing is staged, and voiceBusy stays
        // on until the upload ends.
        val localPhotoId = publishLifeScreenPhotoOptimistically(productDraft)
        val uploadTask = if (localPhotoId != null) {
            try {
                persistLifeScreenPhotoUploadTask(
                    draft = productDraft,
                    localPhotoId = localPhotoId,
                    expectedScope = expectedScope
                )
            } catch (error: LifeScreenUploadStagingException) {
                latestLifeScreenToday = optimisticToday
                // Restores the exact earlier preview, or removes the entry if there was none
                // before.
                if (optimisticPreviousPreview == null) {
                    lifeScreenLocalPhotoPreviews.remove(productDraft.promptType.trim())
                } else {
                    lifeScreenLocalPhotoPreviews[productDraft.promptType.trim()] = optimisticPreviousPreview
                }
                _state.value = _state.value.copy(
                    surface = LifeScreenRouteSurface.LIFE_SCREEN,
                    lifeScreen = rebuildLifeScreenUi(
                        voiceBusy = false,
                        errorMessage = "照片本地暂存失败，请检查存储空间后重试。"
                    )
                )
                return completedJob()
            }
        } else {
            null
        }
        // The key is taken from the staged task first, then from the draft, then a new random one.
        // Because a retry sends the task's stored key, the same key goes out again for the same
        // photo.
        val stableIdempotencyKey = uploadTask?.idempotencyKey?.trim()?.takeIf { it.isNotEmpty() }
            ?: productDraft.idempotencyKey?.trim()?.takeIf { it.isNotEmpty() }
            ?: "life-screen-photo-${UUID.randomUUID()}"
        val transportDraft = productDraft.copy(
            idempotencyKey = stableIdempotencyKey
        )
        // voiceBusy is shown only for an upload that has no local photo in the day.
        _state.value = _state.value.copy(
            surface = LifeScreenRouteSurface.LIFE_SCREEN,
            lifeScreen = rebuildLifeScreenUi(
                voiceBusy = localPhotoId == null,
                errorMessage = null
            )
        )
        return trackLifeScreenOperation(scope.launch(start = CoroutineStart.LAZY) {
            var uploadResult: LifeScreenPhoto? = null
            try {
                val photo = repository.createLifeScreenPhoto(
                    draft = transportDraft,
                    expectedScope = expectedScope
                )
                uploadResult = photo
                // Marked synced before the refresh, so a failing refresh cannot leave a retryable
                // task for a photo already stored on the server.
                markLocalUploadTaskSynced(uploadTask)
                val refreshedToday = latestLifeScreenToday
                // The photo is merged into the current day, which may have changed since launch;
                // if no day is loaded, the day stays null.
                val mergedToday = refreshedToday?.let { mergePhotoIntoToday(it, photo) }
                latestLifeScreenToday = mergedToday
                // Clearing previews drops the local bytes now that the server copy should be in
                // the refreshed snapshot.
                refreshCurrentLifeScreenSnapshotFromServer(
                    clearLocalPhotoPreviews = true,
                    expectedScope = expectedScope
                )
                _state.value = _state.value.copy(
                    surface = LifeScreenRouteSurface.LIFE_SCREEN,
                    lifeScreen = rebuildLifeScreenUi()
                )
            } catch (error: CancellationException) {
                // Only a cancellation before the server answered marks the task failed, and it
                // gets a paused message.
                if (uploadResult == null && localPhotoId != null) {
                    markLocalUploadTaskFailed(
                        uploadTask,
                        error,
                        errorMessageOverride = "上传已暂停，稍后可继续。"
                    )
                }
                throw error
            } catch (error: Exception) {
                // A non-null result means the upload succeeded and only the refresh failed, so the
                // task stays synced and a different message is shown.
                val uploadedBeforeRefresh = uploadResult
                if (uploadedBeforeRefresh == null && localPhotoId != null) {
                    markLocalUploadTaskFailed(uploadTask, error)
                }
                val message = if (uploadedBeforeRefresh != null) {
                    "这张照片已经上传，最新瞬间刷新暂时失败。"
                } else {
                    releaseUiFailureMessage(error, "暂时无法上传这张照片，请稍后再试。")
                }
                _state.value = _state.value.copy(
                    surface = LifeScreenRouteSurface.LIFE_SCREEN,
                    lifeScreen = rebuildLifeScreenUi(
                        voiceBusy = false,
                        errorMessage = message
                    )
                )
            }
        })
    }

    /**
     * Wraps any staging failure, so callers can catch exactly this type and roll back their
     * optimistic changes.
     */
    private class LifeScreenUploadStagingException(
        cause: Throwable
    ) : IllegalStateException("Life Screen media staging failed.", cause)

    /**
     * Retries a staged photo task from the outbox. It runs the checks, reads the stored bytes,
     * marks the task UPLOADING, and then uploads it like a new photo but with the task's stored
     * key and date.
     */
    fun retryLifeScreenPhotoUpload(taskId: String): Job {
        val outbox = localUploadOutbox ?: return completedJob()
        val task = outbox.readByTaskId(taskId) ?: return completedJob()
        /**
         * Voice tasks and states that are not retryable are ignored.
         */
        if (task.surface != LocalUploadSurface.LIFE_SCREEN_PHOTO || !task.isRetryable) {
            return completedJob()
        }
        if (rejectLifeScreenPhotoMutationIfBlocked()) {
            return completedJob()
        }
        val retryScope = currentLifeScreenRequestScopeOrNull() ?: return missingLifeScreenScopeJob()
        /**
         * Tasks from another account, space, date, lifecycle epoch or capability snapshot are
         * ignored without a message.
         */
        if (!isLifeScreenUploadTaskInCurrentScope(task)) {
            return completedJob()
        }
        // Only the currently open, editable capsule date accepts retried photos.
        if (!isCurrentLifeScreenEditable() || task.targetDate != latestLifeScreenToday?.capsuleDate) {
            _state.value = _state.value.copy(
                surface = LifeScreenRouteSurface.LIFE_SCREEN,
                lifeScreen = rebuildLifeScreenUi(
                    errorMessage = "历史瞬间不能修改。",
                ),
            )
            return completedJob()
        }
        /**
         * The prompt comes from the payload, or else from the second colon-separated part of the
         * slot key; a key like a:b:c gives b.
         */
        val promptType = promptTypeFromPayloadOrSlot(task) ?: return completedJob()
        if (repository.canonicalProductionTransport) {
            val promptSnapshotId = promptSnapshotIdFromPayload(task)
            if (promptSnapshotId.isNullOrBlank()) {
                // A task that can never pass the production snapshot check becomes
                // FAILED_TERMINAL, so it stops being offered for retry.
                outbox.updateState(
                    taskId = task.taskId,
                    state = LocalUploadTaskState.FAILED_TERMINAL,
                    updatedAtEpochMs = System.currentTimeMillis(),
                    lastErrorKind = LocalUploadFailureKind.SERVER_VALIDATION_FAILED,
                    lastErrorMessage = "照片缺少提示快照绑定，请重新拍摄。",
                )
                _state.value = _state.value.copy(
                    surface = LifeScreenRouteSurface.LIFE_SCREEN,
                    lifeScreen = rebuildLifeScreenUi(
                        errorMessage = "照片缺少今日提示绑定，请重新拍摄。",
                    ),
                )
                return completedJob()
            }
        }
        /**
         * Missing or unreadable media also makes the task terminal, because retrying without the
         * bytes cannot succeed.
         */
        val bytes = readLocalUploadBytes(task) ?: run {
            outbox.updateState(
                taskId = task.taskId,
                state = LocalUploadTaskState.FAILED_TERMINAL,
                updatedAtEpochMs = System.currentTimeMillis(),
                lastErrorKind = LocalUploadFailureKind.LOCAL_FILE_MISSING,
                lastErrorMessage = "本地缓存文件不存在。",
            )
            _state.value = _state.value.copy(
                surface = LifeScreenRouteSurface.LIFE_SCREEN,
                lifeScreen = rebuildLifeScreenUi(
                    errorMessage = "这张照片的本地缓存已经不存在。",
                ),
            )
            return completedJob()
        }
        /**
         * Persists UPLOADING with a higher attemptCount before the upload, so hydration and the UI
         * see it as in progress.
         */
        val retryTask = markLocalUploadTaskUploading(task)
        val draft = LifeScreenPhotoDraft(
            promptType = promptType,
            uploadSource = uploadSourceFromPayload(task) ?: "camera",
            mimeType = task.mimeType?.trim().orEmpty().ifEmpty { "image/jpeg" },
            bytes = bytes,
            fileName = task.fileName,
            idempotencyKey = task.idempotencyKey,
            productDate = task.targetDate,
            promptSnapshotId = promptSnapshotIdFromPayload(task),
        )
        /**
         * Shows the stored bytes in the slot again during the retry.
         */
        lifeScreenLocalPhotoPreviews[draft.promptType] = bytes
        retryingLifeScreenPhotoTaskIds += retryTask.taskId
        /**
         * Hydration merges a local placeholder for the task into the day before the render below.
         */
        hydrateLifeScreenPhotoTasksFromOutbox()
        _state.value = _state.value.copy(
            surface = LifeScreenRouteSurface.LIFE_SCREEN,
            lifeScreen = rebuildLifeScreenUi(
                loading = true,
                errorMessage = null,
            ),
        )
        return trackLifeScreenOperation(scope.launch(start = CoroutineStart.LAZY) {
            // Set once the server accepted the photo; later failures only concern the refresh.
            var savedPhoto: LifeScreenPhoto? = null
            try {
                val photo = repository.createLifeScreenPhoto(draft, expectedScope = retryScope)
                savedPhoto = photo
                markLocalUploadTaskSynced(retryTask)
                // Removed right after the sync, so the slot stops showing a retry before the
                // refresh runs.
                retryingLifeScreenPhotoTaskIds -= retryTask.taskId
                latestLifeScreenToday = latestLifeScreenToday?.let { mergePhotoIntoToday(it, photo) }
                refreshCurrentLifeScreenSnapshotFromServer(
                    clearLocalPhotoPreviews = true,
                    expectedScope = retryScope,
                )
                _state.value = _state.value.copy(
                    surface = LifeScreenRouteSurface.LIFE_SCREEN,
                    lifeScreen = rebuildLifeScreenUi(),
                )
            } catch (cancellation: CancellationException) {
                // The retrying mark is removed on every exit path, including cancellation.
                retryingLifeScreenPhotoTaskIds -= retryTask.taskId
                if (savedPhoto == null) {
                    // A cancelled retry before the server answered leaves the task failed with a
                    // paused message, so it can be retried later.
                    markLocalUploadTaskFailed(retryTask, cancellation, "上传已暂停，稍后可继续。")
                }
                throw cancellation
            } catch (error: Exception) {
                retryingLifeScreenPhotoTaskIds -= retryTask.taskId
                if (savedPhoto == null) {
                    markLocalUploadTaskFailed(retryTask, error)
                }
                // Hydrating again brings in the task's new failed state before the render.
                hydrateLifeScreenPhotoTasksFromOutbox()
                _state.value = _state.value.copy(
                    surface = LifeScreenRouteSurface.LIFE_SCREEN,
                    lifeScreen = rebuildLifeScreenUi(
                        loading = false,
                        errorMessage = if (savedPhoto != null) {
                            "这张照片已经上传，最新瞬间刷新暂时失败。"
                        } else {
                            releaseUiFailureMessage(error, "暂时无法重新上传这张照片，请稍后再试。")
                        },
                    ),
                )
            }
        })
    }

    /**
     * Moves to the nearest earlier date that has content.
     */
    fun openPreviousLifeScreenDate(): Job = openAdjacentLifeScreenDate(-1)

    /**
     * Moves to the nearest later date that has content, never past today.
     */
    fun openNextLifeScreenDate(): Job = openAdjacentLifeScreenDate(1)

    /**
     * All checks for a chosen date happen in openLifeScreenDate.
     */
    fun selectLifeScreenDate(capsuleDate: String): Job = openLifeScreenDate(capsuleDate)

    /**
     * Loads one calendar month's dates, once per scope and month. The month must match yyyy-MM
     * with a month from 01 to 12; anything else, such as a thirteenth month, returns a completed
     * job and nothing happens.
     */
    fun loadLifeScreenCalendarMonth(productMonth: String): Job {
        val normalizedMonth = productMonth.trim()
            .takeIf { it.matches(CANONICAL_LIFE_SCREEN_MONTH_PATTERN) }
            ?: return completedJob()

        // Refuse to guess a request scope.
        val requestScope = currentLifeScreenRequestScopeOrNull()
            ?: return missingLifeScreenScopeJob()
        // A scope change first wipes all cached days, months and dates, so the key below belongs
        // to the new scope.
        synchronizeLifeScreenCalendarScope(requestScope)

        val key = LifeScreenCalendarCacheKey(requestScope, normalizedMonth)
        // A month that has loaded is never fetched again for the same scope.
        if (key in lifeScreenCalendarMonthsLoaded) return completedJob()
        // The add doubles as the in-flight check: a second call while the first is running returns
        // at once.
        if (!lifeScreenCalendarMonthsInFlight.add(key)) return completedJob()
        // Captures the load generation, so opening today or another date during the request drops
        // this month's result.
        val generation = lifeScreenLoadGeneration

        return trackLifeScreenOperation(
            scope.launch(start = CoroutineStart.LAZY) {
                try {
                    val dates = repository.listLifeScreenDates(normalizedMonth, requestScope)
                    ensureCurrentLifeScreenLoad(generation)
                    ensureCurrentLifeScreenCalendarScope(requestScope)

                    // Fail loudly if the repository responds with another month instead of
                    // marking the requested month anyway.
                    if (dates.month != null && dates.month != normalizedMonth) {
                        throw IllegalStateException("瞬间日历返回了错误的月份。")
                    }

                    // The month is marked loaded only after the check above passes.
                    lifeScreenCalendarMonthsLoaded += key
                    refreshLifeScreenAvailableDates(
                        today = latestLifeScreenToday,
                        serverDates = dates.momentDates,
                    )
                    _state.value = _state.value.copy(
                        surface = LifeScreenRouteSurface.LIFE_SCREEN,
                        lifeScreen = rebuildLifeScreenUi(errorMessage = null),
                    )
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    // A stale load must not overwrite the current screen.
                    if (generation != lifeScreenLoadGeneration) return@launch
                    _state.value = _state.value.copy(
                        surface = LifeScreenRouteSurface.LIFE_SCREEN,
                        lifeScreen = rebuildLifeScreenUi(
                            errorMessage = error.releaseUiFailureMessage("暂时无法加载该月份的瞬间，请稍后再试。"),
                        ),
                    )
                } finally {
                    // Always cleared, even after a failure or cancellation, so the month can be
                    // requested again.
                    lifeScreenCalendarMonthsInFlight -= key
                }
            },
        )
    }

    /**
     * Moves to the nearest available date before the shown one (direction below 0) or after it.
     * For example, with dates d5, d3 and d1 and d3 shown, -1 takes the largest earlier date, d1,
     * and +1 takes the smallest later date, d5. Plain string comparison works because canonical
     * yyyy-MM-dd strings sort in date order.
     */
    private fun openAdjacentLifeScreenDate(direction: Int): Job {
        if (voiceRecorder.isRecording) {
            _state.value = _state.value.copy(
                surface = LifeScreenRouteSurface.LIFE_SCREEN,
                lifeScreen = rebuildLifeScreenUi(
                    errorMessage = "请先结束录音，再切换日期。",
                ),
            )
            return completedJob()
        }
        val currentDate = canonicalLifeScreenDateOrNull(
            _state.value.lifeScreen.capsuleDate ?: lifeScreenTodayDate,
        )
        val targetDate = currentDate?.let { reference ->
            resolvedLifeScreenAvailableDates()
                .mapNotNull { available -> canonicalLifeScreenDateOrNull(available) }
                .filter { available -> if (direction < 0) available < reference else available > reference }
                .let { candidates -> if (direction < 0) candidates.maxOrNull() else candidates.minOrNull() }
        }
        // No current date or no candidate gives the matching earliest or latest message.
        return if (targetDate == null) {
            _state.value = _state.value.copy(
                surface = LifeScreenRouteSurface.LIFE_SCREEN,
                lifeScreen = rebuildLifeScreenUi(
                    errorMessage = if (direction < 0) "已经是最早的瞬间了" else "已经是最新的瞬间了",
                ),
            )
            completedJob()
        } else {
            openLifeScreenDate(targetDate)
        }
    }

    /**
     * Switches the shown day after checking the date format, recording, the UI's block flag, that
     * today is loaded and that the date is not after today. It saves the fields it will change
     * first, so a failure restores the previous day. Today is fetched with getLifeScreenToday and
     * any other date with getLifeScreenDay.
     */
    private fun openLifeScreenDate(capsuleDate: String): Job {
        val selectedDate = canonicalLifeScreenDateOrNull(capsuleDate)
        if (selectedDate == null) {
            _state.value = _state.value.copy(
                surface = LifeScreenRouteSurface.LIFE_SCREEN,
                lifeScreen = rebuildLifeScreenUi(
                    errorMessage = "日期格式无效，请重新选择。",
                ),
            )
            return completedJob()
        }
        if (voiceRecorder.isRecording) {
            _state.value = _state.value.copy(
                surface = LifeScreenRouteSurface.LIFE_SCREEN,
                lifeScreen = rebuildLifeScreenUi(
                    errorMessage = "请先结束录音，再切换日期。",
                ),
            )
            return completedJob()
        }
        // Defers to the UI state's own block flag for operations that are still running.
        if (_state.value.lifeScreen.isDateSelectionBlocked) {
            _state.value = _state.value.copy(
                surface = LifeScreenRouteSurface.LIFE_SCREEN,
                lifeScreen = rebuildLifeScreenUi(
                    errorMessage = "当前操作完成后再切换日期。",
                ),
            )
            return completedJob()
        }
        val today = canonicalLifeScreenDateOrNull(lifeScreenTodayDate)
        if (today == null) {
            _state.value = _state.value.copy(
                surface = LifeScreenRouteSurface.LIFE_SCREEN,
                lifeScreen = rebuildLifeScreenUi(
                    errorMessage = "当前日期还未加载，请稍后重试。",
                ),
            )
            return completedJob()
        }
        // Both strings are canonical at this point, so LocalDate.parse cannot fail.
        if (LocalDate.parse(selectedDate).isAfter(LocalDate.parse(today))) {
            _state.value = _state.value.copy(
                surface = LifeScreenRouteSurface.LIFE_SCREEN,
                lifeScreen = rebuildLifeScreenUi(
                    errorMessage = "不能查看未来日期的瞬间。",
                ),
            )
            return completedJob()
        }
        // Snapshot of the current day so a failed load can restore it.
        val previousToday = latestLifeScreenToday
        val previousDates = lifeScreenAvailableDates
        val previousVoiceDraft = lifeScreenVoiceDraft
        val previousUploadedVoiceDraft = uploadedLifeScreenVoiceDraft
        val previousVoiceUploadTaskId = lifeScreenVoiceUploadTaskId
        _state.value = _state.value.copy(
            surface = LifeScreenRouteSurface.LIFE_SCREEN,
            lifeScreen = rebuildLifeScreenUi(
                loading = true,
                errorMessage = null,
            ),
        )
        // Cancels the previous open or load, and its generation becomes stale.
        val refreshGeneration = beginLifeScreenLoad()
        val openJob = scope.launch(start = CoroutineStart.LAZY) {
            try {
                val capsuleScope = currentLifeScreenRequestScopeOrNull()
                    ?: throw IllegalStateException("当前生活数据空间暂不可用，请稍后重试。")
                // Choosing today goes through the today endpoint, which also defines what counts
                // as editable.
                val updatedToday = if (selectedDate == today) {
                    repository.getLifeScreenToday(capsuleScope)
                } else {
                    try {
                        repository.getLifeScreenDay(selectedDate, capsuleScope)
                    } catch (error: Throwable) {
                        // Only a 404 after the calendar loaded, for a date not listed, becomes an
                        // empty placeholder day; any other error is rethrown.
                        if (!canTreatHistoricalLifeScreenDayAsEmpty(selectedDate, error)) throw error
                        emptyHistoricalLifeScreenDay(selectedDate, capsuleScope)
                    }
                }
                // This stale check runs before any shared field is touched.
                ensureCurrentLifeScreenLoad(refreshGeneration)
                // Moving to another day drops local previews and voice drafts. The draft's file is
                // kept only when the staged outbox task points at the same path, because the
                // outbox still owns that file.
                if (previousToday?.capsuleDate?.trim() != updatedToday.capsuleDate.trim()) {
                    lifeScreenLocalPhotoPreviews.clear()
                    if (lifeScreenVoiceUploadTaskId?.let { localUploadOutbox?.readByTaskId(it) }?.localFilePath != lifeScreenVoiceDraft?.localFilePath) {
                        deleteLocalVoiceDraft(lifeScreenVoiceDraft)
                    }
                    deleteLocalVoiceDraft(uploadedLifeScreenVoiceDraft)
                    lifeScreenVoiceDraft = null
                    uploadedLifeScreenVoiceDraft = null
                    lifeScreenVoiceUploadTaskId = null
                }
                outboxRestoreJob?.join()
                latestLifeScreenToday = applyLifeScreenDeletionTombstones(
                    updatedToday,
                    expectedScope = capsuleScope,
                )
                // Outbox tasks are recovered only for today, because past days cannot be edited.
                if (selectedDate == today) {
                    hydrateLifeScreenPhotoTasksFromOutbox()
                    hydrateLifeScreenVoiceTasksFromOutbox()
                }
                // Adds only this day to the known dates; no server dates are fetched here.
                refreshLifeScreenAvailableDates(latestLifeScreenToday)
                ensureCurrentLifeScreenLoad(refreshGeneration)
                _state.value = _state.value.copy(
                    surface = LifeScreenRouteSurface.LIFE_SCREEN,
                    lifeScreen = rebuildLifeScreenUi(
                        loading = false,
                    ),
                )
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Restores every field saved before launch. A cancellation is rethrown above
                // without this restore.
                latestLifeScreenToday = previousToday
                lifeScreenAvailableDates = previousDates
                lifeScreenVoiceDraft = previousVoiceDraft
                uploadedLifeScreenVoiceDraft = previousUploadedVoiceDraft
                lifeScreenVoiceUploadTaskId = previousVoiceUploadTaskId
                _state.value = _state.value.copy(
                    surface = LifeScreenRouteSurface.LIFE_SCREEN,
                    lifeScreen = rebuildLifeScreenUi(
                        voiceBusy = false,
                        errorMessage = releaseUiFailureMessage(
                            error,
                            "暂时无法刷新${lifeScreenSurfaceName()}，请稍后再试。",
                        ),
                    ),
                )
            }
        }
        // Uses the same single-job field as openLifeScreen, so opening one day cancels any full
        // load still running.
        lifeScreenLoadJob = openJob
        openJob.invokeOnCompletion {
            if (lifeScreenLoadJob === openJob) lifeScreenLoadJob = null
        }
        openJob.start()
        return openJob
    }

    /**
     * Validates the request, marks the photo as in flight and runs the deletion in a lazily started job.
     * When staging does not persist, the previous local state is restored.
     */
    fun deleteLifeScreenPhoto(promptType: String, photoId: String): Job {
        val normalizedPhotoId = photoId.trim()
        // The photo id is trimmed, and an empty id is ignored.
        if (normalizedPhotoId.isEmpty()) return completedJob()
        if (rejectLifeScreenPhotoMutationIfBlocked()) return completedJob()
        if (!isCurrentLifeScreenEditable()) {
            _state.value = _state.value.copy(
                surface = LifeScreenRouteSurface.LIFE_SCREEN,
                lifeScreen = rebuildLifeScreenUi(errorMessage = "\u5386\u53f2\u77ac\u95f4\u4e0d\u80fd\u4fee\u6539\u3002"),
            )
            return completedJob()
        }
        val expectedScope = currentLifeScreenRequestScopeOrNull()
            ?: return missingLifeScreenScopeJob()
        // The key for the in-flight set; a second delete of the same photo while this one runs is
        // ignored.
        val deletionOperationKey = "photo:$normalizedPhotoId"
        val normalizedPromptType = promptType.trim()
        // This check runs here for an immediate answer, and again inside the job, because the day
        // can change before the queued job runs.
        if (!isCurrentOwnLifeScreenPhoto(normalizedPromptType, normalizedPhotoId, expectedScope)) {
            _state.value = _state.value.copy(
                surface = LifeScreenRouteSurface.LIFE_SCREEN,
                lifeScreen = _state.value.lifeScreen.copy(errorMessage = "\u56fe\u7247\u72b6\u6001\u5df2\u66f4\u65b0\uff0c\u8bf7\u5237\u65b0\u540e\u518d\u8bd5\u3002"),
            )
            return completedJob()
        }
        if (!lifeScreenDeletionIdsInFlight.add(deletionOperationKey)) return completedJob()
        // Saved before any change, so a failure with no staged record can undo everything.
        val previousLifeScreenToday = latestLifeScreenToday
        val previousLocalPhotoPreview = lifeScreenLocalPhotoPreviews[normalizedPromptType]
        _state.value = _state.value.copy(
            surface = LifeScreenRouteSurface.LIFE_SCREEN,
            lifeScreen = rebuildLifeScreenUi(
                loading = true,
                errorMessage = null,
            ),
        )
        val operation = scope.launch(start = CoroutineStart.LAZY) {
            try {
                // Keeps its default, with no task and persisted null, if the job ends before
                // staging; the catch then takes the rollback path.
                var stageResult = LifeScreenDeletionStage()
                var deletionTombstonePersisted: Boolean? = null
                try {
                    if (!isCurrentOwnLifeScreenPhoto(normalizedPromptType, normalizedPhotoId, expectedScope)) {
                        _state.value = _state.value.copy(
                            surface = LifeScreenRouteSurface.LIFE_SCREEN,
                            lifeScreen = rebuildLifeScreenUi(errorMessage = "\u56fe\u7247\u72b6\u6001\u5df2\u66f4\u65b0\uff0c\u8bf7\u5237\u65b0\u540e\u518d\u8bd5\u3002"),
                        )
                        return@launch
                    }
                    // The deletion is recorded in the outbox before any network call. Without a
                    // persisted record the whole deletion stops here.
                    stageResult = stageLifeScreenDeletion(
                        surface = LocalUploadSurface.LIFE_SCREEN_PHOTO,
                        itemId = normalizedPhotoId,
                        expectedScope = expectedScope,
                    )
                    // A missing outbox gives persisted null and also lands here, so photo deletion
                    // needs an outbox.
                    if (stageResult.persisted != true || stageResult.task == null) {
                        throw IllegalStateException("Life Screen photo deletion staging did not persist.")
                    }
                    // Adds an in-memory tombstone keyed to the current day and scope, so later
                    // refreshes keep hiding the photo.
                    lifeScreenDeletedPhotoIds += lifeScreenDeletionIdentity(
                        LocalUploadSurface.LIFE_SCREEN_PHOTO,
                        normalizedPhotoId,
                        latestLifeScreenToday?.capsuleDate.orEmpty(),
                        expectedScope,
                    )
                    lifeScreenLocalPhotoPreviews.remove(normalizedPromptType)
                    // The photo is removed from the day before the server call, so the UI hides it
                    // at once.
                    latestLifeScreenToday = latestLifeScreenToday?.let { today -> removeLifeScreenPhotoFromToday(today, normalizedPhotoId) }
                    _state.value = _state.value.copy(
                        surface = LifeScreenRouteSurface.LIFE_SCREEN,
                        lifeScreen = rebuildLifeScreenUi(loading = true, errorMessage = null),
                    )
                    // A 404 or 410 anywhere in the cause chain counts as success, so deleting an
                    // item that is already gone is not an error.
                    deleteLifeScreenPhotoIdempotently(normalizedPhotoId, expectedScope)
                    // Moves the record to DELETION_TOMBSTONE. The result is false when the write
                    // threw, and null without an outbox, a day or a complete scope.
                    deletionTombstonePersisted = persistLifeScreenDeletionTask(
                        LocalUploadSurface.LIFE_SCREEN_PHOTO,
                        normalizedPhotoId,
                        LocalUploadTaskState.DELETION_TOMBSTONE,
                        expectedScope,
                    )
                    // A failed refresh does not undo the deletion; it only changes the message
                    // below.
                    var refreshFailure: Exception? = null
                    try {
                        refreshCurrentLifeScreenSnapshotFromServer(
                            clearLocalPhotoPreviews = true,
                            expectedScope = expectedScope,
                        )
                    } catch (cancellation: CancellationException) {
                        throw cancellation
                    } catch (error: Exception) {
                        refreshFailure = error
                    }
                    // The message reflects the refresh result and the tombstone write, and is null
                    // when both succeeded.
                    _state.value = _state.value.copy(
                        surface = LifeScreenRouteSurface.LIFE_SCREEN,
                        lifeScreen = rebuildLifeScreenUi(
                            loading = false,
                            errorMessage = lifeScreenDeletionErrorMessage(
                                "\u7167\u7247",
                                refreshFailure != null,
                                deletionTombstonePersisted,
                            ),
                        ),
                    )
                } catch (cancellation: CancellationException) {
                    throw cancellation
                } catch (deletionFailure: Exception) {
                    // With a persisted record the photo stays hidden and the failure is stored for
                    // a later retry. Otherwise every local change is undone.
                    val failedTask = stageResult.task
                    if (stageResult.persisted == true && failedTask != null) {
                        recordLifeScreenDeletionFailure(failedTask, deletionFailure)
                    } else {
                        lifeScreenDeletedPhotoIds -= lifeScreenDeletionIdentity(
                            LocalUploadSurface.LIFE_SCREEN_PHOTO,
                            normalizedPhotoId,
                            previousLifeScreenToday?.capsuleDate.orEmpty(),
                            expectedScope,
                        )
                        latestLifeScreenToday = previousLifeScreenToday
                        previousLocalPhotoPreview?.let { preview ->
                            lifeScreenLocalPhotoPreviews[normalizedPromptType] = preview
                        }
                    }
                    _state.value = _state.value.copy(
                        surface = LifeScreenRouteSurface.LIFE_SCREEN,
                        lifeScreen = rebuildLifeScreenUi(
                            loading = false,
                            errorMessage = lifeScreenDeletionFailureMessage(
                                itemLabel = "\u7167\u7247",
                                localTombstonePersisted = stageResult.persisted,
                                error = deletionFailure,
                            ),
                        ),
                    )
                    return@launch
                }
            } finally {
                // Runs on every exit, including cancellation, so the same photo can be deleted
                // again later.
                lifeScreenDeletionIdsInFlight -= deletionOperationKey
            }
        }
        return trackLifeScreenOperation(operation)
    }

    /** Starts a voice postcard recording and exposes a bounded microphone failure. */
    fun startLifeScreenVoiceRecording(): Job {
        if (!isCurrentLifeScreenEditable()) {
            _state.value = _state.value.copy(
                lifeScreen = rebuildLifeScreenUi(errorMessage = "历史瞬间不能修改。"),
            )
            return completedJob()
        }
        // Only checks that a scope exists; the value itself is not used.
        currentLifeScreenRequestScopeOrNull() ?: return missingLifeScreenScopeJob()
        // Only one postcard of the user's own is allowed per day.
        if (hasOwnUploadedLifeScreenVoice()) {
            _state.value = _state.value.copy(
                lifeScreen = rebuildLifeScreenUi(errorMessage = "今天的声音明信片已上传，不能重复录制。"),
            )
            return completedJob()
        }
        // A recording, a start, a draft or an upload already in progress blocks a new recording.
        if (hasPendingLifeScreenVoiceWork()) {
            _state.value = _state.value.copy(
                lifeScreen = rebuildLifeScreenUi(errorMessage = "请先确认或取消当前声音明信片。"),
            )
            return completedJob()
        }
        // recording is shown as true before the recorder is asked to start.
        _state.value = _state.value.copy(
            lifeScreen = rebuildLifeScreenUi(loading = false, errorMessage = null, recording = true),
        )
        val startJob = trackLifeScreenOperation(scope.launch(start = CoroutineStart.LAZY) {
            try {
                voiceRecorder.start("life-screen")
                _state.value = _state.value.copy(lifeScreen = rebuildLifeScreenUi(recording = true))
            } catch (error: CancellationException) {
                withContext(NonCancellable + Dispatchers.IO) {
                    StartVoiceRecordingCancel(this@LifeScreenViewModel)()
                }
                throw error
            } catch (error: Exception) {
                _state.value = _state.value.copy(
                    lifeScreen = rebuildLifeScreenUi(
                        loading = false,
                        errorMessage = releaseUiFailureMessage(
                            error,
                            "暂时无法开始录音，请稍后再试。",
                        ),
                        recording = false,
                    ),
                )
            }
        })
        // Stored after tracking, which has already started the job; the handler below clears the
        // field only if no newer start replaced it.
        lifeScreenVoiceStartJob = startJob
        startJob.invokeOnCompletion {
            if (lifeScreenVoiceStartJob === startJob) {
                lifeScreenVoiceStartJob = null
            }
        }
        return startJob
    }

    /** Stops recording. */
    fun stopLifeScreenVoiceRecording(): Job {
        // Captured before launch, so the stop job waits for this start even if the field is
        // cleared meanwhile.
        val startJob = lifeScreenVoiceStartJob
        // voiceBusy is shown at once, and the top-level stop function clears it when it finishes.
        _state.value = _state.value.copy(
            lifeScreen = rebuildLifeScreenUi(voiceBusy = true, recording = false),
        )
        return trackLifeScreenOperation(scope.launch(start = CoroutineStart.LAZY) {
            stopLifeScreenVoiceRecording(startJob)
        })
    }

    /** Discards the local voice draft together with its pending upload task and media file. */
    fun discardLifeScreenVoiceDraft() {
        // Ignored while anything is loading or voice is busy, so a running upload keeps its files.
        if (_state.value.lifeScreen.loading || _state.value.lifeScreen.voice.busy) return
        val taskId = lifeScreenVoiceUploadTaskId
        // The task is read before it is removed, so its media path is still known for
        // deleteMediaFile.
        val localUploadTask = taskId?.let { localUploadOutbox?.readByTaskId(it) }
        deleteLocalVoiceDraft(lifeScreenVoiceDraft)
        if (taskId != null) {
            localUploadOutbox?.remove(taskId)
        }
        localUploadOutbox?.deleteMediaFile(localUploadTask?.localFilePath)
        lifeScreenVoiceDraft = null
        lifeScreenVoiceUploadTaskId = null
        _state.value = _state.value.copy(lifeScreen = rebuildLifeScreenUi())
    }

    /** Uploads the voice postcard draft with a stable idempotency key. */
    fun uploadLifeScreenVoicePostcard(): Job {
        // A running upload is returned instead of starting another.
        lifeScreenVoiceUploadJob?.let { active ->
            if (!active.isCompleted && !active.isCancelled) return active
        }
        if (hasOwnUploadedLifeScreenVoice()) {
            _state.value = _state.value.copy(
                lifeScreen = rebuildLifeScreenUi(errorMessage = "今天的声音明信片已上传，不能重复上传。"),
            )
            return completedJob()
        }
        if (!isCurrentLifeScreenEditable()) {
            _state.value = _state.value.copy(
                lifeScreen = rebuildLifeScreenUi(errorMessage = "历史瞬间不能修改。"),
            )
            return completedJob()
        }
        val draft = lifeScreenVoiceDraft ?: return completedJob()
        // Checked again at upload time; exactly 10,000 ms passes and 10,001 ms deletes the draft.
        if (draft.durationMs > 10000) {
            deleteLocalVoiceDraft(draft)
            lifeScreenVoiceDraft = null
            _state.value = _state.value.copy(
                lifeScreen = rebuildLifeScreenUi(
                    loading = false,
                    errorMessage = "声音明信片最多 10 秒，请重新录制。",
                ),
            )
            return completedJob()
        }
        val expectedScope = currentLifeScreenRequestScopeOrNull() ?: return missingLifeScreenScopeJob()
        val sourceDate = latestLifeScreenToday?.capsuleDate?.trim()?.takeIf { it.isNotEmpty() }
        // A generated key combines the shown or today date with a random UUID, so each new draft
        // gets its own key.
        val stableIdempotencyKey = draft.idempotencyKey?.trim()?.takeIf { it.isNotEmpty() }
            ?: "life-screen-voice-${latestLifeScreenToday?.capsuleDate ?: lifeScreenTodayDate}-${UUID.randomUUID()}"
        val taskDraft = draft.copy(
            idempotencyKey = stableIdempotencyKey,
            productDate = sourceDate,
        )
        // The draft with its key and date is stored before staging, so a staging failure keeps the
        // same key for the next try.
        lifeScreenVoiceDraft = taskDraft
        val prepared = try {
            // Returns null without an outbox; the upload then runs with no task to sync or fail.
            persistLifeScreenVoiceUploadTask(taskDraft, expectedScope)
        } catch (e: LifeScreenUploadStagingException) {
            _state.value = _state.value.copy(
                lifeScreen = rebuildLifeScreenUi(
                    loading = false,
                    voiceBusy = false,
                    errorMessage = "声音明信片本地暂存失败，请检查存储空间后重试。",
                ),
            )
            return completedJob()
        }
        // The staged task's key wins over the draft's when both exist.
        val uploadDraft = taskDraft.copy(
            idempotencyKey = prepared?.idempotencyKey?.trim()?.takeIf { it.isNotEmpty() }
                ?: stableIdempotencyKey,
        )
        // Stays null when nothing was staged, so discarding then has no task to remove.
        lifeScreenVoiceUploadTaskId = prepared?.taskId
        _state.value = _state.value.copy(lifeScreen = rebuildLifeScreenUi(loading = true, errorMessage = null))
        return rememberLifeScreenVoiceUploadJob(
            launchLifeScreenVoiceUpload(uploadDraft, prepared, expectedScope),
        )
    }


  /**
   * Retries a staged voice task with checks like those for photos. It rebuilds the draft from the
   * outbox bytes and the stored key, and returns the running upload if there is one.
   */
  fun retryLifeScreenVoicePostcard(taskId: String): Job {
    lifeScreenVoiceUploadJob?.takeIf { job -> !job.isCompleted && !job.isCancelled }?.let { job -> return job }
    val outbox = localUploadOutbox ?: return completedJob()
    val task = outbox.readByTaskId(taskId) ?: return completedJob()
    // Only retryable voice tasks are accepted; anything else returns a completed job without a
    // message.
    if (task.surface != LocalUploadSurface.LIFE_SCREEN_VOICE || !task.isRetryable) return completedJob()
    val expectedScope = currentLifeScreenRequestScopeOrNull() ?: return missingLifeScreenScopeJob()
    // Tasks from another account, space, date, epoch or capability snapshot are ignored without a
    // message.
    if (!isLifeScreenUploadTaskInCurrentScope(task)) {
      return completedJob()
    }
    if (hasOwnUploadedLifeScreenVoice()) {
      _state.value = _state.value.copy(
        surface = LifeScreenRouteSurface.LIFE_SCREEN,
        lifeScreen = rebuildLifeScreenUi(errorMessage = "今天的声音明信片已上传，不能重复上传。"),
      )
      return completedJob()
    }
    // Only today's open, editable day accepts a retried postcard.
    if (!isCurrentLifeScreenEditable() || task.targetDate != latestLifeScreenToday?.capsuleDate) {
      _state.value = _state.value.copy(
        surface = LifeScreenRouteSurface.LIFE_SCREEN,
        lifeScreen = rebuildLifeScreenUi(errorMessage = "历史瞬间不能修改。"),
      )
      return completedJob()
    }
    val bytes = readLocalUploadBytes(task)
    if (bytes == null) {
      outbox.updateState(
        taskId = task.taskId,
        state = LocalUploadTaskState.FAILED_TERMINAL,
        updatedAtEpochMs = System.currentTimeMillis(),
        lastErrorKind = LocalUploadFailureKind.LOCAL_FILE_MISSING,
        lastErrorMessage = "本地缓存文件不存在。",
      )
      _state.value = _state.value.copy(
        surface = LifeScreenRouteSurface.LIFE_SCREEN,
        lifeScreen = rebuildLifeScreenUi(errorMessage = "这段声音明信片的本地缓存已经不存在。"),
      )
      return completedJob()
    }
    // Marks the task UPLOADING with a higher attempt count before the upload is launched.
    val draftTask = markLocalUploadTaskUploading(task)
    // A duration missing from the payload becomes 0 here, and the MIME type defaults to audio/mp4.
    val draft = LifeScreenVoiceDraft(
      mimeType = task.mimeType?.trim()?.takeIf(String::isNotEmpty) ?: "audio/mp4",
      bytes = bytes,
      durationMs = durationMsFromPayload(task) ?: 0,
      localFilePath = task.localFilePath.orEmpty(),
      idempotencyKey = draftTask.idempotencyKey,
      productDate = task.targetDate,
    )
    // Set as the current draft and task, so discarding and day changes handle them like a new
    // recording.
    lifeScreenVoiceDraft = draft
    lifeScreenVoiceUploadTaskId = draftTask.taskId
    _state.value = _state.value.copy(
      surface = LifeScreenRouteSurface.LIFE_SCREEN,
      lifeScreen = rebuildLifeScreenUi(loading = true, errorMessage = null),
    )
    return rememberLifeScreenVoiceUploadJob(launchLifeScreenVoiceUpload(draft, draftTask, expectedScope))
  }

  /**
   * Upload body shared by new and retried postcards. On success it syncs the task, merges the
   * postcard, deletes local files and refreshes the day. The postcard is merged again after the
   * refresh when the date and space match, so the refreshed day still shows it.
   */
  private fun launchLifeScreenVoiceUpload(
    draft: LifeScreenVoiceDraft,
    localUploadTask: LocalUploadTask?,
    expectedScope: LifeCapsuleRequestScope,
  ): Job {
    return trackLifeScreenOperation(
      scope.launch(start = CoroutineStart.LAZY) {
        // Set once the server has accepted the postcard.
        var postcard: LifeScreenVoicePostcard? = null
        try {
          val createdPostcard = repository.createLifeScreenVoicePostcard(
            draft = draft,
            expectedScope = expectedScope,
          )
          postcard = createdPostcard
          // Synced before the refresh, so a failed refresh cannot leave the postcard retryable.
          markLocalUploadTaskSynced(localUploadTask)
          lifeScreenVoiceUploadTaskId = null
          latestLifeScreenToday = latestLifeScreenToday?.let { today ->
            mergeVoicePostcardIntoToday(today, createdPostcard)
          }
          // Both local draft files are deleted once the server holds the postcard.
          deleteLocalVoiceDraft(uploadedLifeScreenVoiceDraft)
          deleteLocalVoiceDraft(draft)
          uploadedLifeScreenVoiceDraft = null
          lifeScreenVoiceDraft = null
          refreshCurrentLifeScreenSnapshotFromServer(
            clearLocalPhotoPreviews = false,
            expectedScope = expectedScope,
          )
          // Compares trimmed date and space, so a refresh that moved to another day does not
          // receive this postcard.
          if (createdPostcard.capsuleDate.trim() == latestLifeScreenToday?.capsuleDate?.trim() &&
            createdPostcard.spaceId.trim() == latestLifeScreenToday?.spaceId?.trim()
          ) {
            latestLifeScreenToday = latestLifeScreenToday?.let { today ->
              mergeVoicePostcardIntoToday(today, createdPostcard)
            }
          }
          _state.value = _state.value.copy(
            surface = LifeScreenRouteSurface.LIFE_SCREEN,
            lifeScreen = rebuildLifeScreenUi(),
          )
        } catch (error: CancellationException) {
          // A cancellation before the server accepted the postcard puts the task back in QUEUED
          // with its errors cleared. runCatching makes sure the rethrow below always happens.
          if (postcard == null) {
            if (localUploadTask != null) {
              runCatching {
                localUploadOutbox?.updateState(
                  localUploadTask.taskId,
                  LocalUploadTaskState.QUEUED,
                  System.currentTimeMillis(),
                  null,
                  null,
                  null,
                )
              }
            } else {
              // 没有本地上传任务时保留内存草稿，取消不删除录音。
              lifeScreenVoiceDraft = draft
            }
          }
          throw error
        } catch (error: Exception) {
          // Only a failure before acceptance marks the task failed; after acceptance only the
          // refresh failed.
          if (postcard == null) {
            markLocalUploadTaskFailed(localUploadTask, error)
          }
          // The positional arguments are loading and voiceBusy, both false.
          _state.value = _state.value.copy(
            surface = LifeScreenRouteSurface.LIFE_SCREEN,
            lifeScreen = rebuildLifeScreenUi(
              false,
              false,
              if (postcard != null) {
                "声音明信片已上传，最新瞬间刷新暂时失败。"
              } else {
                releaseUiFailureMessage(error, "暂时无法上传声音明信片，请稍后再试。")
              },
            ),
          )
        }
      },
    )
  }

  /**
   * Remembers the job for reuse and clears the field on completion only if no newer upload
   * replaced it.
   */
  private fun rememberLifeScreenVoiceUploadJob(uploadJob: Job): Job {
    lifeScreenVoiceUploadJob = uploadJob
    uploadJob.invokeOnCompletion {
      if (lifeScreenVoiceUploadJob === uploadJob) {
        lifeScreenVoiceUploadJob = null
      }
    }
    return uploadJob
  }

  fun showLifeScreenError(message: String) {
    // The message is trimmed, and a blank one is ignored.
    val trimmed = message.trim()
    if (trimmed.isEmpty()) return
    _state.value = _state.value.copy(
      surface = LifeScreenRouteSurface.LIFE_SCREEN,
      lifeScreen = rebuildLifeScreenUi(loading = false, errorMessage = trimmed),
    )
  }

  /** Set while the host lifecycle has paused voice playback; the route clears it when it leaves. */
  private var voicePlaybackPausedByLifecycle = false

  fun setVoicePlaybackPausedByLifecycle(paused: Boolean) {
    voicePlaybackPausedByLifecycle = paused
  }

  /** The route is leaving: a recording in progress or starting is cancelled, so the microphone is released. */
  fun disableVoiceRecordingControls() {
    val startJob = lifeScreenVoiceStartJob
    lifeScreenVoiceStartJob = null
    startJob?.cancel()
    // The UI is rebuilt only when a recording or start was actually stopped.
    if (voiceRecorder.isRecording || startJob != null) {
      scope.launch(NonCancellable + Dispatchers.IO) { runCatching { voiceRecorder.cancel() } }
      _state.value = _state.value.copy(lifeScreen = rebuildLifeScreenUi(recording = false))
    }
  }

  /** Re-reads the shown day from the server; with syncMedia the outbox photo tasks are matched against it again. */
  fun refreshLifeScreenFromServer(syncMedia: Boolean): Job {
    // Without a scope nothing happens and a completed job is returned.
    val requestScope = currentLifeScreenRequestScopeOrNull() ?: return completedJob()
    return trackLifeScreenOperation(scope.launch(start = CoroutineStart.LAZY) {
      try {
        refreshCurrentLifeScreenSnapshotFromServer(clearLocalPhotoPreviews = false, expectedScope = requestScope)
        // With syncMedia, outbox photo tasks are checked against the fresh day again, which drops
        // tasks whose photo the server now shows.
        if (syncMedia) hydrateLifeScreenPhotoTasksFromOutbox()
        _state.value = _state.value.copy(lifeScreen = rebuildLifeScreenUi())
      } catch (error: CancellationException) {
        throw error
      } catch (_: Exception) {
        // A failed refresh keeps what is shown; the next poll tries again.
      }
    })
  }

  override fun onCleared() {
    // NonCancellable detaches this coroutine from the scope's job, so the scope.cancel() below
    // does not stop the recorder cleanup.
    scope.launch(NonCancellable + Dispatchers.IO) {
      runCatching { voiceRecorder.cancel() }
    }
    scope.cancel()
    super.onCleared()
  }

    // slotsWithOthers：非 deleted 的胶囊气泡按 slotHour 分组，同一时段 ownerAccountId 既有自己、
    // 又有 ≠ 自己 account 的他人气泡的时段数。
    // selfPrompts / partnerPrompts：生活屏可见 photos 覆盖到的去重 promptType 数，
    // 按 ownerAccountId 区分自/伴。
    private fun deriveLifeSignals(today: LifeFeaturesToday): LifeFeatureSignals {
        val currentAccount = repository.currentAccountId()?.trim().orEmpty()
        // For example, clips in slot hour 8 from the user and another account, and clips in slot
        // hour 9 from the user only, give slotsWithOthers = 1. Without a current account the count
        // is 0.
        val slotsWithOthers = if (currentAccount.isEmpty()) 0 else today.lifeCapsule.clips
            .filter { it.status.equals("deleted", ignoreCase = true).not() }
            .groupBy { it.slotHour }
            .count { (_, bubblesInSlot) ->
                val hasOwn = bubblesInSlot.any { it.ownerAccountId == currentAccount }
                val hasPartner = bubblesInSlot.any { it.ownerAccountId != currentAccount }
                hasOwn && hasPartner
            }

        // Unknown prompt values are dropped; if none are known, the default order is used instead.
        // Duplicates collapse, so each prompt counts once.
        val ordered = today.lifeScreen.prompts
            .mapNotNull { LifeScreenPromptSpec.fromWireValue(it) }
            .ifEmpty { LifeScreenPromptSpec.ordered }
            .map { it.wireValue }
            .distinct()
        val visiblePhotos = today.lifeScreen.photos
            .filter { it.isVisibleForLifeScreen() }
        val selfPrompts = ordered.count { prompt ->
            visiblePhotos.any { photo ->
                photo.promptType == prompt &&
                    photo.ownerAccountId == currentAccount
            }
        }
        // Without a current account no photo counts as a partner's, so the result is 0.
        val partnerPrompts = if (currentAccount.isEmpty()) 0 else ordered.count { prompt ->
            visiblePhotos.any { photo ->
                photo.promptType == prompt &&
                    photo.ownerAccountId != currentAccount
            }
        }
        return LifeFeatureSignals(
            slotsWithOthers,
            selfPrompts,
            partnerPrompts,
        )
    }

    private fun lifeScreenSurfaceName(): String = "瞬间"

    /**
     * Copies the repository's relationship fields into state, and first resets the day caches when
     * the request scope changed.
     */
    private fun syncRelationshipContextFromMirror() {
        val nextCalendarScope = currentLifeScreenRequestScopeOrNull()
        synchronizeLifeScreenCalendarScope(nextCalendarScope)
        val activeSpaceId = repository.activeRelationshipSpaceIdOrNull()
        _state.value = _state.value.copy(
            relationshipBound = activeSpaceId != null,
            activeSpaceId = activeSpaceId,
            relationshipLifecycleEpoch =
                repository.activeRelationshipLifecycleEpochOrNull(),
            relationshipCapabilitySnapshotId =
                repository.activeRelationshipCapabilitySnapshotIdOrNull(),
        )
    }

    /**
     * Does nothing while the scope is equal. Otherwise, including a change to or from null, every
     * cache tied to the old scope is cleared so no old day, date or tombstone leaks into the new
     * one.
     */
    private fun synchronizeLifeScreenCalendarScope(nextScope: LifeCapsuleRequestScope?) {
        if (lifeScreenCalendarScope == nextScope) return
        lifeScreenCalendarScope = nextScope
        lifeScreenAvailableDates = emptyList()
        lifeScreenCalendarMonthsLoaded.clear()
        lifeScreenCalendarMonthsInFlight.clear()
        lifeScreenCalendarDatesLoaded = false
        lifeScreenTodayDate = null
        latestLifeScreenToday = null
        lifeScreenLocalPhotoPreviews.clear()
        lifeScreenDeletedPhotoIds.clear()
    }

    /**
     * Merges the current list, the server dates and the given day (only if it has visible
     * content). It keeps canonical dates that are not after today, removes duplicates and sorts
     * newest first. A date leaves the list only by being after today or by a scope reset.
     */
    private fun refreshLifeScreenAvailableDates(
        today: LifeScreenToday? = null,
        serverDates: List<String> = emptyList(),
    ) {
        // A null today means there is no upper limit on the dates kept.
        val maxDate = canonicalLifeScreenDateOrNull(lifeScreenTodayDate)
        lifeScreenAvailableDates = (
            lifeScreenAvailableDates +
                serverDates +
                listOfNotNull(today?.let { day -> day.capsuleDate?.takeIf { hasVisibleContent(day) } })
            )
            .mapNotNull(::canonicalLifeScreenDateOrNull)
            .filter { date -> maxDate == null || !LocalDate.parse(date).isAfter(LocalDate.parse(maxDate)) }
            .distinct()
            .sortedDescending()
    }

    private fun resolvedLifeScreenAvailableDates(): List<String> =
        lifeScreenAvailableDates
            .mapNotNull(::canonicalLifeScreenDateOrNull)
            .distinct()
            .sortedDescending()

    /**
     * Accepts a string only if a round trip through LocalDate.parse and toString gives the same
     * text, after trimming. Unpadded fields and extra text therefore give null.
     */
    private fun canonicalLifeScreenDateOrNull(value: String?): String? {
        val normalized = value?.trim().orEmpty()
        if (normalized.isEmpty()) return null
        return runCatching { LocalDate.parse(normalized).toString() }
            .getOrNull()
            ?.takeIf { it == normalized }
    }

    /**
     * These errors mean the calendar endpoint is not available. openLifeScreen then continues
     * without dates instead of failing.
     */
    private fun isOptionalLifeScreenCalendarFailure(error: Throwable): Boolean =
        (error is NativeAuthApiException && error.statusCode in setOf(404, 405, 501)) ||
            (error as? UnsupportedOperationException)?.message?.contains("listLifeScreenDates") == true

    // A 404 for a day counts as an empty day only once the calendar dates are loaded
    // and the date is not among them.
    private fun canTreatHistoricalLifeScreenDayAsEmpty(
        capsuleDate: String?,
        error: Throwable,
    ): Boolean = lifeScreenCalendarDatesLoaded &&
        error is NativeAuthApiException &&
        error.statusCode == 404 &&
        capsuleDate !in resolvedLifeScreenAvailableDates()

    /**
     * A placeholder day with status empty, the default prompts and no photos or postcards. Its id
     * is built from the space id and the date.
     */
    private fun emptyHistoricalLifeScreenDay(
        capsuleDate: String,
        expectedScope: LifeCapsuleRequestScope,
    ): LifeScreenToday = LifeScreenToday(
        "empty-${expectedScope.spaceId}-$capsuleDate",
        expectedScope.spaceId,
        capsuleDate,
        "empty",
        LifeScreenPromptSpec.ordered.map { it.wireValue },
        emptyList(),
        emptyList(),
    )

    /**
     * Both the postcard list and the single postcard field are checked, since either can hold a
     * visible postcard.
     */
    private fun hasVisibleContent(today: LifeScreenToday): Boolean =
        today.photos.any { it.isVisibleForLifeScreen() } ||
            today.voicePostcards.any { it.isVisibleForLifeScreen() } ||
            today.voicePostcard?.isVisibleForLifeScreen() == true

    /**
     * A photo counts as deleted when deletedAt has text or its status is deleted in any letter
     * case.
     */
    private fun LifeScreenPhoto.isVisibleForLifeScreen(): Boolean =
        deletedAt.isNullOrBlank() && !status.equals("deleted", ignoreCase = true)

    private fun LifeScreenVoicePostcard.isVisibleForLifeScreen(): Boolean =
        deletedAt.isNullOrBlank() && !status.equals("deleted", ignoreCase = true)

    /**
     * A blank shown date is never editable, even if today's date is also unset.
     */
    private fun isCurrentLifeScreenEditable(): Boolean {
        val capsuleDate = latestLifeScreenToday?.capsuleDate?.trim().orEmpty()
        return capsuleDate.isNotEmpty() && capsuleDate == lifeScreenTodayDate
    }

    /**
     * True only when the shown day is today in the expected space, and a visible photo there
     * matches the id, day, space, date, prompt and account.
     */
    private fun isCurrentOwnLifeScreenPhoto(
        promptType: String,
        photoId: String,
        expectedScope: LifeCapsuleRequestScope,
    ): Boolean {
        val day = latestLifeScreenToday ?: return false
        val prompt = promptType.trim()
        val photo = photoId.trim()
        val account = expectedScope.accountId.trim()
        val space = expectedScope.spaceId.trim()
        if (prompt.isEmpty() || photo.isEmpty() || account.isEmpty()) return false
        if (day.spaceId.trim() != space || day.capsuleDate?.trim() != lifeScreenTodayDate) return false
        return day.photos.any {
            it.id.trim() == photo &&
                it.dayId?.trim() == day.dayId?.trim() &&
                it.spaceId.trim() == space &&
                it.capsuleDate?.trim() == day.capsuleDate?.trim() &&
                it.promptType.trim() == prompt &&
                it.ownerAccountId.trim() == account &&
                it.isVisibleForLifeScreen()
        }
    }

    /**
     * Without a current account this is false, so the duplicate-postcard guards do not block.
     */
    private fun hasOwnUploadedLifeScreenVoice(): Boolean {
        val today = latestLifeScreenToday ?: return false
        val currentAccountId = repository.currentAccountId()?.trim().orEmpty()
        if (currentAccountId.isEmpty()) return false
        return today.voicePostcards.any {
            it.ownerAccountId == currentAccountId && it.isVisibleForLifeScreen()
        } || today.voicePostcard?.takeIf {
            it.ownerAccountId == currentAccountId && it.isVisibleForLifeScreen()
        } != null
    }

    /**
     * Any of a recording, a start, a draft or an unfinished upload counts as pending voice work.
     */
    private fun hasPendingLifeScreenVoiceWork(): Boolean =
        voiceRecorder.isRecording ||
            lifeScreenVoiceStartJob?.isActive == true ||
            lifeScreenVoiceDraft != null ||
            lifeScreenVoiceUploadJob?.let { !it.isCompleted && !it.isCancelled } == true

    /**
     * Returns true and writes a message when a photo change must wait. The message is chosen in
     * order: pending voice, invalid prompts, missing date, or a general wait message.
     */
    private fun rejectLifeScreenPhotoMutationIfBlocked(): Boolean {
        val lifeScreen = _state.value.lifeScreen
        val hasPendingVoice = hasPendingLifeScreenVoiceWork()
        if (!hasPendingVoice && !lifeScreen.isInteractionBlocked) {
            return false
        }
        val message = when {
            hasPendingVoice -> "请先确认或取消当前声音明信片。"
            !lifeScreen.promptConfigurationValid -> "今日提示配置异常，请刷新后再试。"
            lifeScreen.capsuleDate == null -> "当前生活数据空间暂不可用，请稍后重试。"
            else -> "当前操作完成后再试。"
        }
        // Copies the existing UI state instead of rebuilding it, so only the message changes.
        _state.value = _state.value.copy(
            surface = LifeScreenRouteSurface.LIFE_SCREEN,
            lifeScreen = lifeScreen.copy(errorMessage = message),
        )
        return true
    }

    /**
     * All eight conditions must hold. The task's epoch and capability id are compared with the
     * scope, with null and blank treated as equal; for example, a task without an epoch matches a
     * personal scope's empty epoch.
     */
    private fun isLifeScreenUploadTaskInCurrentScope(task: LocalUploadTask): Boolean {
        val currentPayload = latestLifeScreenToday ?: return false
        val scope = currentLifeScreenRequestScopeOrNull() ?: return false
        val accountId = repository.currentAccountId()?.trim().orEmpty()
        val currentEpoch = task.relationshipLifecycleEpoch?.trim().orEmpty()
        val currentCapability = task.relationshipCapabilitySnapshotId?.trim().orEmpty()
        return accountId.isNotBlank() &&
            accountId == task.accountId.trim() &&
            scope.accountId.trim() == task.accountId.trim() &&
            scope.spaceId.trim() == currentPayload.spaceId.trim() &&
            scope.spaceId.trim() == task.spaceId.trim() &&
            currentPayload.capsuleDate.trim() == task.targetDate?.trim() &&
            currentEpoch == scope.lifecycleEpoch.trim() &&
            currentCapability == scope.capabilitySnapshotId?.trim().orEmpty()
    }

    /**
     * A relationship space needs a non-blank lifecycle epoch, or the result is null. Without a
     * space, a personal scope with an empty epoch is built if the repository allows one.
     */
    private fun currentLifeScreenRequestScopeOrNull(): LifeCapsuleRequestScope? {
        val accountId = repository.currentAccountId()?.trim()?.takeIf(String::isNotEmpty) ?: return null
        val spaceId = repository.activeRelationshipSpaceIdOrNull()?.trim()?.takeIf(String::isNotEmpty)
        return if (spaceId != null) {
            repository
                .activeRelationshipLifecycleEpochOrNull()
                ?.trim()
                ?.takeIf(String::isNotEmpty)
                ?.let { epoch ->
                    LifeCapsuleRequestScope(
                        accountId = accountId,
                        spaceId = spaceId,
                        lifecycleEpoch = epoch,
                        capabilitySnapshotId = repository.activeRelationshipCapabilitySnapshotIdOrNull(),
                    )
                }
        } else {
            if (!repository.isPersonalLifeScopeAvailable()) {
                return null
            }
            LifeCapsuleRequestScope(
                accountId = accountId,
                spaceId = personalLifeCapsuleScopeId(accountId),
                lifecycleEpoch = "",
                scopeKind = LifeCapsuleScopeKind.PERSONAL,
            )
        }
    }

    /**
     * Shows the scope error and returns a completed job, so callers can return it directly.
     */
    private fun missingLifeScreenScopeJob(): Job {
        _state.value = _state.value.copy(
            surface = LifeScreenRouteSurface.LIFE_SCREEN,
            lifeScreen = rebuildLifeScreenUi(
                voiceBusy = false,
                errorMessage = "当前生活数据空间暂不可用，请稍后重试。",
            ),
        )
        return completedJob()
    }

    /**
     * Reloads the shown day from the server and applies tombstones. When the date changed, it
     * drops local previews and the draft; it clears previews on request and optionally merges the
     * day into the date list.
     */
    private suspend fun refreshCurrentLifeScreenSnapshotFromServer(
        clearLocalPhotoPreviews: Boolean,
        refreshAvailableDates: Boolean = true,
        expectedScope: LifeCapsuleRequestScope,
    ) {
        val previousDate = latestLifeScreenToday?.capsuleDate?.trim()
        // A day other than today is reloaded by date; otherwise today's snapshot is fetched.
        val todayPayload = if (previousDate != lifeScreenTodayDate) {
            repository.getLifeScreenDay(previousDate.orEmpty(), expectedScope)
        } else {
            // Reloading today also updates today's date from the payload.
            repository.getLifeScreenToday(expectedScope).also { payload ->
                lifeScreenTodayDate = payload.capsuleDate
            }
        }
        latestLifeScreenToday = applyLifeScreenDeletionTombstones(todayPayload, expectedScope)
        // A payload with another date than before makes local previews and the voice draft
        // obsolete, so the draft's file is deleted.
        if (todayPayload.capsuleDate != previousDate) {
            lifeScreenLocalPhotoPreviews.clear()
            deleteLocalVoiceDraft(lifeScreenVoiceDraft)
            lifeScreenVoiceDraft = null
        }
        if (clearLocalPhotoPreviews) {
            lifeScreenLocalPhotoPreviews.clear()
        }
        if (refreshAvailableDates) {
            refreshLifeScreenAvailableDates(latestLifeScreenToday ?: return)
        }
    }

    /**
     * Hides photos whose ids are in the outbox tombstones for this day and scope, or in this
     * session's deletions that match them. Other days and scopes are untouched.
     */
    private fun applyLifeScreenDeletionTombstones(
        today: LifeScreenToday,
        expectedScope: LifeCapsuleRequestScope,
    ): LifeScreenToday {
        // Without an account no tombstones are read, and the day is returned as it is.
        val accountId = expectedScope.accountId.takeIf(String::isNotEmpty) ?: return today
        val tombstoneIds = localUploadOutbox?.readDeletionTombstones(
            accountId = accountId,
            spaceId = today.spaceId,
            surface = LocalUploadSurface.LIFE_SCREEN_PHOTO,
            targetDate = today.capsuleDate,
            relationshipLifecycleEpoch = expectedScope.lifecycleEpoch,
            relationshipCapabilitySnapshotId = expectedScope.capabilitySnapshotId,
        )
            ?.mapNotNull { deletedItemIdFromPayload(it) }
            ?.toSet()
            .orEmpty()
        val runtimeIds = lifeScreenDeletedPhotoIds
            .filter {
                it.matches(
                    LocalUploadSurface.LIFE_SCREEN_PHOTO,
                    today.capsuleDate,
                    expectedScope,
                )
            }
            .map(LifeScreenDeletionIdentity::itemId)
            .toSet()
        val deletedIds = tombstoneIds + runtimeIds
        // With nothing to hide, the same object is returned unchanged.
        if (deletedIds.isEmpty()) {
            return today
        }
        return today.copy(
            photos = today.photos.filterNot { photo ->
                photo.id in deletedIds
            },
        )
    }

    /**
     * Trims every field, and turns a blank capability id into null, so identities from different
     * call sites compare equal.
     */
    private fun lifeScreenDeletionIdentity(
        surface: LocalUploadSurface,
        itemId: String,
        targetDate: String,
        expectedScope: LifeCapsuleRequestScope,
    ): LifeScreenDeletionIdentity =
        LifeScreenDeletionIdentity(
            surface = surface,
            accountId = expectedScope.accountId.trim(),
            spaceId = expectedScope.spaceId.trim(),
            targetDate = targetDate.trim(),
            lifecycleEpoch = expectedScope.lifecycleEpoch.trim(),
            capabilitySnapshotId = expectedScope.capabilitySnapshotId?.trim()?.takeIf(String::isNotEmpty),
            itemId = itemId.trim(),
        )

    /**
     * The result's persisted value is null without an outbox, false when the context is incomplete
     * or the write threw, and true with the new task when the pending record was written.
     */
    private fun stageLifeScreenDeletion(
        surface: LocalUploadSurface,
        itemId: String,
        expectedScope: LifeCapsuleRequestScope,
    ): LifeScreenDeletionStage {
        val outbox = localUploadOutbox ?: return LifeScreenDeletionStage(persisted = null)
        val payload = latestLifeScreenToday ?: return LifeScreenDeletionStage(persisted = false)
        val accountId = expectedScope.accountId
        val currentSpaceId = expectedScope.spaceId
        val currentEpoch = expectedScope.lifecycleEpoch
        if (
            accountId.isEmpty() ||
            currentSpaceId.trim().isBlank() ||
            payload.capsuleDate.trim().isBlank()
        ) {
            return LifeScreenDeletionStage(persisted = false)
        }
        return runCatching {
            LifeScreenDeletionStage(
                outbox.upsertDeletionPending(
                    accountId = accountId,
                    spaceId = currentSpaceId,
                    surface = surface,
                    targetDate = payload.capsuleDate,
                    itemId = itemId,
                    relationshipLifecycleEpoch = currentEpoch,
                    relationshipCapabilitySnapshotId = expectedScope.capabilitySnapshotId,
                ),
                true,
            )
        }.getOrElse {
            LifeScreenDeletionStage(persisted = false)
        }
    }

    /**
     * Returns true when the record was written, false when the write threw, and null without an
     * outbox, a day or a complete scope.
     */
    private fun persistLifeScreenDeletionTask(
        surface: LocalUploadSurface,
        itemId: String,
        state: LocalUploadTaskState,
        expectedScope: LifeCapsuleRequestScope,
    ): Boolean? {
        val outbox = localUploadOutbox ?: return null
        val payload = latestLifeScreenToday ?: return null
        val accountId = expectedScope.accountId
        val currentSpaceId = expectedScope.spaceId
        val currentEpoch = expectedScope.lifecycleEpoch
        if (
            accountId.isEmpty() ||
            currentSpaceId.trim().isBlank() ||
            payload.capsuleDate.trim().isBlank()
        ) {
            return null
        }
        return runCatching {
            outbox.upsertDeletionTask(
                accountId = accountId,
                spaceId = currentSpaceId,
                surface = surface,
                targetDate = payload.capsuleDate,
                itemId = itemId,
                state = state,
                relationshipLifecycleEpoch = currentEpoch,
                relationshipCapabilitySnapshotId = expectedScope.capabilitySnapshotId,
            )
        }.isSuccess
    }

    /**
     * Puts the task back to DELETION_PENDING with the error kind and message, so the next load
     * retries it. Failures of this update are ignored.
     */
    private fun recordLifeScreenDeletionFailure(
        task: LocalUploadTask?,
        error: Exception
    ) {
        val outbox = localUploadOutbox ?: return
        val safeTask = task ?: return
        val failureResolution = classifyLocalUploadFailure(error)
        runCatching {
            outbox.updateState(
                taskId = safeTask.taskId,
                state = LocalUploadTaskState.DELETION_PENDING,
                updatedAtEpochMs = System.currentTimeMillis(),
                lastErrorKind = failureResolution.kind,
                lastErrorMessage = error.message?.trim()?.takeIf { it.isNotEmpty() }
            )
        }
    }

    /**
     * Reads the deletion records for the shown day's photo surface and keeps the pending ones. For
     * each one it claims the in-flight key, marks it pending with a higher attempt count, deletes
     * it on the server, confirms it as a tombstone and hides the photo in memory. attempted
     * becomes true once any task gets past the in-flight check, and failed becomes true if any of
     * them threw.
     */
    private suspend fun retryPendingLifeScreenDeletions(
        expectedScope: LifeCapsuleRequestScope
    ): LifeScreenDeletionRetryResult {
        val outbox = localUploadOutbox ?: return LifeScreenDeletionRetryResult(
            attempted = false,
            failed = false
        )
        val latestToday = latestLifeScreenToday ?: return LifeScreenDeletionRetryResult(
            attempted = false,
            failed = false
        )
        val safeAccountId = expectedScope.accountId
        val safeSpaceId = expectedScope.spaceId
        if (
            safeAccountId.isEmpty() ||
            safeSpaceId.isBlank() ||
            latestToday.capsuleDate.isBlank()
        ) {
            return LifeScreenDeletionRetryResult(
                attempted = false,
                failed = false
            )
        }
        val pendingTasks = outbox.readDeletionTombstones(
            accountId = safeAccountId,
            spaceId = safeSpaceId,
            surface = LocalUploadSurface.LIFE_SCREEN_PHOTO,
            targetDate = latestToday.capsuleDate,
            relationshipLifecycleEpoch = expectedScope.lifecycleEpoch,
            relationshipCapabilitySnapshotId = expectedScope.capabilitySnapshotId
        ).filter { it.isDeletionPending }
        if (pendingTasks.isEmpty()) {
            return LifeScreenDeletionRetryResult(
                attempted = false,
                failed = false
            )
        }
        var attempted = false
        var failed = false
        pendingTasks.forEach { task ->
            val itemId = deletedItemIdFromPayload(task) ?: return@forEach
            val deletionKey = task.surface.wireValue + ":" + itemId
            // A deletion already running, for example one started by the user, is skipped here.
            if (!lifeScreenDeletionIdsInFlight.add(deletionKey)) return@forEach
            attempted = true
            try {
                val pendingTask = task.copy(
                    state = LocalUploadTaskState.DELETION_PENDING,
                    attemptCount = task.attemptCount + 1,
                    lastErrorKind = null,
                    lastErrorMessage = null,
                    nextRetryAtEpochMs = null,
                    updatedAtEpochMs = maxOf(System.currentTimeMillis(), task.createdAtEpochMs)
                )
                outbox.upsert(pendingTask)
                when (task.surface) {
                    LocalUploadSurface.LIFE_SCREEN_PHOTO -> {
                        deleteLifeScreenPhotoIdempotently(itemId, expectedScope)
                        if (
                            outbox.updateState(
                                taskId = pendingTask.taskId,
                                state = LocalUploadTaskState.DELETION_TOMBSTONE,
                                updatedAtEpochMs = System.currentTimeMillis(),
                                lastErrorKind = null,
                                lastErrorMessage = null,
                                nextRetryAtEpochMs = null,
                            ) == null
                        ) {
                            // A null result from updateState means the confirmation was not
                            // written, which is treated as a failure of this task.
                            error("Unable to confirm local deletion task.")
                        }
                        lifeScreenDeletedPhotoIds += lifeScreenDeletionIdentity(
                            surface = task.surface,
                            itemId = itemId,
                            targetDate = task.targetDate.orEmpty(),
                            expectedScope = expectedScope
                        )
                    }
                    else -> Unit
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                failed = true
                recordLifeScreenDeletionFailure(task, error)
            } finally {
                // Released on every path, so a later retry can claim the key again.
                lifeScreenDeletionIdsInFlight.remove(deletionKey)
            }
        }
        return LifeScreenDeletionRetryResult(
            attempted = attempted,
            failed = failed
        )
    }

    /**
     * Chooses a message from the two flags: a failed deletion means it was stored for later, and a
     * failed refresh is mentioned when it happened. Neither gives null.
     */
    private fun lifeScreenDeletionRetryMessage(
        failed: Boolean,
        refreshFailed: Boolean
    ): String? = when {
        failed && refreshFailed -> "删除请求已暂存，最新瞬间刷新暂时失败，联网后会自动重试。"
        failed -> "删除请求已暂存，联网后会自动重试。"
        refreshFailed -> "删除请求已完成，最新瞬间刷新暂时失败。"
        else -> null
    }

    /**
     * true means hidden and stored for retry, false means staging failed, and null defers to
     * releaseUiFailureMessage with a fallback.
     */
    private fun lifeScreenDeletionFailureMessage(
        itemLabel: String,
        localTombstonePersisted: Boolean?,
        error: Exception
    ): String = when (localTombstonePersisted) {
        true -> "$itemLabel" + "已从当前页面隐藏，删除请求已暂存，联网后会自动重试。"
        false -> "$itemLabel" + "删除请求暂存失败，暂时无法完成删除，请稍后重试。"
        null -> releaseUiFailureMessage(error, "暂时无法删除${itemLabel}，请稍后再试。")
    }

    private suspend fun deleteLifeScreenPhotoIdempotently(
        localPhotoId: String,
        expectedScope: LifeCapsuleRequestScope
    ) {
        try {
            repository.deleteLifeScreenPhoto(localPhotoId, expectedScope)
        } catch (error: Exception) {
            if (!isLifeScreenDeletionAlreadyAbsent(error)) throw error
        }
    }

    /**
     * Walks the cause chain, so a wrapped exception whose cause is a 404 or 410 still counts as
     * already deleted.
     */
    private fun isLifeScreenDeletionAlreadyAbsent(error: Throwable?): Boolean {
        var current: Throwable? = error
        while (current != null) {
            if (
                current is NativeAuthApiException &&
                (current.statusCode == 404 || current.statusCode == 410)
            ) {
                return true
            }
            current = current.cause
        }
        return false
    }

    /**
     * Returns null when both the refresh and the tombstone write succeeded. A null tombstone
     * result counts as no storage failure.
     */
    private fun lifeScreenDeletionErrorMessage(
        itemLabel: String,
        refreshFailed: Boolean,
        localTombstonePersisted: Boolean?
    ): String? = when {
        refreshFailed && localTombstonePersisted == false ->
            "$itemLabel" + "已删除，但最新瞬间刷新暂时失败，删除记录暂存也失败，请保持网络后刷新。"
        refreshFailed -> "$itemLabel" + "已删除，最新瞬间刷新暂时失败。"
        localTombstonePersisted == false ->
            "$itemLabel" + "已删除，但删除记录暂存失败，请保持网络后刷新。"
        else -> null
    }

    /**
     * Keeps at most one photo per owner and prompt: the new photo replaces any photo with the same
     * id or the same owner and prompt. A day in status empty becomes partial.
     */
    private fun mergePhotoIntoToday(
        today: LifeScreenToday,
        photo: LifeScreenPhoto
    ): LifeScreenToday {
        val retainedPhotos = today.photos.filterNot {
            it.id == photo.id ||
                (it.ownerAccountId == photo.ownerAccountId && it.promptType == photo.promptType)
        }
        return today.copy(
            status = if (today.status == "empty") "partial" else today.status,
            photos = retainedPhotos + photo
        )
    }

    private fun hydratePublishedLifeScreenPhoto(
        serverToday: LifeScreenToday,
        localPhotoId: String,
        submittedPhoto: LifeScreenPhoto
    ): LifeScreenToday {
        val serverPhoto = serverToday.photos.firstOrNull {
            it.ownerAccountId == submittedPhoto.ownerAccountId &&
                it.promptType == submittedPhoto.promptType
        }
        return when {
            serverPhoto == null -> mergePhotoIntoToday(serverToday, submittedPhoto)
            serverPhoto.id == localPhotoId -> mergePhotoIntoToday(serverToday, submittedPhoto)
            else -> serverToday
        }
    }

    /**
     * Builds a local placeholder photo for the user, stores the preview bytes and merges the photo
     * into the day. It returns the placeholder's id, or null without a loaded day.
     */
    private fun publishLifeScreenPhotoOptimistically(draft: LifeScreenPhotoDraft): String? {
        val today = latestLifeScreenToday ?: return null
        val ownerAccountId = repository.currentAccountId().orEmpty()
        val optimisticPhoto = draft.toLocalLifeScreenPhoto(
            dayId = today.dayId,
            spaceId = today.spaceId,
            capsuleDate = today.capsuleDate,
            ownerAccountId = ownerAccountId
        )
        lifeScreenLocalPhotoPreviews[draft.promptType] = draft.bytes
        latestLifeScreenToday = mergePhotoIntoToday(today, optimisticPhoto)
        return optimisticPhoto.id
    }

    /**
     * Saves the media and an upload task in one outbox call. It returns null only without an
     * outbox; every other failure is thrown as a LifeScreenUploadStagingException.
     */
    private fun persistLifeScreenPhotoUploadTask(
        draft: LifeScreenPhotoDraft,
        localPhotoId: String?,
        expectedScope: LifeCapsuleRequestScope
    ): LocalUploadTask? {
        val outbox = localUploadOutbox ?: return null
        val today = latestLifeScreenToday
            ?: throw LifeScreenUploadStagingException(
                IllegalStateException("The current Life Screen day is unavailable.")
            )
        val accountId = expectedScope.accountId
        val spaceId = expectedScope.spaceId
        val promptType = draft.promptType.trim()
        if (accountId.isEmpty() || promptType.isEmpty()) {
            throw LifeScreenUploadStagingException(
                IllegalStateException("The Life Screen upload context is incomplete.")
            )
        }
        // A day from another space means the scope changed after validation, so staging is
        // refused.
        if (today.spaceId.trim() != expectedScope.spaceId.trim()) {
            throw LifeScreenUploadStagingException(
                IllegalStateException("The Life Screen relationship space changed before staging.")
            )
        }
        val lifecycleEpoch = expectedScope.lifecycleEpoch
        // Forces a positive timestamp even if the clock reports 0 or less.
        val now = System.currentTimeMillis().coerceAtLeast(1)
        // The task id combines the day, the prompt and a random UUID, so each staging creates a
        // new task.
        val taskId = "life-screen-photo-${today.capsuleDate}-${promptType}-${UUID.randomUUID()}"
        return try {
            outbox.saveMediaFileAndUpsert(
                taskId = taskId,
                mimeType = draft.mimeType,
                fileName = draft.fileName,
                bytes = draft.bytes,
                taskFactory = LifeScreenPhotoUploadTaskFactory(
                    taskId = taskId,
                    currentAccountId = accountId,
                    currentSpaceId = spaceId,
                    relationshipLifecycleEpoch = lifecycleEpoch,
                    expectedScope = expectedScope,
                    currentToday = today,
                    promptType = promptType,
                    draft = draft,
                    localPhotoId = localPhotoId.orEmpty(),
                    now = now,
                ),
            )
        } catch (error: Exception) {
            throw LifeScreenUploadStagingException(error)
        }
    }

    private fun persistLifeScreenVoiceUploadTask(
        draft: LifeScreenVoiceDraft,
        expectedScope: LifeCapsuleRequestScope
    ): LocalUploadTask? {
        val outbox = localUploadOutbox ?: return null
        val today = latestLifeScreenToday
            ?: throw LifeScreenUploadStagingException(
                IllegalStateException("The current Life Screen day is unavailable.")
            )
        val accountId = expectedScope.accountId
        val spaceId = expectedScope.spaceId
        // An empty recording cannot be staged.
        if (accountId.isEmpty() || draft.bytes.isEmpty()) {
            throw LifeScreenUploadStagingException(
                IllegalStateException("The Life Screen voice upload context is incomplete.")
            )
        }
        if (today.spaceId.trim() != expectedScope.spaceId.trim()) {
            throw LifeScreenUploadStagingException(
                IllegalStateException("The Life Screen relationship space changed before staging.")
            )
        }
        val lifecycleEpoch = expectedScope.lifecycleEpoch
        val now = System.currentTimeMillis().coerceAtLeast(1)
        val taskId = "life-screen-voice-${today.capsuleDate}-${UUID.randomUUID()}"
        // Only the last path segment is kept as the stored file name; a blank path gives no name.
        val originalFileName =
            draft.localFilePath.trim().takeIf { it.isNotEmpty() }?.let { File(it).name }
                ?.takeIf { it.isNotEmpty() }
        return try {
            outbox.saveMediaFileAndUpsert(
                taskId = taskId,
                mimeType = draft.mimeType,
                fileName = originalFileName,
                bytes = draft.bytes,
                taskFactory = LifeScreenVoiceUploadTaskFactory(
                    taskId = taskId,
                    currentAccountId = accountId,
                    currentSpaceId = spaceId,
                    relationshipLifecycleEpoch = lifecycleEpoch,
                    expectedScope = expectedScope,
                    currentToday = today,
                    draft = draft,
                    fileName = originalFileName.orEmpty(),
                    now = now,
                ),
            )
        } catch (error: Exception) {
            throw LifeScreenUploadStagingException(error)
        }
    }

    /**
     * A synced task is removed together with its media file, so the outbox keeps nothing for
     * finished uploads.
     */
    private fun markLocalUploadTaskSynced(task: LocalUploadTask?) {
        val outbox = localUploadOutbox ?: return
        task ?: return
        outbox.remove(task.taskId)
        outbox.deleteMediaFile(task.localFilePath)
    }

    /**
     * Clears the previous failure details and bumps attemptCount. updatedAt never goes below the
     * creation time, so a clock moved backwards cannot order updates before creation.
     */
    private fun markLocalUploadTaskUploading(task: LocalUploadTask): LocalUploadTask {
        val outbox = localUploadOutbox ?: return task
        val now = maxOf(System.currentTimeMillis(), task.createdAtEpochMs)
        // A new attempt clears the failure details of the previous one.
        val claimed =
            task.copy(
                state = LocalUploadTaskState.UPLOADING,
                attemptCount = task.attemptCount + 1,
                lastErrorKind = null,
                lastErrorMessage = null,
                nextRetryAtEpochMs = null,
                updatedAtEpochMs = now
            )
        outbox.upsert(claimed)
        return claimed
    }

    /**
     * The failure classification decides the next state and error kind. The override message, if
     * not blank, wins over the error's own message.
     */
    private fun markLocalUploadTaskFailed(
        task: LocalUploadTask?,
        error: Exception,
        errorMessageOverride: String? = null
    ) {
        val outbox = localUploadOutbox ?: return
        task ?: return
        val classification = classifyLocalUploadFailure(error)
        val sanitizedMessage =
            errorMessageOverride?.trim()?.takeIf { it.isNotEmpty() }
                ?: error.message?.trim()?.takeIf { it.isNotEmpty() }
        outbox.updateState(
            taskId = task.taskId,
            state = classification.state,
            updatedAtEpochMs = System.currentTimeMillis(),
            lastErrorKind = classification.kind,
            lastErrorMessage = sanitizedMessage
        )
    }

    /**
     * For each retryable task of today in the current scope: drop it if a real photo of the user's
     * exists for its prompt, mark it terminal if its bytes are gone, and otherwise restore its
     * preview and merge a local placeholder into the day.
     */
    private fun hydrateLifeScreenPhotoTasksFromOutbox() {
        val outbox = localUploadOutbox ?: return
        val today = latestLifeScreenToday ?: return
        val accountId = repository.currentAccountId().orEmpty().trim()
        if (accountId.isEmpty()) return

        outbox.readForSurface(
            accountId = accountId,
            spaceId = today.spaceId,
            surface = LocalUploadSurface.LIFE_SCREEN_PHOTO
        )
            .filter { task ->
                task.targetDate == today.capsuleDate &&
                    task.isRetryable &&
                    isLifeScreenUploadTaskInCurrentScope(task)
            }
            .forEach { task ->
                val promptType = promptTypeFromPayloadOrSlot(task)
                if (promptType.isNullOrEmpty()) return@forEach
                // A photo already posted for this prompt makes the pending task obsolete.
                val alreadyHydrated = currentLifeScreenToday()?.photos?.any { photo ->
                    photo.ownerAccountId == accountId &&
                        photo.promptType == promptType &&
                        !isLocalOnlyLifeScreenPhotoId(photo.id) &&
                        photo.isVisibleForLifeScreen()
                } == true
                if (alreadyHydrated) {
                    outbox.remove(task.taskId)
                    outbox.deleteMediaFile(task.localFilePath)
                    return@forEach
                }
                // Bytes are read only for tasks that are still needed, and a missing file is
                // recorded as terminal.
                val bytes = readLocalUploadBytes(task)
                if (bytes == null) {
                    outbox.updateState(
                        taskId = task.taskId,
                        state = LocalUploadTaskState.FAILED_TERMINAL,
                        updatedAtEpochMs = System.currentTimeMillis(),
                        lastErrorKind = LocalUploadFailureKind.LOCAL_FILE_MISSING,
                        lastErrorMessage = "本地缓存文件不存在。"
                    )
                    return@forEach
                }
                lifeScreenLocalPhotoPreviews[promptType] = bytes
                mergeRecoveredLifeScreenPhoto(
                    task = task,
                    promptType = promptType,
                    todayValue = currentLifeScreenToday() ?: today,
                    currentAccountId = accountId
                )
            }
    }

    /**
     * Returns the newest matching task only when a draft was restored from it. When the user
     * already has a visible postcard, local drafts and matching tasks are deleted and null is
     * returned.
     */
    private fun hydrateLifeScreenVoiceTasksFromOutbox(): LocalUploadTask? {
        val today = latestLifeScreenToday ?: return null
        val accountId = repository.currentAccountId().orEmpty().trim()
        if (accountId.isEmpty()) return null
        val visiblePostcard =
            today.voicePostcards.firstOrNull { postcard ->
                postcard.ownerAccountId == accountId && postcard.isVisibleForLifeScreen()
            } ?: today.voicePostcard?.takeIf { postcard ->
                postcard.ownerAccountId == accountId && postcard.isVisibleForLifeScreen()
            }
        // A postcard already posted today makes local voice drafts and pending tasks obsolete.
        val outbox =
            if (visiblePostcard != null) {
                deleteLocalVoiceDraft(lifeScreenVoiceDraft)
                deleteLocalVoiceDraft(uploadedLifeScreenVoiceDraft)
                lifeScreenVoiceDraft = null
                uploadedLifeScreenVoiceDraft = null
                lifeScreenVoiceUploadTaskId = null
                localUploadOutbox
            } else {
                localUploadOutbox
            } ?: return null
        if (visiblePostcard != null) {
            outbox.readForSurface(
                accountId = accountId,
                spaceId = today.spaceId,
                surface = LocalUploadSurface.LIFE_SCREEN_VOICE
            )
                .filter { task ->
                    task.targetDate == today.capsuleDate &&
                        (task.isRetryable || task.state == LocalUploadTaskState.UPLOADING) &&
                        isLifeScreenUploadTaskInCurrentScope(task)
                }
                .forEach { task ->
                    outbox.remove(task.taskId)
                    outbox.deleteMediaFile(task.localFilePath)
                }
            return null
        }
        // Sorts by creation time and then task id, so lastOrNull picks the newest task; ties are
        // broken the same way every time.
        val task =
            outbox.readForSurface(
                accountId = accountId,
                spaceId = today.spaceId,
                surface = LocalUploadSurface.LIFE_SCREEN_VOICE
            )
                .filter { task ->
                    task.targetDate == today.capsuleDate &&
                        (task.isRetryable || task.state == LocalUploadTaskState.UPLOADING) &&
                        isLifeScreenUploadTaskInCurrentScope(task)
                }
                .sortedWith(
                    compareBy<LocalUploadTask> { it.createdAtEpochMs }
                        .thenBy { it.taskId }
                )
                .lastOrNull()
                ?: return null
        val bytes = readLocalUploadBytes(task)
        if (bytes == null) {
            outbox.updateState(
                taskId = task.taskId,
                state = LocalUploadTaskState.FAILED_TERMINAL,
                updatedAtEpochMs = System.currentTimeMillis(),
                lastErrorKind = LocalUploadFailureKind.LOCAL_FILE_MISSING,
                lastErrorMessage = "本地缓存文件不存在。"
            )
            return null
        }
        val durationMs = durationMsFromPayload(task)
        // The range is 1 to 10,000 inclusive: 0 or 10,001 ms makes the task terminal, as does a
        // missing duration.
        if (durationMs == null || durationMs !in 1..10_000) {
            outbox.updateState(
                taskId = task.taskId,
                state = LocalUploadTaskState.FAILED_TERMINAL,
                updatedAtEpochMs = System.currentTimeMillis(),
                lastErrorKind = LocalUploadFailureKind.DURATION_TOO_LONG,
                lastErrorMessage = "声音明信片时长无效。"
            )
            return null
        }
        // Recovered drafts default to audio/mp4 when the task has no MIME type, the same default
        // as the retry path.
        lifeScreenVoiceDraft =
            LifeScreenVoiceDraft(
                mimeType = task.mimeType?.trim()?.takeIf { it.isNotEmpty() } ?: "audio/mp4",
                bytes = bytes,
                durationMs = durationMs,
                localFilePath = task.localFilePath.orEmpty(),
                idempotencyKey = task.idempotencyKey,
                productDate = task.targetDate
            )
        lifeScreenVoiceUploadTaskId = task.taskId
        return task
    }

    /**
     * Keeps one task per prompt, preferring UPLOADING and then the latest update. For example, two
     * failed tasks updated at 5 and 9 and an uploading one updated at 3 give the uploading one.
     */
    private fun retryableLifeScreenPhotoTasksByPrompt(
        today: LifeScreenToday,
        accountId: String
    ): Map<String, LocalUploadTask> {
        val outbox = localUploadOutbox ?: return emptyMap()
        val normalizedAccountId = accountId.trim()
        if (normalizedAccountId.isEmpty()) return emptyMap()
        return outbox.readForSurface(
            accountId = normalizedAccountId,
            spaceId = today.spaceId,
            surface = LocalUploadSurface.LIFE_SCREEN_PHOTO
        )
            .filter { task ->
                task.targetDate == today.capsuleDate &&
                    (task.isRetryable || task.state == LocalUploadTaskState.UPLOADING) &&
                    isLifeScreenUploadTaskInCurrentScope(task)
            }
            .mapNotNull { task ->
                promptTypeFromPayloadOrSlot(task)?.let { promptType -> promptType to task }
            }
            .groupBy(keySelector = { it.first }, valueTransform = { it.second })
            .mapValues { (_, tasks) ->
                tasks.maxWith(
                    compareBy<LocalUploadTask> {
                        if (it.state == LocalUploadTaskState.UPLOADING) 1 else 0
                    }
                        .thenBy { it.updatedAtEpochMs }
                )
            }
    }

    private fun currentLifeScreenToday(): LifeScreenToday? = latestLifeScreenToday

    private fun promptTypeFromPayloadOrSlot(task: LocalUploadTask): String? =
        stringFromPayload(task, "promptType") ?: task.targetSlotKey.split(':').getOrNull(1)?.trim()?.takeIf { it.isNotEmpty() }

    private fun slotHourFromPayloadOrSlot(task: LocalUploadTask): Int? =
        longFromPayload(task, "slotHour")?.toInt() ?: task.targetSlotKey.split(':').getOrNull(1)?.trim()?.toIntOrNull()

    private fun uploadSourceFromPayload(task: LocalUploadTask): String? =
        stringFromPayload(task, "uploadSource")

    private fun sourceFromPayload(task: LocalUploadTask): String? =
        stringFromPayload(task, "source")

    private fun promptSnapshotIdFromPayload(task: LocalUploadTask): String? =
        stringFromPayload(task, "promptSnapshotId")

    private fun durationMsFromPayload(task: LocalUploadTask): Int? =
        longFromPayload(task, "durationMs")?.toInt()

    private fun deletedItemIdFromPayload(task: LocalUploadTask): String? =
        stringFromPayload(task, "deletedItemId")

    /**
     * A blank or unparsable payload gives null instead of throwing.
     */
    private fun stringFromPayload(task: LocalUploadTask, key: String): String? {
        val payload = task.payloadJson?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        return runCatching { SimpleJsonObject.parse(payload).string(key) }.getOrNull()
    }

    private fun longFromPayload(task: LocalUploadTask, key: String): Long? {
        val payload = task.payloadJson?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        // Negative values, including the -1 fallback for a missing key, count as absent.
        return runCatching { SimpleJsonObject.parse(payload).long(key, -1L).takeIf { v -> v >= 0 } }.getOrNull()
    }

    /**
     * Returns null without an outbox, for a blank path, or when the outbox read throws.
     */
    private fun readLocalUploadBytes(task: LocalUploadTask): ByteArray? {
        val outbox = localUploadOutbox ?: return null
        val path = task.localFilePath?.takeIf { it.trim().isNotEmpty() } ?: return null
        return runCatching { outbox.readMediaBytesInsideOutbox(path) }.getOrNull()
    }

    /**
     * Builds a placeholder photo whose id and media key come from the task id, so the same task
     * gives the same placeholder id each time.
     */
    private fun mergeRecoveredLifeScreenPhoto(
        task: LocalUploadTask,
        promptType: String,
        todayValue: LifeScreenToday,
        currentAccountId: String?,
    ) {
        // Written as an instant, which is the same whichever zone is used.
        val now = ZonedDateTime.now(SHANGHAI_ZONE_ID).toInstant().toString()
        val recoveredPhoto = LifeScreenPhoto(
            id = buildLocalLifeScreenPhotoId(promptType, task.taskId),
            dayId = todayValue.dayId,
            spaceId = todayValue.spaceId,
            capsuleDate = todayValue.capsuleDate,
            ownerAccountId = currentAccountId.orEmpty(),
            promptType = promptType,
            uploadSource = uploadSourceFromPayload(task) ?: "camera",
            mediaKey = "local-life-screen-$promptType-${task.taskId}",
            status = "active",
            createdAt = now,
            updatedAt = now,
        )
        latestLifeScreenToday = mergePhotoIntoToday(todayValue, recoveredPhoto)
    }

    /**
     * Keeps one postcard per owner in the list by replacing any with the same id or owner. The
     * single postcard field keeps another owner's postcard and otherwise becomes the new one. A
     * day in status empty becomes partial.
     */
    private fun mergeVoicePostcardIntoToday(
        refreshedToday: LifeScreenToday,
        voicePostcard: LifeScreenVoicePostcard,
    ): LifeScreenToday {
        val voicePostcards = refreshedToday.voicePostcards
            .filterNot { it.id == voicePostcard.id || it.ownerAccountId == voicePostcard.ownerAccountId }
            .plus(voicePostcard)
        val litVoicePostcard = refreshedToday.voicePostcard
            ?.takeUnless { it.id == voicePostcard.id || it.ownerAccountId == voicePostcard.ownerAccountId }
            ?: voicePostcard
        return refreshedToday.copy(
            voicePostcards = voicePostcards,
            voicePostcard = litVoicePostcard,
            status = when (refreshedToday.status) {
                "empty" -> "partial"
                else -> refreshedToday.status
            },
        )
    }

    /**
     * Builds the UI state from the fields only; it changes no field. voiceBusy defaults to
     * loading, and recording defaults to the recorder's live state.
     */
    internal fun rebuildLifeScreenUi(
        loading: Boolean = false,
        voiceBusy: Boolean = loading,
        errorMessage: String? = null,
        recording: Boolean = voiceRecorder.isRecording,
    ): LifeScreenUiState {
        val todayValue = latestLifeScreenToday
        // Without a day only loading, the error, relationship binding and voice state are filled
        // in.
        if (todayValue == null) {
            val voiceState = LifeScreenVoiceUiState(
                ownDraft = lifeScreenVoiceDraft,
                recording = recording,
                busy = voiceBusy,
            )
            return LifeScreenUiState(
                relationshipBound = _state.value.relationshipBound,
                loading = loading,
                errorMessage = errorMessage,
                voice = voiceState,
            )
        }
        val currentAccountId = repository.currentAccountId().orEmpty()
        val availableDates = resolvedLifeScreenAvailableDates()
        val isToday = todayValue.capsuleDate == lifeScreenTodayDate
        val capsuleDateValue = canonicalLifeScreenDateOrNull(todayValue.capsuleDate)
        // Earlier or later navigation is offered when any known date lies before or after the
        // shown one.
        val hasPreviousDate = capsuleDateValue != null && availableDates.any { date ->
            canonicalLifeScreenDateOrNull(date)?.let { it < capsuleDateValue } == true
        }
        val hasNextDate = capsuleDateValue != null && availableDates.any { date ->
            canonicalLifeScreenDateOrNull(date)?.let { it > capsuleDateValue } == true
        }
        // Outbox tasks matter only on today's view, because past days have no upload slots.
        val localUploadTasksByPrompt = if (isToday) retryableLifeScreenPhotoTasksByPrompt(todayValue, currentAccountId) else emptyMap()
        // UPLOADING tasks are shown in their slots but left out here, so the failure count covers
        // retryable tasks only.
        val failedUploadTaskIds = localUploadTasksByPrompt.values
            .sortedWith(compareBy<LocalUploadTask> { it.createdAtEpochMs }.thenBy { it.taskId })
            .filter { it.isRetryable }
            .map { it.taskId }
        val promptSnapshot = todayValue.promptSnapshot
        val resolvedPromptSpecs = resolveLifeScreenPromptSpecs(todayValue.prompts)
        // The prompt setup is valid only when the prompts resolve and the day has a photo prompt
        // snapshot.
        val hasPromptSnapshot = resolvedPromptSpecs != null && todayValue.hasPhotoPromptSnapshot
        val uiPromptSpecs = resolvedPromptSpecs ?: LifeScreenPromptSpec.ordered
        val prompts = uiPromptSpecs.map { promptSpec ->
            val photosForPrompt = todayValue.photos.filter { it.promptType == promptSpec.wireValue && it.isVisibleForLifeScreen() }
            val ownPhoto = photosForPrompt.firstOrNull { it.ownerAccountId == currentAccountId }
            // Without a current account no photo is shown as the partner's.
            val partnerPhoto = photosForPrompt.firstOrNull { it.ownerAccountId != currentAccountId }.takeIf { currentAccountId.isNotEmpty() }
            LifeScreenPromptUiState(
                type = promptSpec.wireValue,
                shortLabel = promptSpec.shortLabel,
                question = promptSnapshot?.let { it.textForPromptType(promptSpec.wireValue) } ?: promptSpec.question,
                self = photoSlot(
                    "",
                    ownPhoto,
                    localPreviewBytes = if (isToday) lifeScreenLocalPhotoPreviews[promptSpec.wireValue] else null,
                    localUploadTask = localUploadTasksByPrompt[promptSpec.wireValue],
                ),
                partner = photoSlot("", partnerPhoto, null, null),
            )
        }
        val ownVoicePostcard = (todayValue.voicePostcards.firstOrNull { it.ownerAccountId == currentAccountId && it.isVisibleForLifeScreen() } ?: todayValue.voicePostcard?.takeIf { it.ownerAccountId == currentAccountId && it.isVisibleForLifeScreen() })
        val partnerVoicePostcard = todayValue.voicePostcards.firstOrNull { currentAccountId.isNotEmpty() && it.ownerAccountId != currentAccountId && it.isVisibleForLifeScreen() }
            ?: todayValue.voicePostcard?.takeIf { currentAccountId.isNotEmpty() && it.ownerAccountId != currentAccountId && it.isVisibleForLifeScreen() }
        val voiceState = LifeScreenVoiceUiState(
            ownUploaded = voiceSlot("", ownVoicePostcard, if (isToday) uploadedLifeScreenVoiceDraft?.localFilePath else null),
            ownDraft = if (isToday && ownVoicePostcard == null) lifeScreenVoiceDraft else null,
            partner = voiceSlot("", partnerVoicePostcard, null),
            recording = recording,
            busy = voiceBusy,
        )
        return LifeScreenUiState(
            title = lifeScreenSurfaceName(),
            subtitle = if (isToday) "今天的三题照片和声音明信片" else "${todayValue.capsuleDate} 的三题照片和声音明信片",
            summary = lifeCapsuleSummary(todayValue),
            capsuleDate = todayValue.capsuleDate,
            businessToday = lifeScreenTodayDate,
            availableDates = availableDates,
            editable = isToday,
            canGoPreviousDate = hasPreviousDate,
            canGoNextDate = hasNextDate,
            status = todayValue.status,
            loading = loading,
            errorMessage = errorMessage ?: if (hasPromptSnapshot) null else "今日提示配置异常，请刷新后再试。",
            retryableLocalPhotoTaskIds = failedUploadTaskIds,
            localPhotoUploadFailureCount = failedUploadTaskIds.size,
            promptConfigurationValid = hasPromptSnapshot,
            promptSnapshotId = promptSnapshot?.snapshotId?.trim()?.takeIf { it.isNotEmpty() },
            prompts = prompts,
            voice = voiceState,
            relationshipBound = _state.value.relationshipBound,
        )
    }

    private fun lifeCapsuleSummary(today: LifeScreenToday): String {
        // Only visible items are counted; the single postcard field is not added to voiceCount.
        val photoCount = today.photos.count { it.isVisibleForLifeScreen() }
        val voiceCount = today.voicePostcards.count { it.isVisibleForLifeScreen() }
        val status = when (today.status) {
            "completed" -> "已完成"
            "partial" -> "进行中"
            else -> "还没开始"
        }
        return "$status · $photoCount 张照片，$voiceCount 张声音明信片"
    }

    /**
     * Builds one photo slot. Local placeholder ids are hidden from photoId, so a placeholder
     * cannot be sent to the delete path, while uploaded stays true for it.
     */
    private fun photoSlot(
        ownerLabel: String,
        photo: LifeScreenPhoto?,
        localPreviewBytes: ByteArray? = null,
        localUploadTask: LocalUploadTask? = null,
    ): LifeScreenPhotoSlotUiState {
        return LifeScreenPhotoSlotUiState(
            ownerLabel = ownerLabel,
            photoId = photo?.id?.takeUnless { isLocalOnlyLifeScreenPhotoId(it) },
            uploaded = photo != null,
            signedUrl = photo?.signedUrl,
            localPreviewBytes = localPreviewBytes,
            uploadSource = photo?.uploadSource,
            localUploadTaskId = localUploadTask?.taskId,
            localUploadState = localUploadTask?.state,
            localUploadRetrying = localUploadTask?.state == LocalUploadTaskState.UPLOADING ||
                localUploadTask?.taskId in retryingLifeScreenPhotoTaskIds,
        )
    }

    private fun LifeScreenPhotoDraft.toLocalLifeScreenPhoto(
        dayId: String,
        spaceId: String,
        capsuleDate: String,
        ownerAccountId: String,
    ): LifeScreenPhoto {
        // Written as an instant, which is the same whichever zone is used.
        val nowMillis = ZonedDateTime.now(ZoneId.of("Asia/Shanghai")).toInstant().toString()
        val token = UUID.randomUUID().toString()
        return LifeScreenPhoto(
            id = buildLocalLifeScreenPhotoId(promptType = promptType, token = token),
            dayId = dayId,
            spaceId = spaceId,
            capsuleDate = capsuleDate,
            ownerAccountId = ownerAccountId,
            promptType = promptType,
            uploadSource = uploadSource,
            mediaKey = "local-life-screen-$promptType-$token",
            status = "active",
            createdAt = nowMillis,
            updatedAt = nowMillis,
        )
    }

    private fun buildLocalLifeScreenPhotoId(promptType: String, token: String): String {
        return "local-life-screen-${promptType.trim()}-$token"
    }

    /**
     * Placeholder ids all start with this prefix, the same one buildLocalLifeScreenPhotoId writes.
     */
    private fun isLocalOnlyLifeScreenPhotoId(photoId: String): Boolean {
        return photoId.startsWith("local-life-screen-")
    }

    // Registers the job until it completes, then starts it.
    private fun trackLifeScreenOperation(job: Job): Job {
        synchronized(lifeScreenOperationJobs) {
            lifeScreenOperationJobs.add(job)
        }
        // The handler is attached before the start, so even a job that completes immediately is
        // removed from the set.
        job.invokeOnCompletion {
            synchronized(lifeScreenOperationJobs) {
                lifeScreenOperationJobs.remove(job)
            }
        }
        job.start()
        return job
    }

    /**
     * Builds one voice slot; the local file path is set only for the user's own uploaded slot on
     * today's view.
     */
    private fun voiceSlot(
        ownerLabel: String,
        postcard: LifeScreenVoicePostcard?,
        localFilePath: String? = null,
    ): LifeScreenVoiceSlotUiState {
        return LifeScreenVoiceSlotUiState(
            ownerLabel = ownerLabel,
            postcardId = postcard?.id,
            uploaded = postcard != null,
            signedUrl = postcard?.signedUrl,
            localFilePath = localFilePath,
            durationMs = postcard?.durationMs,
        )
    }

    /**
     * A blank path does nothing, and any failure from File.delete is ignored.
     */
    internal fun deleteLocalVoiceDraft(draft: LifeScreenVoiceDraft?) {
        val localFilePath = draft?.localFilePath?.trim().orEmpty()
        if (localFilePath.isEmpty()) return
        runCatching {
            File(localFilePath).delete()
        }
    }

    /**
     * A new Job completed at once, so every early return gives callers a job they can join or
     * check.
     */
    private fun completedJob(): Job = Job().apply { complete() }

    /**
     * Identifies one session deletion by surface, account, space, date, epoch, capability snapshot
     * and item id, so a match never crosses scopes or days.
     */
    private data class LifeScreenDeletionIdentity(
        val surface: LocalUploadSurface,
        val accountId: String,
        val spaceId: String,
        val targetDate: String,
        val lifecycleEpoch: String,
        val capabilitySnapshotId: String?,
        val itemId: String,
    ) {
        /**
         * The scope's fields are trimmed to match the way lifeScreenDeletionIdentity stored them.
         */
        fun matches(
            surface: LocalUploadSurface,
            targetDate: String,
            expectedScope: LifeCapsuleRequestScope,
        ): Boolean {
            return this.surface == surface &&
                accountId == expectedScope.accountId.trim() &&
                spaceId == expectedScope.spaceId.trim() &&
                this.targetDate == targetDate.trim() &&
                lifecycleEpoch == expectedScope.lifecycleEpoch.trim() &&
                capabilitySnapshotId == expectedScope.capabilitySnapshotId?.trim().orEmpty().ifBlank { null }
        }
    }

    private data class LifeScreenDeletionRetryResult(
        val attempted: Boolean = false,
        val failed: Boolean = false,
    )

    /**
     * task is the staged outbox record, if any. persisted is null without an outbox, false when
     * staging failed, and true when it was written.
     */
    private data class LifeScreenDeletionStage(
        val task: LocalUploadTask? = null,
        val persisted: Boolean? = null,
    )

    companion object {
        /**
         * Builds the production factory from a context, using the application context for the
         * recorder and the outbox.
         */
        fun factory(context: Context): ViewModelProvider.Factory {
            val appContext = context.applicationContext
            return factory(
                repository = LifeFeaturesTransportRepository.fromContext(context),
                voiceRecorder = AndroidLifeScreenVoiceRecorder(appContext),
                localUploadOutbox = LocalUploadOutbox.fromContext(context.applicationContext),
            )
        }

        fun factory(
            repository: LifeFeaturesTransportRepository,
            voiceRecorder: LifeScreenVoiceRecorder = NoopLifeScreenVoiceRecorder,
            localUploadOutbox: LocalUploadOutbox? = null,
        ): ViewModelProvider.Factory {
            // Ignores the requested class and always creates a LifeScreenViewModel, which is why
            // the cast is unchecked.
            return object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    return LifeScreenViewModel(
                        repository = repository,
                        voiceRecorder = voiceRecorder,
                        localUploadOutbox = localUploadOutbox,
                    ) as T
                }
            }
        }
    }
}

/**
 * The fixed time zone used for recovered photo timestamps; the instant written does not depend on
 * it.
 */
internal val SHANGHAI_ZONE_ID = ZoneId.of("Asia/Shanghai")
