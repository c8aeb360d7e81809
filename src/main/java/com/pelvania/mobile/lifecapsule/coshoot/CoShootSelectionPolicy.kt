/*
 * Picks which date and hour the co-shoot view shows, decides which dates can be selected, and maps
 * swipes to neighbouring hours. Every hour list is first reduced to distinct values in 0..23 in
 * ascending order, so "last" means the latest hour. The current hour comes from the injected Clock
 * read in the business zone, or from a caller-supplied value. Selection functions try their
 * sources in a fixed order: capture hours, then content hours for the date, then the earlier
 * selection or a default.
 */
package com.pelvania.mobile.lifecapsule.coshoot

import java.time.Clock
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import kotlin.math.abs

fun initialCoShootSelection(
    today: LocalDate,
    availableCaptureHours: List<Int>,
    contentHoursByDate: Map<LocalDate, List<Int>>,
    clock: Clock,
    businessZone: ZoneId = CO_SHOOT_BUSINESS_ZONE,
): CoShootSelection {
    val captureHours = availableCaptureHours.normalizedCoShootHours()
    if (captureHours.isNotEmpty()) {
        // The hour of the clock's instant in the business zone, not in the device zone.
        val hour = clock.instant().atZone(businessZone).hour
        // With capture hours [8, 12, 18], a clock at 14 gives 12. At 6 no hour is at or before it,
        // so the earliest, 8, is used.
        return CoShootSelection(
            date = today,
            hour = coShootSelectionHour(captureHours, hour) ?: captureHours.first(),
        )
    }

    // With no capture hours, the latest content hour today wins.
    contentHoursByDate[today].orEmpty().normalizedCoShootHours().lastOrNull()
        ?.let { hour -> return CoShootSelection(today, hour) }

    // Fall back to the most recent date that has any content.
    contentHoursByDate.entries.asSequence()
        .filter { it.value.isNotEmpty() }
        .sortedByDescending { it.key }
        .firstOrNull()
        ?.let { (date, hours) -> return CoShootSelection(date, hours.normalizedCoShootHours().last()) }

    // Nothing to capture and no content on any date gives today at hour 0.
    return CoShootSelection(today, 0)
}

fun coShootTodaySelection(
    today: LocalDate,
    availableCaptureHours: List<Int>,
    contentHoursByDate: Map<LocalDate, List<Int>>,
    clock: Clock,
    businessZone: ZoneId = CO_SHOOT_BUSINESS_ZONE,
): CoShootSelection? {
    val currentHour = clock.instant().atZone(businessZone).hour
    val captureHours = availableCaptureHours.normalizedCoShootHours()
    val contentHours = contentHoursByDate[today].orEmpty().normalizedCoShootHours()
    // Content hours are reached only when there are no capture hours at all. The result is null
    // only when both lists are empty.
    val hour = latestCoShootCaptureHour(captureHours, currentHour)
        ?: captureHours.firstOrNull()
        ?: contentHours.lastOrNull { it <= currentHour }
        ?: contentHours.firstOrNull()

    return hour?.let { CoShootSelection(today, it) }
}

fun selectCoShootDate(
    current: CoShootSelection,
    targetDate: LocalDate,
    today: LocalDate,
    availableCaptureHours: List<Int>,
    contentHoursByDate: Map<LocalDate, List<Int>>,
    currentHour: Int? = null,
): CoShootSelection {
    val normalizedTargetHours = contentHoursByDate[targetDate].orEmpty().normalizedCoShootHours()
    // The hour is kept only if the target date has content at that hour.
    if (current.hour in normalizedTargetHours) {
        return CoShootSelection(targetDate, current.hour)
    }
    // Otherwise the latest content hour is used. Today falls back to the capture-hour rule, and
    // any other empty date keeps current.hour even without content there.
    val fallbackHour = if (normalizedTargetHours.isNotEmpty()) {
        normalizedTargetHours.last()
    } else {
        (if (targetDate == today) {
            val captureHours = availableCaptureHours.normalizedCoShootHours()
            if (currentHour == null) {
                captureHours.lastOrNull()
            } else {
                coShootSelectionHour(captureHours, currentHour) ?: captureHours.firstOrNull()
            }
        } else {
            null
        }) ?: current.hour
    }
    return CoShootSelection(targetDate, fallbackHour)
}

