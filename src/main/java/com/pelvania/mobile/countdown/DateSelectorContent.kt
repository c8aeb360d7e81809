/*
 * Shows the chosen target date as a list item and opens the date picker when the date is edited,
 * by setting a shared flag.
 */
package com.pelvania.mobile.countdown

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.time.LocalDate

internal class DateSelectorContent(
    private val targetDate: LocalDate,
    private val latestSurfaceActive: State<Boolean>,
    private val showDatePicker: MutableState<Boolean>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        CountdownDateSelector(
            date = targetDate,
            onEditDate = {
                if (latestSurfaceActive.value) {
                    // Edits are dropped while the surface is inactive, so the picker flag is only
                    // raised for the live screen.
                    showDatePicker.value = true
                }
            },
        )
    }
}
