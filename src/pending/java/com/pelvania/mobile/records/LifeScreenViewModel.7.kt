package com.pelvania.mobile.records

import androidx.lifecycle.ViewModel
import com.pelvania.mobile.releaseUiFailureMessage
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class LifeScreenViewModel : ViewModel() {
    private val scope: CoroutineScope

    private fun openLifeScreenDate(capsuleDate: String): Job {
        val selectedDate = canonicalLifeScreenDateOrNull(capsuleDate)
        if (selectedDate == null) {
            _state.value = _state.value.copy(
                surface = LifeScreenRouteSurface.LIFE_SCREEN,
                lifeScreen = rebuildLifeScreenUi(
                    error = "日期格式无效，请重新选择。",
                ),
            )
            // A completed job lets callers join the result the same way whether or not a load ran.
            return completedJob()
        }
        if (voiceRecorder.isRecording()) {
            _state.value = _state.value.copy(
                surface = LifeScreenRouteSurface.LIFE_SCREEN,
                lifeScreen = rebuildLifeScreenUi(
                    error = "请先结束录音，再切换日期。",
                ),
            )
            return completedJob()
        }
        if (_state.value.lifeScreen.isDateSelectionBlocked()) {
            _state.value = _state.value.copy(
                surface = LifeScreenRouteSurface.LIFE_SCREEN,
                lifeScreen = rebuildLifeScreenUi(
                    error = "当前操作完成后再切换日期。",
                ),
            )
            return completedJob()
        }
        val today = canonicalLifeScreenDateOrNull(lifeScreenTodayDate)
        if (today == null) {
            _state.value = _state.value.copy(
                surface = LifeScreenRouteSurface.LIFE_SCREEN,
                lifeScreen = rebuildLifeScreenUi(
                    error = "当前日期还未加载，请稍后重试。",
                ),
            )
            return completedJob()
        }
        // Both dates are canonical, so parsing succeeds. Selecting the day after today is
        // rejected, while today itself passes.
        if (LocalDate.parse(selectedDate).isAfter(LocalDate.parse(today))) {
            _state.value = _state.value.copy(
                surface = LifeScreenRouteSurface.LIFE_SCREEN,
                lifeScreen = rebuildLifeScreenUi(
                    error = "不能查看未来日期的瞬间。",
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
                error = null,
            ),
        )
        val refreshGeneration = beginLifeScreenLoad()
        // LAZY start makes the body wait for start(), so lifeScreenLoadJob and the completion
        // handler are set before it can run or finish.
        val openJob = scope.launch(start = CoroutineStart.LAZY) {
            try {
                val capsuleScope = currentLifeScreenRequestScopeOrNull()
                    ?: throw IllegalStateException("当前生活数据空间暂不可用，请稍后重试。")
                val updatedToday = if (selectedDate == today) {
                    repository.getLifeScreenToday(capsuleScope)
                } else {
                    try {
                        repository.getLifeScreenDay(selectedDate, capsuleScope)
                    } catch (error: Throwable) {
                        // Some failures on a past day mean it has no data and show as an empty
                        // day. Anything else propagates to the rollback below.
                        if (!canTreatHistoricalLifeScreenDayAsEmpty(selectedDate, error)) throw error
                        emptyHistoricalLifeScreenDay(selectedDate, capsuleScope)
                    }
                }
                // Checked again after each suspending step, since a newer load may have begun
                // while this one waited.
                ensureCurrentLifeScreenLoad(refreshGeneration)
                // Photo previews and voice drafts belong to one capsule day. Clear them only when
                // the loaded day differs, ignoring surrounding whitespace.
                if (previousToday?.capsuleDate?.trim() != updatedToday.capsuleDate.trim()) {
                    lifeScreenLocalPhotoPreviews.clear()
                    deleteLocalVoiceDraft(lifeScreenVoiceDraft)
                    deleteLocalVoiceDraft(uploadedLifeScreenVoiceDraft)
                    lifeScreenVoiceDraft = null
                    uploadedLifeScreenVoiceDraft = null
                    lifeScreenVoiceUploadTaskId = null
                }
                // Wait for any outbox restore before applying tombstones and hydrating, so both
                // see the restored outbox.
                outboxRestoreJob?.join()
                latestLifeScreenToday = applyLifeScreenDeletionTombstones(
                    updatedToday,
                    expectedScope = capsuleScope,
                )
                // Outbox photo and voice tasks are only hydrated into today's view, never into a
                // past day.
                if (selectedDate == today) {
                    hydrateLifeScreenPhotoTasksFromOutbox()
                    hydrateLifeScreenVoiceTasksFromOutbox()
                }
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
                // Restores the snapshot taken before loading so a failed switch keeps the previous
                // day visible.
                latestLifeScreenToday = previousToday
                lifeScreenAvailableDates = previousDates
                lifeScreenVoiceDraft = previousVoiceDraft
                uploadedLifeScreenVoiceDraft = previousUploadedVoiceDraft
                lifeScreenVoiceUploadTaskId = previousVoiceUploadTaskId
                _state.value = _state.value.copy(
                    surface = LifeScreenRouteSurface.LIFE_SCREEN,
                    lifeScreen = rebuildLifeScreenUi(
                        submitting = false,
                        error = releaseUiFailureMessage(
                            error,
                            "暂时无法刷新${lifeScreenSurfaceName()}，请稍后再试。",
                        ),
                    ),
                )
            }
        }
        lifeScreenLoadJob = openJob
        openJob.invokeOnCompletion {
            // Identity check so a finishing older load never clears the slot of a newer load
            // started after it.
            if (lifeScreenLoadJob === openJob) lifeScreenLoadJob = null
        }
        openJob.start()
        return openJob
    }

    private val _state = MutableStateFlow(LifeScreenRouteState())
    private val repository: LifeFeaturesTransportRepository
    private var latestLifeScreenToday: LifeScreenToday? = null
    private var lifeScreenTodayDate: String? = null
    private var lifeScreenAvailableDates: List<String>? = null
    private var outboxRestoreJob: Job? = null
    private val lifeScreenLocalPhotoPreviews: MutableMap<String, ByteArray> = mutableMapOf()
    private val voiceRecorder: LifeScreenVoiceRecorder
    private var lifeScreenVoiceDraft: LifeScreenVoiceDraft? = null
    private var uploadedLifeScreenVoiceDraft: LifeScreenVoiceDraft? = null
    private var lifeScreenVoiceUploadTaskId: String? = null
    private var lifeScreenLoadJob: Job? = null
}
