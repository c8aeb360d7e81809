/*
 * Converts calendar, diary card and diary detail responses into UI models, and supplies the date
 * arithmetic behind the diary calendar screens. Month paging counts back from a latest month,
 * which is index 0, to a fixed earliest month, and the two index helpers invert each other within
 * that range. Most helpers parse ISO dates or year-months and, on bad input, fall back to the
 * input, null, zero, false or an empty list. petDiaryWeekDates and petDiaryWeekDateIndex throw
 * instead.
 */
package com.pelvania.mobile.petdiary

import com.pelvania.mobile.auth.NativePetDiaryAuthorSnapshot
import com.pelvania.mobile.auth.NativePetDiaryCalendar
import com.pelvania.mobile.auth.NativePetDiaryCard
import com.pelvania.mobile.auth.NativePetDiaryDayState
import com.pelvania.mobile.auth.NativePetDiaryDetail
import com.pelvania.mobile.auth.NativePetDiarySection
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

internal fun NativePetDiaryCalendar.toPetDiaryCalendarUi(): PetDiaryCalendarUi =
    PetDiaryCalendarUi(
        month = month,
        timezone = timezone,
        weekStartsOn = weekStartsOn,
        days =
            days.map { day ->
                PetDiaryDayStateUi(
                    diaryProductDate = day.diaryProductDate,
                    hasVisibleDiary = day.hasVisibleDiary,
                    hasUnread = day.hasUnread,
                    visibleDiaryCount = day.visibleDiaryCount,
                )
            },
    )

internal fun NativePetDiaryCard.toPetDiaryUi(): PetDiaryUi =
    PetDiaryUi(
        id = diaryId,
        petId = petId,
        petKind = petKind,
        author = author.toPetDiaryAuthorUi(),
        diaryProductDate = diaryProductDate,
        title = title,
        hasUnread = hasUnread,
    )

/**
 * Only the detail mapping carries weekday and sections, so models built from cards use
 * PetDiaryUi's defaults for them.
 */
internal fun NativePetDiaryDetail.toPetDiaryUi(): PetDiaryUi =
    PetDiaryUi(
        id = diaryId,
        petId = petId,
        petKind = petKind,
        author = author.toPetDiaryAuthorUi(),
        diaryProductDate = diaryProductDate,
        title = title,
        hasUnread = hasUnread,
        weekday = weekday,
        sections = sections.map { it.toPetDiarySectionUi() },
    )

private fun NativePetDiaryAuthorSnapshot.toPetDiaryAuthorUi(): PetDiaryAuthorUi =
    PetDiaryAuthorUi(
        petId = petId,
        petKind = petKind,
        displayName = displayName,
        petTag = petTag,
        avatarUrl = avatarUrl,
    )

private fun NativePetDiarySection.toPetDiarySectionUi(): PetDiarySectionUi =
    PetDiarySectionUi(
        kind = kind,
        body = body,
    )

/**
 * Gives the Sunday-to-Saturday week that holds date, as ISO strings, and date must parse. Sunday
 * steps back 0 days and Monday to Saturday step back their ISO value 1 to 6. So 2024-05-15, a
 * Wednesday (3), goes back to 2024-05-12 and yields 2024-05-12 through 2024-05-18.
 */
internal fun petDiaryWeekDates(date: String): List<String> {
    val selectedDate = LocalDate.parse(date)
    val sundayOffset = if (selectedDate.dayOfWeek == DayOfWeek.SUNDAY) 0L else selectedDate.dayOfWeek.value.toLong()
    val firstDate = selectedDate.minusDays(sundayOffset)

    return (0L..6L).map { offset -> firstDate.plusDays(offset).toString() }
}

/**
 * If selectedDate does not appear verbatim among the generated strings, indexOf gives -1, which is
 * clamped to slot 0.
 */
internal fun petDiaryWeekDateIndex(selectedDate: String): Int =
    petDiaryWeekDates(selectedDate)
        .indexOf(selectedDate)
        .coerceAtLeast(0)

/**
 * 2024-05 becomes 2024/05, and input that is not a year-month is returned unchanged.
 */
internal fun formatPetDiaryMonthLabel(month: String): String {
    val yearMonth = runCatching { YearMonth.parse(month) }.getOrNull() ?: return month

    return "${yearMonth.year}/${yearMonth.monthValue.toString().padStart(2, '0')}"
}

/**
 * Counts from the earliest month through latestMonth inclusive: a latest month of 2000-03 is 2
 * months apart, plus 1, giving 3. An unparseable or earlier latest month gives 0.
 */
internal fun petDiaryCalendarMonthCount(latestMonth: String = currentPetDiaryMonth()): Int {
    val firstMonth = YearMonth.parse(PET_DIARY_CALENDAR_EARLIEST_MONTH)
    val latest = runCatching { YearMonth.parse(latestMonth) }.getOrNull() ?: return 0
    if (latest.isBefore(firstMonth)) return 0

    return ChronoUnit.MONTHS.between(firstMonth, latest).toInt() + 1
}

/**
 * Higher indexes go back in time, so with a latest month of 2000-03, index 2 is 2000-01. Indexes
 * outside the count return null.
 */
internal fun petDiaryCalendarMonthAtIndex(
    index: Int,
    latestMonth: String = currentPetDiaryMonth(),
): String? {
    if (index < 0 || index >= petDiaryCalendarMonthCount(latestMonth)) return null

    return runCatching {
        YearMonth.parse(latestMonth)
            .minusMonths(index.toLong())
            .toString()
    }.getOrNull()
}

