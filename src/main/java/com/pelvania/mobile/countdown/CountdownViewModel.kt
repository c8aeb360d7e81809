/*
 * Turns stored countdown events into screen state by combining the repository's event stream with
 * a date that refreshes every minute. It then sorts the events, filters them by the stored filter
 * and adds the latest mutation error. The album list uses the same sort but skips the filter.
 * Selecting a filter, deleting and saving each run in viewModelScope. Delete failures come back
 * through the shared error flow, while save results go to a callback. Top-level helpers supply the
 * day counts, labels and ordering.
 */
package com.pelvania.mobile.countdown

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import java.time.format.TextStyle
import java.time.temporal.ChronoUnit
import java.util.Locale

class CountdownViewModel(
    private val repository: RoomCountdownRepository,
) : ViewModel() {
    /**
     * Set at construction and overwritten by the init loop; each change re-runs both sorts, so
     * isCountdown and dayCount roll over within about a minute of midnight.
     */
    private val today = MutableStateFlow(LocalDate.now())
    /**
     * Written only by deleteEvent and cleared by deleteEvent or clearMutationError; it feeds
     * errorMessage.
     */
    private val mutationError = MutableStateFlow<String?>(null)
    private val rawEvents: Flow<List<CountdownEvent>> = repository.observeEvents()
    private val selectedFilter: Flow<CountdownFilter> = repository.observeFilter()

    // 相册列表始终按全集排序，不受所选筛选影响。
    internal val albumEvents: StateFlow<List<CountdownEventPresentation>> = combine(
        rawEvents,
        today,
    ) { events, date -> sortCountdownEvents(events, CountdownFilter.ALL, date) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * The full list is sorted with ALL and then filtered, so the order matches albumEvents.
     * isLoading stays at the default true until all three sources have emitted, and every combined
     * value after that sets it to false.
     */
    internal val state: StateFlow<CountdownUiState> = combine(
        combine(rawEvents, today) { events, date -> sortCountdownEvents(events, CountdownFilter.ALL, date) },
        selectedFilter,
        mutationError,
    ) { events, filter, error ->
        CountdownUiState(
            events = filterCountdownPresentations(events, filter),
            filter = filter,
            isLoading = false,
            errorMessage = error,
        )
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5_000),
        initialValue = CountdownUiState(),
    )

    init {
        // Refresh the current date every minute so day counts roll over.
        viewModelScope.launch {
            while (isActive) {
                today.value = LocalDate.now()
                delay(60_000)
            }
        }
    }

    /**
     * Returns the cached value, which is the empty list until a collector has started albumEvents
     * and the last sorted list after that.
     */
    internal fun albumEventsSnapshot(): List<CountdownEventPresentation> = albumEvents.value

    /**
     * The new filter reaches state only once observeFilter emits it.
     */
    fun selectFilter(filter: CountdownFilter): Job =
        viewModelScope.launch { repository.setFilter(filter) }

    fun deleteEvent(eventId: Long): Job =
        viewModelScope.launch {
            // Clearing first keeps an earlier message from outliving a new attempt.
            mutationError.value = null
            try {
                val deleted = repository.delete(eventId)
                // Zero affected rows means the id was already gone; deleting the same id twice
                // sets this message on the second call.
                if (deleted == 0) mutationError.value = "这条倒数日已不存在"
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                mutationError.value = "删除失败，请稍后重试"
            }
        }

    fun clearMutationError(expectedMessage: String) {
        // Clears only a matching message, so a newer error set after the UI read the old one is
        // kept.
        if (mutationError.value == expectedMessage) mutationError.value = null
    }

    fun saveEvent(
        title: String,
        targetDate: LocalDate,
        isShared: Boolean,
        yearlyReminder: Boolean,
        hundredDayReminder: Boolean,
        onResult: (Result<Long>) -> Unit,
    ): Job =
        viewModelScope.launch {
            val result = runCatching {
                repository.insert(
                    CountdownEvent(
                        title = title,
                        targetDate = targetDate,
                        createdTime = System.currentTimeMillis(),
                        isShared = isShared,
                        yearlyReminder = yearlyReminder,
                        hundredDayReminder = hundredDayReminder,
                    )
                )
            }.onFailure { error -> if (error is CancellationException) throw error }
            onResult(result)
        }

    companion object {
        fun factory(repository: RoomCountdownRepository): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    // Any class that CountdownViewModel cannot be assigned to fails here, so the
                    // unchecked cast below always matches.
                    require(modelClass.isAssignableFrom(CountdownViewModel::class.java)) { "Unsupported ViewModel class: ${modelClass.name}" }
                    return CountdownViewModel(repository) as T
                }
            }
    }
}

fun countdownDateText(date: LocalDate): String {
    return date.toString()
}

fun countdownTargetDateLabel(date: LocalDate, locale: Locale = Locale.getDefault()): String {
    // Gives the ISO date followed by the full weekday name in the given locale.
    return "目标日期：${countdownDateText(date)} ${date.dayOfWeek.getDisplayName(TextStyle.FULL, locale)}"
}

fun countdownDayCount(targetDate: LocalDate, today: LocalDate): Long {
    // Absolute value, so a target 3 days ahead and one 3 days past both give 3, and today gives 0.
    return kotlin.math.abs(ChronoUnit.DAYS.between(today, targetDate))
}

fun presentCountdownEvent(
    event: CountdownEvent,
    today: LocalDate,
): CountdownEventPresentation {
    return CountdownEventPresentation(
        event = event,
        isCountdown = event.targetDate.isAfter(today),
        dayCount = countdownDayCount(event.targetDate, today),
    )
}

fun sortCountdownEvents(
    events: List<CountdownEvent>,
    filter: CountdownFilter,
    today: LocalDate,
): List<CountdownEventPresentation> {
    // state passes ALL here and filters afterwards, so this filter only takes effect for other
    // callers.
    val presentations = events.asSequence()
        .filter { event ->
            when (filter) {
                CountdownFilter.ALL -> true
                CountdownFilter.SOLO -> !event.isShared
                CountdownFilter.SHARED -> event.isShared
            }
        }
        .map { event -> presentCountdownEvent(event, today) }
        .toList()

    // Upcoming events first, then newest created, then highest id.
    return presentations.sortedWith(
        compareBy<CountdownEventPresentation> { if (it.isCountdown) 0 else 1 }
            .thenByDescending { it.event.createdTime }
            .thenByDescending { it.event.id },
    )
}

fun filterCountdownPresentations(
    events: List<CountdownEventPresentation>,
    filter: CountdownFilter,
): List<CountdownEventPresentation> {
    // Uses the same rule as the filter in sortCountdownEvents and keeps the input order.
    return events.filter { presentation ->
        when (filter) {
            CountdownFilter.ALL -> true
            CountdownFilter.SOLO -> !presentation.event.isShared
            CountdownFilter.SHARED -> presentation.event.isShared
        }
    }
}
