package com.pelvania.mobile.records

import androidx.lifecycle.ViewModel
import com.pelvania.mobile.releaseUiFailureMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

class LifeScreenViewModel(
    private val repository: LifeFeaturesTransportRepository,
    private val scope: CoroutineScope,
    private val sceneStore: TodaySceneStore? = null,
    private val textPostcardAudioOutboxStore: TextPostcardAudioOutboxStore? = null,
    private val textPostcardAudioFileStore: TextPostcardAudioFileStore? = null,
    private val momentPhotoOutboxStore: MomentPhotoOutboxStore? = null,
    private val momentPhotoFileStore: MomentPhotoFileStore? = null,
) : ViewModel() {
    private val _state = MutableStateFlow(LifeScreenRouteState())
    private var lifeScreenLoadGeneration = 0L
    private var lifeScreenCalendarGeneration = 0L
    private val lifeScreenCalendarMonthsLoaded = mutableSetOf<LifeScreenCalendarCacheKey>()
    private var lifeScreenCalendarDatesLoaded = false
    private var lifeScreenTodayDate: String? = null
    private var latestLifeScreenToday: LifeScreenToday? = null
    private var pendingUserMomentSelectionDate: String? = null
    private var outboxRestoreJob: Job? = null
    private var lifeScreenLoadJob: Job? = null
    private var textPostcardAudioPlaybackJob: Job? = null
    private var voiceMomentRecordingJob: Job? = null
    fun openLifeScreen(): Job {
        _state.value = _state.value.copy(surface = LifeScreenRouteSurface.LIFE_SCREEN, ui = rebuildLifeScreenUi(loading = true))
        val generation = beginLifeScreenLoad()
        // Started lazily so lifeScreenLoadJob and its completion handler are in place before the
        // body can run.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            try {
                syncRelationshipContextFromMirror()
                val requestScope = currentLifeScreenRequestScopeOrNull() ?: error("当前生活数据空间暂不可用，请稍后重试。")
                val today = repository.getLifeScreenToday(requestScope)
                // Stops here when a newer load began during the request, so stale data never
                // replaces fresher state.
                ensureCurrentLifeScreenLoad(generation)
                latestLifeScreenToday = today
                lifeScreenTodayDate = today.capsuleDate
                ensureCurrentLifeScreenLoad(generation)
                // The month is the first seven characters of capsuleDate, the year-month part of a
                // yyyy-MM-dd date.
                val calendarDatesResult = runCatching { repository.listLifeScreenDates(month = today.capsuleDate.take(7), scope = requestScope) }
                // Failures judged optional by isOptionalLifeScreenCalendarFailure are swallowed
                // and leave the calendar empty. Any other failure goes to the outer catch and
                // fails the whole load.
                calendarDatesResult.exceptionOrNull()?.takeUnless(::isOptionalLifeScreenCalendarFailure)?.let { throw it }
                val calendarDates = calendarDatesResult.getOrNull()
                // Stays false after an optional failure, so the dates count as not loaded.
                lifeScreenCalendarDatesLoaded = calendarDates != null
                calendarDates?.month?.let { month ->
                    lifeScreenCalendarMonthsLoaded += LifeScreenCalendarCacheKey(requestScope, month)
                }
                // Waits for the outbox restore so tombstones and the outbox-backed photo and voice
                // tasks see restored entries.
                outboxRestoreJob?.join()
                latestLifeScreenToday = applyLifeScreenDeletionTombstones(today, requestScope)
                hydrateLifeScreenPhotoTasksFromOutbox()
                val pendingVoiceRetryTask = hydrateLifeScreenVoiceTasksFromOutbox()
                refreshLifeScreenAvailableDates(todayResult = latestLifeScreenToday, dates = calendarDates?.momentDates.orEmpty())
                ensureCurrentLifeScreenLoad(generation)
                _state.value = _state.value.copy(surface = LifeScreenRouteSurface.LIFE_SCREEN, ui = rebuildLifeScreenUi())
                val deletionRetryResult = retryPendingLifeScreenDeletions(requestScope)
                if (deletionRetryResult.attempted) {
                    // True when reloading the snapshot after the retried deletions failed.
                    val deletionRefreshFailed = try {
                        refreshCurrentLifeScreenSnapshotFromServer(resetLoadedMonth = false, updateLoading = false, requestScope = requestScope)
                        false
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Exception) {
                        true
                    }
                    _state.value = _state.value.copy(
                        surface = LifeScreenRouteSurface.LIFE_SCREEN,
                        ui = rebuildLifeScreenUi(message = lifeScreenDeletionRetryMessage(failed = deletionRetryResult.failed, retried = deletionRefreshFailed)),
                    )
                }
                // Runs last, after the rebuilt UI and any deletion-retry message have been
                // published.
                pendingVoiceRetryTask?.let { task -> retryLifeScreenVoicePostcard(task.taskId) }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                _state.value = _state.value.copy(surface = LifeScreenRouteSurface.LIFE_SCREEN, ui = rebuildLifeScreenUi(message = releaseUiFailureMessage(error, "暂时无法加载${lifeScreenSurfaceName()}，请稍后再试。")))
            }
        }
        lifeScreenLoadJob = job
        job.invokeOnCompletion {
            // The identity check keeps an older load's completion from clearing the job of a newer
            // load started since.
            if (lifeScreenLoadJob === job) lifeScreenLoadJob = null
        }
        job.start()
        return job
    }
}
