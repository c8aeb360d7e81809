/*
 * Zero-argument callback cancelling the co-reading countdown through the activity's call view
 * model.
 */
package com.pelvania.mobile

internal class CoReadingCountdownCancelAction(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        activity.nativeCallViewModel.cancelCoReadingCountdown()
    }
}
