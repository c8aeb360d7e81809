/*
 * Builds the contents of a lazy column with one item per calendar month, turning each index into a
 * month through petDiaryCalendarMonthAtIndex, counted from latestMonth. Each item looks up that
 * month's loaded calendar and its loading and failed flags. It asks for the month through
 * onRequestMonth when shouldRequestPetDiaryCalendarMonth allows it. It then draws
 * PetDiaryCalendarMonth with a retry callback bound to that month.
 */
package com.pelvania.mobile.petdiary

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember

internal class PetDiaryCalendarMonthList(
    private val monthCount: Int,
    private val latestMonth: String,
    private val calendars: Map<String, PetDiaryCalendarUi>,
    private val loadingMonths: Set<String>,
    private val failedMonths: Set<String>,
    private val selectedDate: String,
    private val onSelectDate: (String) -> Unit,
    private val onRetryMonth: (String) -> Unit,
    private val onRequestMonth: (String) -> Unit,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        lazyColumn.items(
            count = monthCount,
            key = { index -> petDiaryCalendarMonthAtIndex(index, latestMonth) ?: "pet-diary-month-$index" },
            contentType = { "pet-diary-month" },
        ) { index ->
            val month = petDiaryCalendarMonthAtIndex(index, latestMonth) ?: return@items
            val calendar = calendars[month]
            val isLoading = loadingMonths.contains(month)
            val hasFailed = failedMonths.contains(month)
            // Keying on calendar == null instead of on the calendar restarts the effect only when
            // data appears or disappears, not on every content change.
            LaunchedEffect(month, calendar == null, isLoading, hasFailed) {
                if (shouldRequestPetDiaryCalendarMonth(calendar, isLoading, hasFailed)) {
                    onRequestMonth(month)
                }
            }
            // The same lambda is kept across recompositions while onRetryMonth and month stay the
            // same.
            val retryMonth = remember(onRetryMonth, month) { { onRetryMonth(month) } }
            PetDiaryCalendarMonth(
                month = month,
                calendar = calendar,
                isLoading = isLoading,
                hasFailed = hasFailed,
                selectedDate = selectedDate,
                onSelectDate = onSelectDate,
                onRetry = retryMonth,
            )
        }
    }
}
