/*
 * Builds, when invoked, a message reporting a prepared preview's URI, the current value of the
 * duration state, and the player's video width and height. All values are read when the message is
 * built, not when the object is constructed.
 */
package com.pelvania.mobile.lifecapsule

import android.media.MediaPlayer
import androidx.compose.runtime.MutableState

internal class LoopingVideoPreviewPrepared(
    private val activePlaybackSource: LifeCapsuleResolvedVideoSource,
    private val mediaPlayer: MediaPlayer,
    private val durationMsState: MutableState<Long>,
) : () -> String {
    override fun invoke(): String {
        return "LoopingVideoPreview prepared uri=${activePlaybackSource.uriString} durationMs=${durationMsState.value} width=${mediaPlayer.videoWidth} height=${mediaPlayer.videoHeight}"
    }
}
