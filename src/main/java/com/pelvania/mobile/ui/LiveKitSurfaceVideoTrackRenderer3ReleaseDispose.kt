/*
 * Frees a LiveKit surface renderer when its Compose effect is disposed.
 */
package com.pelvania.mobile.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import io.livekit.android.renderer.SurfaceViewRenderer

private class LiveKitSurfaceVideoTrackRenderer3ReleaseDispose(
    private val scope: DisposableEffectScope,
    private val renderer: SurfaceViewRenderer,
) : DisposableEffectResult {
    override fun dispose() {
        // Any exception thrown by release is caught and dropped, not rethrown.
        runCatching { renderer.release() }
    }
}
