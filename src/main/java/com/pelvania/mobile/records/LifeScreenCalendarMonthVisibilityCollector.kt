/*
 * Maps each emitted batch of visible indexes, in order, to onMonthVisible calls carrying that
 * month's text.
 */
package com.pelvania.mobile.records

import java.time.YearMonth

import kotlinx.coroutines.flow.FlowCollector

private class LifeScreenCalendarMonthVisibilityCollector(
    private val months: List<YearMonth>,
    private val onMonthVisible: (String) -> Unit,
) : FlowCollector<List<Int>> {
    override suspend fun emit(value: List<Int>) {
        value.forEach { index ->
            months.getOrNull(index)?.let { visibleMonth ->
                onMonthVisible(visibleMonth.toString())
            }
        }
    }
}
