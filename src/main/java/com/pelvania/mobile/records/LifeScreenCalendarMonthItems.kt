/*
 * Fills a lazy list with calendar months. Each call on a LazyListScope adds one item per month,
 * keyed by the month's year-month text. Every item renders LifeScreenCalendarMonth with the same
 * selected date, today, content dates, selection flag, locale and date callback.
 */
package com.pelvania.mobile.records

import androidx.compose.foundation.lazy.LazyListScope
import java.time.LocalDate
import java.time.YearMonth
import java.util.Locale

private class LifeScreenCalendarMonthItems(
    private val months: List<YearMonth>,
    private val selected: LocalDate,
    private val today: LocalDate,
    private val contentDates: Set<LocalDate>,
    private val selectionEnabled: Boolean,
    private val locale: Locale,
    private val onSelectDate: (String) -> Unit,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        scope.items(
            count = months.size,
            key = { index -> months[index].toString() },
            itemContent = { index ->
                LifeScreenCalendarMonth(
                    month = months[index],
                    selectedDate = selected,
                    businessToday = today,
                    datesWithContent = contentDates,
                    selectionEnabled = selectionEnabled,
                    locale = locale,
                    onSelectDate = onSelectDate,
                )
            },
        )
    }
}
