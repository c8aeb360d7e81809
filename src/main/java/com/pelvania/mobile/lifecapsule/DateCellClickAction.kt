/*
 * Handles a date cell click, passing the date on only when the cell has content and is unlocked.
 */
package com.pelvania.mobile.lifecapsule

import java.time.LocalDate

internal class DateCellClickAction(
    private val hasContent: Boolean,
    private val isLocked: Boolean,
    private val date: LocalDate,
    private val onDateClick: (LocalDate) -> Unit,
) : () -> Unit {
    override fun invoke() {
        if (hasContent && !isLocked) onDateClick(date)
    }
}
