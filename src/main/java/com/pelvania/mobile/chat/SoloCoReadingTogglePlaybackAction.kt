/*
 * Toggles preview playback, but only if the surface was active when this action was built.
 */
package com.pelvania.mobile.chat

internal class SoloCoReadingTogglePlaybackAction(
    private val isActiveSurface: Boolean,
    private val previewPlayer: CoReadingPreviewPlayer
) : () -> Unit {
    override fun invoke() {
        if (isActiveSurface) {
            previewPlayer.togglePlayback()
        }
    }
}
