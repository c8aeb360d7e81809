package com.pelvania.mobile.lifecapsule.coshoot

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.FlashOff
import androidx.compose.material.icons.rounded.FlashOn
import androidx.compose.material.icons.rounded.FlipCameraIos
import androidx.compose.material.icons.rounded.Timer
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.pelvania.mobile.app.ListenBondShapes

@Composable
private fun CoShootCaptureProgressRail(
    progress: Float,
    visible: Boolean,
    modifier: Modifier = Modifier,
) {
    // Keeps fillMaxHeight and the semantics range valid, so 1.3 becomes 1.0 and -0.2 becomes 0.
    val clampedProgress = progress.coerceIn(0f, 1f)
    // Hiding sets alpha to 0 instead of removing the rail, so its 4×176 dp slot stays in the
    // layout.
    Box(
        modifier = modifier
            .width(4.dp)
            .height(176.dp)
            .alpha(if (visible) 1f else 0f)
            .clip(ListenBondShapes.full)
            .background(MaterialTheme.colorScheme.inverseOnSurface.copy(alpha = 0.24f))
            .then(
                // Progress semantics are exposed only while the rail is shown.
                if (visible) {
                    Modifier.semantics {
                        contentDescription = "拍摄进度"
                        progressBarRangeInfo = ProgressBarRangeInfo(
                            current = clampedProgress,
                            range = 0f..1f,
                        )
                    }
                } else {
                    Modifier
                },
            ),
    ) {
        // Anchored to the bottom, so the fill grows upward; 0.5 fills 88 dp of the 176 dp track.
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .fillMaxHeight(clampedProgress)
                .background(MaterialTheme.colorScheme.primary),
        )
    }
}

@Composable
private fun CoShootCaptureControlsShutterButton(
    isReady: Boolean,
    isCapturing: Boolean,
    isSaving: Boolean,
    pendingCountdown: Int?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Any non-null pending countdown, including 0, blocks the shutter, so a tap during a countdown
    // cannot start another capture.
    val enabled = isReady && !isCapturing && !isSaving && pendingCountdown == null
    Button(
        onClick = onClick,
        enabled = enabled,
        shape = CircleShape,
        colors = ButtonDefaults.buttonColors(
            containerColor = MaterialTheme.colorScheme.primary,
            contentColor = MaterialTheme.colorScheme.onPrimary,
            disabledContainerColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.24f),
            disabledContentColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f),
        ),
        modifier = modifier
            .size(72.dp)
            .semantics {
                contentDescription = "开始合拍拍摄"
            },
    ) {
        Box(
            modifier = Modifier.size(58.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = "拍",
                style = MaterialTheme.typography.titleMedium,
            )
        }
    }
}

/**
 * Every utility is locked while capturing, saving or a countdown is pending.
 */
@Composable
private fun CoShootCaptureControlsRenderUtility(
    countdownSeconds: Int,
    isCapturing: Boolean,
    isSaving: Boolean,
    pendingCountdown: Int?,
    onTimerClick: () -> Unit,
    isFrontCamera: Boolean,
    onFlipClick: () -> Unit,
    isFlashOn: Boolean,
    onFlashClick: () -> Unit,
    utility: CoShootCaptureUtility,
) {
    // Any other utility renders nothing here.
    when (utility) {
        CoShootCaptureUtility.TIMER -> {
            val selectedCountdownDescription =
                "倒计时${coShootCaptureCountdownLabel(countdownSeconds)}，点击切换"
            val countdownLabel = coShootCaptureCountdownLabel(countdownSeconds)
            // The highlight follows coShootCaptureCountdownSeconds, not the raw countdownSeconds.
            CoShootCaptureControlIcon(
                vector = Icons.Rounded.Timer,
                contentDescription = selectedCountdownDescription,
                label = countdownLabel,
                enabled = !isCapturing && !isSaving && pendingCountdown == null,
                active = coShootCaptureCountdownSeconds(countdownSeconds) > 0,
                onClick = onTimerClick,
            )
        }

        CoShootCaptureUtility.FLIP_CAMERA -> {
            CoShootCaptureControlIcon(
                vector = Icons.Rounded.FlipCameraIos,
                contentDescription = if (isFrontCamera) {
                    "切换后置摄像头"
                } else {
                    "切换前置摄像头"
                },
                enabled = !isCapturing && !isSaving && pendingCountdown == null,
                onClick = onFlipClick,
            )
        }

        // The icon still shows isFlashOn on the front camera, but the control is disabled there.
        CoShootCaptureUtility.FLASH -> {
            CoShootCaptureControlIcon(
                vector = if (isFlashOn) Icons.Rounded.FlashOn else Icons.Rounded.FlashOff,
                contentDescription = when {
                    // The front-camera case is checked first, so its text wins even when isFlashOn
                    // is true.
                    isFrontCamera -> "前置摄像头不支持闪光灯"
                    isFlashOn -> "关闭闪光灯"
                    else -> "打开闪光灯"
                },
                enabled = !isFrontCamera &&
                    !isCapturing &&
                    !isSaving &&
                    pendingCountdown == null,
                active = isFlashOn,
                onClick = onFlashClick,
            )
        }

        else -> Unit
    }
}

fun coShootCaptureShouldRestoreOrientation(
    previousOrientation: Int?,
    currentOrientation: Int,
    lastRouteOrientation: Int?,
): Boolean {
    // True only when an orientation was saved and the screen still has the orientation this route
    // last set. With previous 1, last 0 and current 0 it restores; with current 1 the orientation
    // was changed elsewhere and is left alone. A null previous never restores.
    return previousOrientation != null && lastRouteOrientation == currentOrientation
}
