/*
 * Zero-argument callback starting the co-reading countdown through the call view model.
 */
package com.pelvania.mobile

internal class CoReadingCountdownStartAction(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        activity.nativeCallViewModel.startCoReadingCountdown()
    }
}
