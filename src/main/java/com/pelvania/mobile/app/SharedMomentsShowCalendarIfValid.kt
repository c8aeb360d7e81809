/*
 * Shows the calendar only when interaction is active and the fixed scope reports itself valid.
 */
package com.pelvania.mobile.app

import androidx.compose.runtime.MutableState
import com.pelvania.mobile.lifecapsule.coshoot.CoShootScope

internal class SharedMomentsShowCalendarIfValid(
    private val coShootInteractionActive: Boolean,
    private val scope: CoShootScope,
    private val calendarVisible: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Short-circuit evaluation means isValid is not called at all when interaction is
        // inactive.
        if (coShootInteractionActive && scope.isValid()) {
            calendarVisible.value = true
        }
    }
}
