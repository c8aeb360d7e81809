/*
 * Callback forwarding a position unchanged to the call view model to rewind co-reading.
 */
package com.pelvania.mobile

internal class CoReadingRewindAction(
    private val activity: MainActivity,
) : (Int) -> Unit {
    override fun invoke(position: Int) {
        activity.nativeCallViewModel.rewindCoReadingTo(position)
    }
}
