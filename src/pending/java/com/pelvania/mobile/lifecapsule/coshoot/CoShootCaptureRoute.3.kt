package com.pelvania.mobile.lifecapsule.coshoot

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelvania.mobile.app.ListenBondSpacing

@Composable
private fun CoShootCaptureControls(
    landscape: Boolean,
    usingFrontCamera: Boolean,
    flashEnabled: Boolean,
    recording: Boolean,
    finalizingRecording: Boolean,
    countdownRemainingSeconds: Int?,
    cameraReady: Boolean,
    countdownModeIndex: Int,
    onFlipCamera: () -> Unit,
    onToggleFlash: () -> Unit,
    onCapture: () -> Unit,
    onToggleTimer: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // No keys are passed, so this layout is built once and kept across recompositions. Both
    // orientations read the same utility lists.
    val layout = remember { coShootCaptureControlLayout() }
    if (landscape) {
        // Landscape: a fixed strip with the shutter centred and the utilities
        // stacked at the top and bottom edges.
        Box(modifier = modifier.size(84.dp, 336.dp)) {
            // Box children overlap rather than stack, so the top and bottom columns take no space
            // from the centred shutter. Their combined height has to fit the 336dp strip around
            // it.
            Column(
                modifier = Modifier.align(Alignment.TopCenter),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.sm),
            ) {
                // These arguments are positional, so they must follow RenderUtility's parameter
                // order. Swapping two adjacent Booleans, such as recording and
                // finalizingRecording, would still compile.
                layout.utilitiesAboveShutter.forEach { utility ->
                    RenderUtility(
                        countdownModeIndex,
                        recording,
                        finalizingRecording,
                        countdownRemainingSeconds,
                        onToggleTimer,
                        usingFrontCamera,
                        onFlipCamera,
                        flashEnabled,
                        onToggleFlash,
                        utility,
                    )
                }
            }
            ShutterButton(
                cameraReady = cameraReady,
                recording = recording,
                finalizingRecording = finalizingRecording,
                countdownRemainingSeconds = countdownRemainingSeconds,
                onCapture = onCapture,
                modifier = Modifier.align(Alignment.Center),
            )
            Column(
                modifier = Modifier.align(Alignment.BottomCenter),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.sm),
            ) {
                layout.utilitiesBelowShutter.forEach { utility ->
                    RenderUtility(
                        countdownModeIndex,
                        recording,
                        finalizingRecording,
                        countdownRemainingSeconds,
                        onToggleTimer,
                        usingFrontCamera,
                        onFlipCamera,
                        flashEnabled,
                        onToggleFlash,
                        utility,
                    )
                }
            }
        }
    } else {
        // The row uses the same lists: utilities "above" the shutter come before it and those
        // "below" come after it. xl3 spacing sits between every child, including the shutter.
        Row(
            modifier = modifier,
            horizontalArrangement = Arrangement.spacedBy(ListenBondSpacing.xl3),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            layout.utilitiesAboveShutter.forEach { utility ->
                RenderUtility(
                    countdownModeIndex,
                    recording,
                    finalizingRecording,
                    countdownRemainingSeconds,
                    onToggleTimer,
                    usingFrontCamera,
                    onFlipCamera,
                    flashEnabled,
                    onToggleFlash,
                    utility,
                )
            }
            // This shutter takes no modifier because the row's CenterVertically alignment already
            // lines it up with the utilities.
            ShutterButton(
                cameraReady = cameraReady,
                recording = recording,
                finalizingRecording = finalizingRecording,
                countdownRemainingSeconds = countdownRemainingSeconds,
                onCapture = onCapture,
            )
            layout.utilitiesBelowShutter.forEach { utility ->
                RenderUtility(
                    countdownModeIndex,
                    recording,
                    finalizingRecording,
                    countdownRemainingSeconds,
                    onToggleTimer,
                    usingFrontCamera,
                    onFlipCamera,
                    flashEnabled,
                    onToggleFlash,
                    utility,
                )
            }
        }
    }
}