fun preserveCoShootSelectionOrNull(
    current: CoShootSelection,
    today: LocalDate,
    availableCaptureHours: List<Int>,
    contentHoursByDate: Map<LocalDate, List<Int>>,
    currentHour: Int? = null,
): CoShootSelection? {
    val contentHours = contentHoursByDate[current.date].orEmpty().normalizedCoShootHours()
    val captureHours = if (current.date == today) {
        val normalizedCaptureHours = availableCaptureHours.normalizedCoShootHours()
        if (currentHour == null) {
            normalizedCaptureHours
        } else {
            // Capture hours later than the clamped current hour are dropped, so a future hour is
            // never preserved.
            normalizedCaptureHours.filter { it <= currentHour.coerceIn(0, 23) }
        }
    } else {
        emptyList()
    }
    // Keep the current hour if still valid; otherwise prefer the latest content hour.
    val hour = current.hour.takeIf { it in contentHours || it in captureHours }
        ?: contentHours.lastOrNull()
        ?: captureHours.lastOrNull()
    // Null when the date has no content and, for today, no usable capture hour.
    return hour?.let { CoShootSelection(current.date, it) }
}

fun adjacentCoShootHour(
    orderedHours: List<Int>,
    currentHour: Int,
    swipe: CoShootHourSwipe,
): Int? {
    val normalizedHours = orderedHours.normalizedCoShootHours()
    if (normalizedHours.isEmpty()) return null
    val currentIndex = normalizedHours.indexOf(currentHour)
    // An hour not in the list jumps to the earliest hour.
    if (currentIndex < 0) return normalizedHours.first()
    // LEFT moves to a later hour and RIGHT to an earlier one. With [9, 12, 15] at 15, LEFT gives
    // index 3, which is missing, so the hour stays 15.
    val targetIndex = when (swipe) {
        CoShootHourSwipe.LEFT -> currentIndex + 1
        CoShootHourSwipe.RIGHT -> currentIndex - 1
    }
    return normalizedHours.getOrNull(targetIndex) ?: currentHour
}

fun coShootHourSwipeForGesture(
    distancePx: Float,
    durationMs: Long,
    minDistancePx: Float,
    minVelocityPxPerSecond: Float,
): CoShootHourSwipe? {
    // A zero or negative duration is rejected before it is used as a divisor.
    if (durationMs <= 0L || abs(distancePx) < minDistancePx) return null
    // 300 px over 200 ms gives 1500 px/s.
    val velocityPxPerSecond = abs(distancePx) * 1_000f / durationMs
    if (velocityPxPerSecond < minVelocityPxPerSecond) return null
    return if (distancePx < 0f) CoShootHourSwipe.LEFT else CoShootHourSwipe.RIGHT
}

fun coShootWeekdayOccurrences(
    month: YearMonth,
    weekday: DayOfWeek,
): List<LocalDate> {
    var date = month.atDay(1)
    // If the month starts on a Wednesday (3) and the weekday is Monday (1), (1 - 3 + 7) % 7 = 5,
    // giving the 6th.
    val offset = (weekday.value - date.dayOfWeek.value + 7) % 7
    date = date.plusDays(offset.toLong())
    return buildList {
        // Stops once a weekly step leaves the month, so four or five dates are returned.
        while (date.month == month.month) {
            add(date)
            date = date.plusWeeks(1)
        }
    }
}

/**
 * Deleted slots and slots without renderable content are ignored. The linked set keeps dates in
 * first-seen order.
 */
fun coShootDatesWithContent(slots: Iterable<CoShootSlotState>): Set<LocalDate> {
    return slots
        .filter { slot -> slot.hasRenderableContent && slot.status != CoShootSlotStatus.DELETED }
        .mapTo(linkedSetOf()) { it.key.date }
}

fun coShootDateHasContent(
    datesWithContent: Set<LocalDate>,
    date: LocalDate,
): Boolean = date in datesWithContent

fun canSelectCoShootDate(
    date: LocalDate,
    today: LocalDate,
    datesWithContent: Set<LocalDate>,
    availableCaptureHours: List<Int>,
): Boolean {
    // Future dates are never selectable. Today is selectable whenever any valid capture hour
    // exists, even without content.
    if (date.isAfter(today)) return false
    if (date == today && availableCaptureHours.any { it in 0..23 }) return true
    return date in datesWithContent
}

fun latestCoShootCaptureHour(
    availableCaptureHours: List<Int>,
    currentHour: Int,
): Int? {
    // Out-of-range input is clamped, so 25 acts as 23 and -1 acts as 0.
    val normalizedCurrentHour = currentHour.coerceIn(0, 23)
    return availableCaptureHours.normalizedCoShootHours()
        .lastOrNull { it <= normalizedCurrentHour }
}

private fun coShootSelectionHour(
    availableCaptureHours: List<Int>,
    currentHour: Int,
): Int? = latestCoShootCaptureHour(availableCaptureHours, currentHour)

// Valid hours (0..23), without duplicates, in ascending order.
private fun List<Int>.normalizedCoShootHours(): List<Int> =
    filter { it in 0..23 }.distinct().sorted()
