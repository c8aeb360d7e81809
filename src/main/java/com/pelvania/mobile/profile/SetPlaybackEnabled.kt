/*
 * Applies a playback on/off choice in three steps: it saves the choice to the preference store,
 * mirrors it in the Compose state, and stops the playback service when the choice is off.
 */
package com.pelvania.mobile.profile

import android.content.Context
import androidx.compose.runtime.MutableState
import com.pelvania.mobile.coreadingrecords.CoReadingPlaybackPreferenceStore
import com.pelvania.mobile.coreadingrecords.CoReadingPlaybackService

internal class SetPlaybackEnabled(
    private val playbackPreferenceStore: CoReadingPlaybackPreferenceStore,
    private val context: Context,
    private val playbackEnabledState: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(
        enabled: Boolean,
    ) {
        playbackPreferenceStore.setEnabled(enabled)
        playbackEnabledState.value = enabled
        // Only turning playback off touches the service; turning it on does not start the service
        // here.
        if (!enabled) {
            CoReadingPlaybackService.stop(context)
        }
    }
}
