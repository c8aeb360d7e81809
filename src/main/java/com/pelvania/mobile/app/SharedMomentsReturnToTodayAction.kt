/*
 * Sends a return-to-today request to the view model, but only while co-shoot interaction is
 * active.
 */
package com.pelvania.mobile.app

import com.pelvania.mobile.lifecapsule.coshoot.CoShootViewModel

internal class SharedMomentsReturnToTodayAction(
    private val coShootInteractionActive: Boolean,
    private val coShootViewModel: CoShootViewModel,
) : () -> Unit {
    /**
     * The flag is read from the value captured at construction, not from live state.
     */
    override fun invoke() {
        if (coShootInteractionActive) {
            coShootViewModel.returnToToday()
        }
    }
}
