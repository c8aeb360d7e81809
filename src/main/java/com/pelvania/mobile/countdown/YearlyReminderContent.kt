/*
 * Renders the yearly reminder switch as a list item, showing the shared flag and updating it when
 * toggled.
 */
package com.pelvania.mobile.countdown

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class YearlyReminderContent(
    private val latestSurfaceActive: State<Boolean>,
    private val yearlyReminder: MutableState<Boolean>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        CountdownSwitchRow(
            label = "每年提醒",
            checked = yearlyReminder.value,
            onCheckedChange = {
                if (latestSurfaceActive.value) {
                    // Toggles are dropped while the surface is inactive, which leaves the flag and
                    // the switch as they were.
                    yearlyReminder.value = it
                }
            },
        )
    }
}
