/*
 * Click handler that shows the month before visibleMonth, so January goes to December.
 */
package com.pelvania.mobile.lifecapsule

import java.time.YearMonth

internal class PreviousMonthAction(
    private val visibleMonth: YearMonth,
    private val onChangeMonth: (YearMonth) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onChangeMonth(visibleMonth.minusMonths(1))
    }
}
