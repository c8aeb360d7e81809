/*
 * Builds accessibility semantics for one week-day cell, where the description joins the date, a
 * selected marker and the day's status text, and the state reads selected or unselected.
 */
package com.pelvania.mobile.petdiary

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.stateDescription

internal class PetDiaryWeekDaySemantics(
    private val date: String,
    private val selected: Boolean,
    private val day: PetDiaryDayStateUi?,
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        // The status part is always appended, even when day is null, so petDiaryWeekDayStatus
        // decides what a day without state says.
        semantics.contentDescription =
            "$date${if (selected) "，已选择" else ""}，${petDiaryWeekDayStatus(day)}"
        semantics.stateDescription = if (selected) "已选择" else "未选择"
    }
}
