/*
 * Toggles preview playback and reports the change as either a pause or a play.
 */
package com.pelvania.mobile.call

import com.pelvania.mobile.chat.CoReadingPreviewPlayer

internal class NativePreviewPlayPauseAction(
    private val previewPlayer: CoReadingPreviewPlayer,
    private val onPausePreview: () -> Unit,
    private val onPlayPreview: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Reads playing before toggling, so a playing preview reports pause and a stopped one
        // reports play.
        if (previewPlayer.playing) {
            previewPlayer.togglePlayback()
            onPausePreview()
        } else {
            previewPlayer.togglePlayback()
            onPlayPreview()
        }
    }
}
