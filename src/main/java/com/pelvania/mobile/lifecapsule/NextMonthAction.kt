/*
 * Click handler that shows the month after visibleMonth, so December goes to January.
 */
package com.pelvania.mobile.lifecapsule

import java.time.YearMonth

internal class NextMonthAction(
    private val visibleMonth: YearMonth,
    private val onChangeMonth: (YearMonth) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onChangeMonth(visibleMonth.plusMonths(1))
    }
}
