/*
 * Frees a LiveKit texture renderer when its Compose effect is disposed.
 */
package com.pelvania.mobile.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import io.livekit.android.renderer.TextureViewRenderer

private class LiveKitTextureVideoTrackRenderer3ReleaseDispose(
    private val scope: DisposableEffectScope,
    private val renderer: TextureViewRenderer,
) : DisposableEffectResult {
    override fun dispose() {
        // Any exception thrown by release is caught and dropped, not rethrown.
        runCatching { renderer.release() }
    }
}
