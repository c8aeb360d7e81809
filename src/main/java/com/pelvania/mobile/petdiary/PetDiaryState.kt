/*
 * Pure helpers that derive pet diary screen state, and none of them mutates its inputs. They build
 * a per-account view-model key and today's date and month in the Asia/Shanghai zone. They keep a
 * size-bounded calendar cache and recompute diary lists and day flags after a read or deletion.
 * Boolean gates decide whether to keep a frame on reentry, apply a close request or fetch a month.
 */
package com.pelvania.mobile.petdiary

import java.time.LocalDate
import java.time.ZoneId

internal const val PET_DIARY_CALENDAR_CACHE_LIMIT = 24

internal fun petDiaryViewModelKey(accountId: String?): String {
    // A null, empty or blank id falls back to guest, so "  " gives "pet-diary:guest".
    val owner = accountId?.trim()?.takeIf { it.isNotEmpty() } ?: "guest"
    return "pet-diary:$owner"
}

/**
 * True only for a selected diary with no different initial diary requested; initial "a" with
 * selected "b" gives false.
 */
internal fun shouldPreservePetDiaryFrameOnSceneReentry(
    enteredActiveSurface: Boolean,
    preserveStateOnReentry: Boolean,
    initialDiaryId: String?,
    selectedDiaryId: String?,
): Boolean =
    enteredActiveSurface &&
        preserveStateOnReentry &&
        selectedDiaryId != null &&
        (initialDiaryId == null || initialDiaryId == selectedDiaryId)

internal fun currentPetDiaryDate(): String =
    LocalDate.now(ZoneId.of("Asia/Shanghai")).toString()

internal fun currentPetDiaryMonth(): String =
    currentPetDiaryDate().take(7)

internal fun cachePetDiaryCalendar(
    cached: Map<String, PetDiaryCalendarUi>,
    calendar: PetDiaryCalendarUi,
    maxEntries: Int = PET_DIARY_CALENDAR_CACHE_LIMIT,
): Map<String, PetDiaryCalendarUi> {
    // A maxEntries of zero or less is treated as 1.
    val boundedMax = maxEntries.coerceAtLeast(1)
    val next = LinkedHashMap<String, PetDiaryCalendarUi>(cached.size + 1)
    next.putAll(cached)
    // Removing first moves an existing month to the end, so insertion order tracks recency.
    next.remove(calendar.month)
    next[calendar.month] = calendar
    // Evicts from the front, the least recently cached; with limit 24, a 25th month drops the
    // oldest.
    while (next.size > boundedMax) {
        val oldest = next.entries.first().key
        next.remove(oldest)
    }
    return next
}

internal fun replacePetDiary(
    diaries: List<PetDiaryUi>,
    selected: PetDiaryUi,
): List<PetDiaryUi> =
    diaries.map { diary -> if (diary.id == selected.id) selected else diary }

internal fun PetDiaryDayStateUi.afterPetDiaryRead(
    readDate: String,
    loadedDiaries: List<PetDiaryUi>,
): PetDiaryDayStateUi {
    // The day is unchanged unless it is the read date and loaded diaries include that date.
    if (diaryProductDate != readDate) return this
    val countedForDay = loadedDiaries.any { diary -> diary.diaryProductDate == readDate }
    if (!countedForDay) return this
    return copy(hasUnread = loadedDiaries.any { diary -> diary.diaryProductDate == readDate && diary.hasUnread })
}

internal fun PetDiaryCalendarUi.afterPetDiaryDeletion(
    date: String,
    remainingDiaries: List<PetDiaryUi>,
): PetDiaryCalendarUi {
    val days = days.map { day ->
        if (day.diaryProductDate != date) {
            day
        } else {
            // With no remaining diaries the day becomes invisible, not unread, with count 0.
            val diariesForDay = remainingDiaries.filter { diary -> diary.diaryProductDate == date }
            day.copy(
                hasVisibleDiary = diariesForDay.isNotEmpty(),
                hasUnread = diariesForDay.any { diary -> diary.hasUnread },
                visibleDiaryCount = diariesForDay.size,
            )
        }
    }
    return copy(days = days)
}

internal fun shouldApplyPetDiaryCloseRequest(
    closeRequestVersion: Int,
    lastHandledCloseRequestVersion: Int,
): Boolean =
    closeRequestVersion > 0 && closeRequestVersion > lastHandledCloseRequestVersion

internal fun shouldRequestPetDiaryCalendarMonth(
    calendar: PetDiaryCalendarUi?,
    loading: Boolean,
    failed: Boolean,
): Boolean =
    calendar == null && !loading && !failed
