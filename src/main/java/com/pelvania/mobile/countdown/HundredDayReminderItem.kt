/*
 * Shows the hundred-day reminder as a switch row bound to hundredDayReminder. Changes go through a
 * handler that receives the latestSurfaceActive flag as well.
 */
package com.pelvania.mobile.countdown

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

/**
 * Hundred day reminder switch.
 */
@Composable
internal fun HundredDayReminderItem(
    latestSurfaceActive: State<Boolean>,
    hundredDayReminder: androidx.compose.runtime.MutableState<Boolean>,
) {
                            CountdownSwitchRow(
                                label = "每百天提醒",
                                checked = hundredDayReminder.value,
                                onCheckedChange = remember(latestSurfaceActive, hundredDayReminder) {
                                    HundredDayReminderChangeHandler(latestSurfaceActive, hundredDayReminder)
                                },
                            )
}
