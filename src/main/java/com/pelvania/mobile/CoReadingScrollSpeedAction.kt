/*
 * Callback passing a scroll speed unchanged to the call view model for co-reading.
 */
package com.pelvania.mobile

internal class CoReadingScrollSpeedAction(
    private val activity: MainActivity,
) : (Float) -> Unit {
    override fun invoke(speed: Float) {
        activity.nativeCallViewModel.setCoReadingScrollSpeed(speed)
    }
}