/**
 * With a latest month of 2000-03, month 2000-02 gives 1. Months before the earliest month, after
 * latestMonth, or unparseable give null.
 */
internal fun petDiaryCalendarMonthIndex(
    month: String,
    latestMonth: String = currentPetDiaryMonth(),
): Int? {
    val targetMonth = runCatching { YearMonth.parse(month) }.getOrNull() ?: return null
    val firstMonth = YearMonth.parse(PET_DIARY_CALENDAR_EARLIEST_MONTH)
    val latest = runCatching { YearMonth.parse(latestMonth) }.getOrNull() ?: return null
    if (targetMonth.isBefore(firstMonth) || targetMonth.isAfter(latest)) return null

    return ChronoUnit.MONTHS.between(targetMonth, latest).toInt()
}

/**
 * If either side fails to parse, the result is false, so the month is never treated as future.
 */
internal fun isPetDiaryFutureMonth(month: String): Boolean {
    val targetMonth = runCatching { YearMonth.parse(month) }.getOrNull() ?: return false
    val currentMonth = runCatching { YearMonth.parse(currentPetDiaryMonth()) }.getOrNull() ?: return false

    return targetMonth.isAfter(currentMonth)
}

internal fun isPetDiaryFutureDate(date: String): Boolean {
    val targetDate = runCatching { LocalDate.parse(date) }.getOrNull() ?: return false
    val currentDate = runCatching { LocalDate.parse(currentPetDiaryDate()) }.getOrNull() ?: return false

    return targetDate.isAfter(currentDate)
}

/**
 * Builds one empty day state for each date of the month and returns null when month does not
 * parse.
 */
internal fun emptyPetDiaryCalendar(month: String): PetDiaryCalendarUi? {
    val yearMonth = runCatching { YearMonth.parse(month) }.getOrNull() ?: return null

    return PetDiaryCalendarUi(
        month = yearMonth.toString(),
        timezone = PET_DIARY_DEFAULT_TIMEZONE,
        weekStartsOn = "sunday",
        days = (1..yearMonth.lengthOfMonth()).map { day ->
            val date = yearMonth.atDay(day).toString()
            PetDiaryDayStateUi(
                diaryProductDate = date,
                hasVisibleDiary = false,
                hasUnread = false,
                visibleDiaryCount = 0,
            )
        },
    )
}

/**
 * Keeps the selected date when it falls in targetMonth and otherwise moves to that month's first
 * day. An unparseable targetMonth still comes back with -01 appended.
 */
internal fun resolvePetDiaryDateForMonth(
    selectedDate: String,
    targetMonth: String,
): String {
    val yearMonth = runCatching { YearMonth.parse(targetMonth) }.getOrNull() ?: return "$targetMonth-01"
    val selected = runCatching { LocalDate.parse(selectedDate) }.getOrNull()

    return if (selected != null && YearMonth.from(selected) == yearMonth) {
        selected.toString()
    } else {
        yearMonth.atDay(1).toString()
    }
}

/**
 * Days missing from calendar.days get an empty state, and entries for other months are ignored. If
 * a date appears twice, associateBy keeps the last entry.
 */
internal fun petDiaryCalendarWeeks(calendar: PetDiaryCalendarUi): List<List<PetDiaryDayStateUi?>> {
    val month = runCatching { YearMonth.parse(calendar.month) }.getOrNull() ?: return emptyList()
    val days = calendar.days.associateBy { it.diaryProductDate }
    val leadingEmptyCells = month.atDay(1).dayOfWeek.toSundayIndex()
    val monthDayStates = (1..month.lengthOfMonth()).map { day ->
        val date = month.atDay(day).toString()
        days[date] ?: PetDiaryDayStateUi(
            diaryProductDate = date,
            hasVisibleDiary = false,
            hasUnread = false,
            visibleDiaryCount = 0,
        )
    }
    // May 2024 starts on a Wednesday: 3 leading cells plus 31 days make 34, and 34 % 7 = 6, so 1
    // trailing cell fills 5 rows of 7. The outer % 7 turns an already full last row into 0 padding
    // instead of 7.
    val totalCells = leadingEmptyCells + monthDayStates.size
    val trailingEmptyCells = (7 - totalCells % 7) % 7
    val cells = buildList<PetDiaryDayStateUi?> {
        repeat(leadingEmptyCells) { add(null) }
        monthDayStates.forEach { add(it) }
        repeat(trailingEmptyCells) { add(null) }
    }

    return cells.chunked(7)
}

/**
 * Sunday maps to column 0 and Monday to Saturday map to 1 to 6, matching the Sunday-first grid.
 */
private fun DayOfWeek.toSundayIndex(): Int =
    if (this == DayOfWeek.SUNDAY) 0 else value

/**
 * 2024-05-15 becomes 5月15日, and unparseable input is returned as is.
 */
internal fun formatPetDiaryDateLabel(date: String): String =
    runCatching { LocalDate.parse(date) }
        .getOrNull()
        ?.format(DateTimeFormatter.ofPattern("M月d日"))
        ?: date

internal const val PET_DIARY_DEFAULT_TIMEZONE = "Asia/Shanghai"
/**
 * It is parsed without a guard, so it must stay a valid year-month.
 */
internal const val PET_DIARY_CALENDAR_EARLIEST_MONTH = "2000-01"
