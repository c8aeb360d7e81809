/*
 * Callback for the hundred-day reminder switch; it writes the new checked value into shared state
 * only while the surface is active.
 */
package com.pelvania.mobile.countdown

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class HundredDayReminderChangeHandler(
    private val latestSurfaceActive: State<Boolean>,
    private val hundredDayReminder: MutableState<Boolean>,
) : Function1<Boolean, Unit> {
    override fun invoke(it: Boolean) {
        if (latestSurfaceActive.value) {
            hundredDayReminder.value = it
        }
    }
}
