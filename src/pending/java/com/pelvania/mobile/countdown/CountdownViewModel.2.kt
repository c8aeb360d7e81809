package com.pelvania.mobile.countdown

import java.time.LocalDate
import java.time.format.TextStyle
import java.time.temporal.ChronoUnit
import java.util.Locale

fun countdownDateText(date: LocalDate): String {
    return date.toString()
}

fun countdownTargetDateLabel(date: LocalDate, locale: Locale = Locale.getDefault()): String {
    return "目标日期：${countdownDateText(date)} ${date.dayOfWeek.getDisplayName(TextStyle.FULL, locale)}"
}

/**
 * Absolute value: a target three days before today and one three days after both give 3.
 * isCountdown tells them apart.
 */
fun countdownDayCount(targetDate: LocalDate, today: LocalDate): Long {
    return kotlin.math.abs(ChronoUnit.DAYS.between(today, targetDate))
}

fun presentCountdownEvent(
    event: CountdownEvent,
    today: LocalDate,
): CountdownEventPresentation {
    return CountdownEventPresentation(
        event = event,
        isCountdown = event.targetDate.isAfter(today),
        days = countdownDayCount(event.targetDate, today),
    )
}

fun sortCountdownEvents(
    events: List<CountdownEvent>,
    filter: CountdownFilter,
    today: LocalDate,
): List<CountdownEventPresentation> {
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

/**
 * Keeps the input order, so a list already sorted by sortCountdownEvents stays sorted.
 */
fun filterCountdownPresentations(
    events: List<CountdownEventPresentation>,
    filter: CountdownFilter,
): List<CountdownEventPresentation> {
    return events.filter { presentation ->
        when (filter) {
            CountdownFilter.ALL -> true
            CountdownFilter.SOLO -> !presentation.event.isShared
            CountdownFilter.SHARED -> presentation.event.isShared
        }
    }
}
