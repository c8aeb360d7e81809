/*
 * Disposable-effect result that unbinds the playback controller when disposed, but only if it was
 * built for the active surface; otherwise disposal does nothing.
 */
package com.pelvania.mobile.coreadingrecords

import androidx.compose.runtime.DisposableEffectResult

internal class CoReadingRecordsRouteOnDispose(
    private val isActiveSurface: Boolean,
    private val playbackController: CoReadingPlaybackController,
) : DisposableEffectResult {
    override fun dispose() {
        if (isActiveSurface) {
            playbackController.unbind()
        }
    }
}
