package com.pelvania.mobile.records

import androidx.lifecycle.ViewModel
import com.pelvania.mobile.releaseUiFailureMessage
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class LifeScreenViewModel(
    private val repository: LifeFeaturesTransportRepository,
    private val voiceRecorder: LifeScreenVoiceRecorder,
    private val scope: CoroutineScope,
) : ViewModel() {
    private val _state = MutableStateFlow(LifeScreenRouteState())

    private val lifeScreenCalendarMonthsLoaded =
        mutableSetOf<LifeScreenCalendarCacheKey>()
    private val lifeScreenCalendarMonthsInFlight =
        mutableSetOf<LifeScreenCalendarCacheKey>()

    private var latestLifeScreenToday: LifeScreenToday? = null

    private var lifeScreenTodayDate: String? = null
    private var lifeScreenLoadGeneration: Long = 0
    fun loadLifeScreenCalendarMonth(productMonth: String): Job {
        // Input that does not match the pattern returns a finished job, sends no request and sets
        // no message.
        val normalizedMonth = productMonth.trim()
            .takeIf { it.matches(CANONICAL_LIFE_SCREEN_MONTH_PATTERN) }
            ?: return completedJob()

        // Refuse to guess a request scope.
        val requestScope = currentLifeScreenRequestScopeOrNull()
            ?: return missingLifeScreenScopeJob()
        synchronizeLifeScreenCalendarScope(requestScope)

        val key = LifeScreenCalendarCacheKey(requestScope, normalizedMonth)
        if (key in lifeScreenCalendarMonthsLoaded) return completedJob()
        // add() returns false when this key is already loading, so concurrent requests for one
        // month share one fetch. The finally block removes the key, so a failed load can be
        // retried.
        if (!lifeScreenCalendarMonthsInFlight.add(key)) return completedJob()
        // Captured before suspending. If the generation changes while the fetch runs, the result
        // is dropped instead of applied.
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

                    // A month is marked loaded only after the generation, scope and month checks
                    // pass. A failed or stale load leaves it unmarked, so a later call fetches it
                    // again.
                    lifeScreenCalendarMonthsLoaded += key
                    refreshLifeScreenAvailableDates(
                        today = latestLifeScreenToday,
                        serverDates = dates.momentDates,
                    )
                    _state.value = _state.value.copy(
                        surface = LifeScreenRouteSurface.LIFE_SCREEN,
                        lifeScreen = rebuildLifeScreenUi(message = null),
                    )
                } catch (error: CancellationException) {
                    // Rethrown so that cancellation is never shown as a load failure.
                    throw error
                } catch (error: Exception) {
                    // A stale load must not overwrite the current screen.
                    if (generation != lifeScreenLoadGeneration) return@launch
                    _state.value = _state.value.copy(
                        surface = LifeScreenRouteSurface.LIFE_SCREEN,
                        lifeScreen = rebuildLifeScreenUi(
                            message = error.releaseUiFailureMessage("暂时无法加载该月份的瞬间，请稍后再试。"),
                        ),
                    )
                } finally {
                    lifeScreenCalendarMonthsInFlight -= key
                }
            },
        )
    }

    private fun openAdjacentLifeScreenDate(direction: Int): Job {
        if (voiceRecorder.isRecording) {
            _state.value = _state.value.copy(
                surface = LifeScreenRouteSurface.LIFE_SCREEN,
                lifeScreen = rebuildLifeScreenUi(
                    message = "请先结束录音，再切换日期。",
                ),
            )
            return completedJob()
        }
        // Falls back to today when no capsule date is open. A null reference means no target.
        val currentDate = canonicalLifeScreenDateOrNull(
            _state.value.lifeScreen.capsuleDate ?: lifeScreenTodayDate,
        )
        // Picks the nearest available date before the reference (direction < 0) or after it. For
        // example, with dates A < B < C and reference between B and C, going back yields B.
        val targetDate = currentDate?.let { reference ->
            resolvedLifeScreenAvailableDates()
                .mapNotNull { available -> canonicalLifeScreenDateOrNull(available) }
                .filter { available -> if (direction < 0) available < reference else available > reference }
                .let { candidates -> if (direction < 0) candidates.maxOrNull() else candidates.minOrNull() }
        }
        return if (targetDate == null) {
            _state.value = _state.value.copy(
                surface = LifeScreenRouteSurface.LIFE_SCREEN,
                lifeScreen = rebuildLifeScreenUi(
                    message = if (direction < 0) "已经是最早的瞬间了" else "已经是最新的瞬间了",
                ),
            )
            completedJob()
        } else {
            openLifeScreenDate(targetDate)
        }
    }

}
