/*
 * Refreshes the preview rotation when the display showing the PreviewView changes.
 */
package com.pelvania.mobile.lifecapsule

import android.hardware.display.DisplayManager
import androidx.camera.view.PreviewView

internal class DisplayRotationListener(
    private val previewView: PreviewView,
    private val updateDisplayRotation: () -> Unit,
) : DisplayManager.DisplayListener {
    override fun onDisplayAdded(displayId: Int) = Unit

    override fun onDisplayRemoved(displayId: Int) = Unit

    override fun onDisplayChanged(displayId: Int) {
        val currentDisplayId = previewView.display?.displayId
        // With no display attached yet, the view's display cannot be matched, so any display
        // change triggers an update.
        if (currentDisplayId == null || currentDisplayId == displayId) {
            updateDisplayRotation()
        }
    }
}
