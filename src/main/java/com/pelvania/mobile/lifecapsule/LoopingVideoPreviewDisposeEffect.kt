/*
 * Cleans up a video preview when its Compose effect is disposed: it stops playback on any held
 * VideoView, then clears the view and resets the duration to 0.
 */
package com.pelvania.mobile.lifecapsule

import android.widget.VideoView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class LoopingVideoPreviewDisposeEffect(
    private val videoViewState: MutableState<VideoView?>,
    private val durationMsState: MutableState<Long>,
) : DisposableEffectResult {
    override fun dispose() {
        videoViewState.value?.stopPlayback()
        // Clearing only after stopPlayback keeps the reference long enough to halt the player.
        videoViewState.value = null
        durationMsState.value = 0L
    }
}
