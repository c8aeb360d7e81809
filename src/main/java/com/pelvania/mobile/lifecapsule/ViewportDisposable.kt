/*
 * Undoes viewport setup when its DisposableEffect leaves, removing the layout listener from the
 * PreviewView and unregistering the display rotation listener.
 */
package com.pelvania.mobile.lifecapsule

import android.hardware.display.DisplayManager
import android.view.View
import androidx.camera.view.PreviewView
import androidx.compose.runtime.DisposableEffectResult

internal class ViewportDisposable(
    private val previewView: PreviewView,
    private val layoutListener: View.OnLayoutChangeListener,
    private val displayManager: DisplayManager?,
    private val displayListener: DisplayRotationListener,
) : DisposableEffectResult {
    override fun dispose() {
        previewView.removeOnLayoutChangeListener(layoutListener)
        // With no display manager, there is no display listener to unregister.
        displayManager?.unregisterDisplayListener(displayListener)
    }
}
