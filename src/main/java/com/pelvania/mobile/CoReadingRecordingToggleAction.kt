/*
 * Zero-argument callback toggling co-reading recording through the activity's call view model.
 */
package com.pelvania.mobile

internal class CoReadingRecordingToggleAction(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        activity.nativeCallViewModel.toggleCoReadingRecording()
    }
}
