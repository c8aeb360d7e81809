/*
 * Writes the camera target rotation for the PreviewView's display rotation into a Compose state;
 * the rotation passed is null when there is no display.
 */
package com.pelvania.mobile.lifecapsule

import androidx.camera.view.PreviewView
import androidx.compose.runtime.MutableState

internal class DisplayRotationUpdater(
    private val previewView: PreviewView,
    private val displayRotation: MutableState<Int?>,
) : () -> Unit {
    override fun invoke() {
        displayRotation.value = lifeCapsuleCameraTargetRotation(previewView.display?.rotation)
    }
}
