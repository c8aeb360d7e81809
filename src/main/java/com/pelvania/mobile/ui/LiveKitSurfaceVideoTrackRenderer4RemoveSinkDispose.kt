/*
 * Detaches a surface renderer from its LiveKit video track when the Compose effect is disposed.
 */
package com.pelvania.mobile.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import io.livekit.android.renderer.SurfaceViewRenderer
import io.livekit.android.room.track.VideoTrack

private class LiveKitSurfaceVideoTrackRenderer4RemoveSinkDispose(
    private val scope: DisposableEffectScope,
    private val videoTrack: VideoTrack,
    private val renderer: SurfaceViewRenderer,
) : DisposableEffectResult {
    override fun dispose() {
        // This only unlinks the renderer from the track and does not release it. Any exception is
        // swallowed.
        runCatching { videoTrack.removeRenderer(renderer) }
    }
}
