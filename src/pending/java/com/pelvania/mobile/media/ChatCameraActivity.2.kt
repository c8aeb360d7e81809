package com.pelvania.mobile.media

import androidx.camera.view.PreviewView
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

import com.pelvania.mobile.app.ListenBondColors
import com.pelvania.mobile.app.ListenBondBackButton
import com.pelvania.mobile.app.ListenBondShapes
import com.pelvania.mobile.app.ListenBondSpacing
import com.pelvania.mobile.app.ListenBondStroke
import com.pelvania.mobile.app.holdGestureFilter
import com.pelvania.mobile.app.listenBondMediaScrim
import com.pelvania.mobile.app.listenBondOnMediaControlBorder
import com.pelvania.mobile.app.listenBondOnMediaControlSurface
import com.pelvania.mobile.app.listenBondOnMediaTextColor
import com.pelvania.mobile.app.listenBondTransparentColor
import com.pelvania.mobile.app.rememberListenBondColors

import kotlinx.coroutines.delay

/**
 * The selected chip fill is less opaque in dark theme (0.32) than in light theme (0.46).
 */
private fun chatCameraOverlayPalette(colors: ListenBondColors): ChatCameraOverlayPalette {
    return ChatCameraOverlayPalette(
        surfaceStrong = listenBondOnMediaControlSurface(colors),
        listenBondMediaScrim(colors, true),
        border = listenBondOnMediaControlBorder(colors),
        textPrimary = listenBondOnMediaTextColor(),
        textSecondary = listenBondOnMediaTextColor(0.86f),
        textMuted = listenBondOnMediaTextColor(0.68f),
        selectedFill = colors.accentSoft.copy(alpha = if (colors.isDark) 0.32f else 0.46f)
    )
}

@Composable
internal fun ChatCameraScreen(
    previewView: PreviewView,
    captureMode: ChatCameraLaunchMode,
    busy: Boolean,
    cameraUnavailable: Boolean,
    recording: Boolean,
    holdRecording: Boolean,
    recordingStartedAtEpochMs: Long?,
    notice: String?,
    onBack: () -> Unit,
    onSelectMode: (ChatCameraLaunchMode) -> Unit,
    onToggleLens: () -> Unit,
    onTapShutter: () -> Unit,
    onLongPressStart: () -> Unit,
    onLongPressEnd: (Boolean) -> Unit
) {
    val colors = rememberListenBondColors()
    val overlayPalette = chatCameraOverlayPalette(colors)
    val haptic = LocalHapticFeedback.current
    // Refreshes the elapsed recording time every 200 ms while a recording is running.
    val elapsedSeconds = produceState(initialValue = 0L, recordingStartedAtEpochMs) {
        // A null start time means no recording is running, so the counter resets to 0 for the next
        // one.
        if (recordingStartedAtEpochMs == null) {
            value = 0L
        } else {
            // This loop only ends when the start time changes or the screen leaves composition,
            // because `produceState` cancels and restarts its block on a new key.
            while (true) {
                // Elapsed time comes from the wall clock, not from counting ticks, so a late tick
                // cannot drift the display. For example, a start at 10_000 ms and now at 12_750 ms
                // gives 2750 / 1000 = 2 seconds. A start time ahead of the clock shows 0 instead
                // of a negative value.
                value = ((System.currentTimeMillis() - recordingStartedAtEpochMs) / 1000L).coerceAtLeast(0L)
                delay(200)
            }
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.backgroundBottom)
    ) {
        // The factory returns the `PreviewView` the caller owns, so the same view instance is
        // shown here. Declared first in the `Box`, it is drawn beneath the overlay.
        AndroidView(
            factory = { previewView },
            modifier = Modifier.fillMaxSize()
        )

        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(horizontal = ListenBondSpacing.xl4, vertical = ListenBondSpacing.xl2)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                ChatCameraBackButton(onClick = onBack)
                // This 40 dp spacer balances the back button in the `SpaceBetween` row.
                Spacer(modifier = Modifier.size(40.dp))
            }
            // The weight takes all the free height, which pins the controls to the bottom of the
            // screen.
            Spacer(modifier = Modifier.weight(1f))
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.xl2)
            ) {
                // While recording, the REC timer takes the pill and any notice is hidden until
                // recording stops. A null or blank notice shows no pill at all.
                if (recording) {
                    ChatCameraStatusPill(
                        text = "REC ${formatRecordingDuration(elapsedSeconds.value)}",
                        accent = colors.danger
                    )
                } else if (!notice.isNullOrBlank()) {
                    ChatCameraStatusPill(
                        text = notice,
                        accent = colors.accent
                    )
                }
                Text(
                    text = when {
                        // Order matters here. Unavailable wins over everything. The preparing text
                        // shows only when not recording, because `busy` can be true during a
                        // recording. `holdRecording` is checked before `recording` so a hold shows
                        // its release and slide-up hint instead of the tap-to-stop text.
                        cameraUnavailable -> "相机不可用，请返回重试"
                        busy && !recording -> "正在准备相机"
                        holdRecording -> "松手结束，上滑取消"
                        recording -> "轻点结束录制"
                        captureMode == ChatCameraLaunchMode.VIDEO -> "轻点开始录制短视频"
                        else -> "轻点拍照，长按开始录像"
                    },
                    color = overlayPalette.textPrimary,
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.Medium
                )
                // The mode cannot change mid-recording or when the camera is unavailable.
                ChatCameraModeSegment(
                    mode = captureMode,
                    enabled = !recording && !cameraUnavailable,
                    onSelectMode = onSelectMode
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // This 52 dp spacer matches the 52 dp round action button on the other side,
                    // so the shutter stays centred under `SpaceEvenly`.
                    Spacer(modifier = Modifier.size(52.dp))
                    // Both tap and hold start are blocked while `busy`, and that includes the tap
                    // that would stop a recording.
                    ChatCameraShutterButton(
                        enabled = !busy && !cameraUnavailable,
                        recording = recording,
                        onTap = onTapShutter,
                        onLongPressStart = {
                            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                            onLongPressStart()
                        },
                        onLongPressEnd = onLongPressEnd
                    )
                    // Switching lens is blocked during a recording as well as while busy or
                    // unavailable.
                    ChatCameraRoundActionButton(
                        enabled = !busy && !cameraUnavailable && !recording,
                        label = "切换镜头",
                        onClick = onToggleLens
                    ) {
                        CameraLensSwapGlyph(tint = overlayPalette.textPrimary)
                    }
                }
            }
        }
    }
}

@Composable
private fun ChatCameraBackButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    ListenBondBackButton(
        onClick = onClick,
        modifier = modifier,
        tint = chatCameraOverlayPalette(rememberListenBondColors()).textPrimary.copy(alpha = 0.96f)
    )
}

@Composable
private fun ChatCameraChromeButton(
    enabled: Boolean,
    label: String,
    onClick: () -> Unit,
    icon: @Composable () -> Unit
) {
    val overlayPalette = chatCameraOverlayPalette(rememberListenBondColors())
    Surface(
        modifier = Modifier
            .minimumInteractiveComponentSize()
            .clip(ListenBondShapes.corner18)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick),
        shape = ListenBondShapes.corner18,
        color = overlayPalette.surfaceStrong,
        contentColor = overlayPalette.textPrimary
    ) {
        Row(
            modifier = Modifier
                .border(ListenBondStroke.hairline, overlayPalette.border, ListenBondShapes.corner18)
                .padding(horizontal = ListenBondSpacing.xl, vertical = 9.dp),
            horizontalArrangement = Arrangement.spacedBy(ListenBondSpacing.md),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(modifier = Modifier.size(16.dp), contentAlignment = Alignment.Center) {
                icon()
            }
            Text(
                text = label,
                color = if (enabled) overlayPalette.textPrimary else overlayPalette.textMuted,
                style = MaterialTheme.typography.labelLarge
            )
        }
    }
}

@Composable
private fun ChatCameraRoundActionButton(
    enabled: Boolean,
    label: String,
    onClick: () -> Unit,
    icon: @Composable () -> Unit
) {
    val overlayPalette = chatCameraOverlayPalette(rememberListenBondColors())
    Surface(
        modifier = Modifier
            .size(52.dp)
            .clip(CircleShape)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .semantics {
                // The button shows only an icon, so the label is exposed here as its spoken
                // description.
                role = Role.Button
                contentDescription = label
            },
        shape = CircleShape,
        color = overlayPalette.surfaceStrong,
        contentColor = overlayPalette.textPrimary
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .border(ListenBondStroke.hairline, overlayPalette.border, CircleShape),
            contentAlignment = Alignment.Center
        ) {
            Box(modifier = Modifier.size(20.dp), contentAlignment = Alignment.Center) {
                icon()
            }
        }
    }
}

@Composable
private fun CameraLensSwapGlyph(
    tint: Color,
    modifier: Modifier = Modifier
) {
    Canvas(modifier = modifier.fillMaxSize()) {
        // All points are fractions of the canvas size, so the glyph scales with its 20 dp box. The
        // bottom arc and its arrowhead are the top ones turned 180° about the centre: (x, y)
        // becomes (1 − x, 1 − y).
        val stroke = 1.8.dp.toPx()
        val topArc = Path().apply {
            moveTo(size.width * 0.18f, size.height * 0.42f)
            quadraticTo(size.width * 0.42f, size.height * 0.12f, size.width * 0.74f, size.height * 0.26f)
        }
        drawPath(
            path = topArc,
            color = tint,
            style = Stroke(width = stroke, cap = StrokeCap.Round)
        )
        drawLine(
            color = tint,
            start = Offset(size.width * 0.62f, size.height * 0.18f),
            end = Offset(size.width * 0.74f, size.height * 0.26f),
            strokeWidth = stroke,
            cap = StrokeCap.Round
        )
        drawLine(
            color = tint,
            start = Offset(size.width * 0.74f, size.height * 0.26f),
            end = Offset(size.width * 0.72f, size.height * 0.10f),
            strokeWidth = stroke,
            cap = StrokeCap.Round
        )

        val bottomArc = Path().apply {
            moveTo(size.width * 0.82f, size.height * 0.58f)
            quadraticTo(size.width * 0.58f, size.height * 0.88f, size.width * 0.26f, size.height * 0.74f)
        }
        drawPath(
            path = bottomArc,
            color = tint,
            style = Stroke(width = stroke, cap = StrokeCap.Round)
        )
        drawLine(
            color = tint,
            start = Offset(size.width * 0.38f, size.height * 0.82f),
            end = Offset(size.width * 0.26f, size.height * 0.74f),
            strokeWidth = stroke,
            cap = StrokeCap.Round
        )
        drawLine(
            color = tint,
            start = Offset(size.width * 0.26f, size.height * 0.74f),
            end = Offset(size.width * 0.28f, size.height * 0.90f),
            strokeWidth = stroke,
            cap = StrokeCap.Round
        )
    }
}

@Composable
private fun ChatCameraStatusPill(
    text: String,
    accent: Color
) {
    val overlayPalette = chatCameraOverlayPalette(rememberListenBondColors())
    Surface(
        shape = ListenBondShapes.full,
        color = overlayPalette.surfaceStrong,
        contentColor = overlayPalette.textPrimary
    ) {
        // The accent colour applies only when the text starts with "REC", which matches the timer
        // text built above. Notice pills are drawn in `textPrimary` even though an accent is
        // passed for them.
        Text(
            text = text,
            modifier = Modifier
                .border(ListenBondStroke.hairline, overlayPalette.border, ListenBondShapes.full)
                .padding(horizontal = ListenBondSpacing.xl, vertical = ListenBondSpacing.md),
            color = if (text.startsWith("REC")) accent.copy(alpha = 0.98f) else overlayPalette.textPrimary,
            style = MaterialTheme.typography.labelLarge
        )
    }
}

@Composable
private fun ChatCameraModeSegment(
    mode: ChatCameraLaunchMode,
    enabled: Boolean,
    onSelectMode: (ChatCameraLaunchMode) -> Unit
) {
    val overlayPalette = chatCameraOverlayPalette(rememberListenBondColors())
    Surface(
        shape = ListenBondShapes.full,
        color = overlayPalette.surfaceStrong,
        contentColor = overlayPalette.textPrimary
    ) {
        Row(
            modifier = Modifier
                .border(ListenBondStroke.hairline, overlayPalette.border, ListenBondShapes.full)
                .padding(horizontal = 5.dp, vertical = 5.dp),
            horizontalArrangement = Arrangement.spacedBy(ListenBondSpacing.sm),
            verticalAlignment = Alignment.CenterVertically
        ) {
            CameraModeChip(
                label = "拍照",
                selected = mode == ChatCameraLaunchMode.PHOTO,
                enabled = enabled,
                onClick = { onSelectMode(ChatCameraLaunchMode.PHOTO) }
            )
            CameraModeChip(
                label = "视频",
                selected = mode == ChatCameraLaunchMode.VIDEO,
                enabled = enabled,
                onClick = { onSelectMode(ChatCameraLaunchMode.VIDEO) }
            )
        }
    }
}

@Composable
private fun CameraModeChip(
    label: String,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit
) {
    val overlayPalette = chatCameraOverlayPalette(rememberListenBondColors())
    Surface(
        modifier = Modifier
            .minimumInteractiveComponentSize()
            .clip(ListenBondShapes.full)
            .selectable(
                selected = selected,
                enabled = enabled,
                role = Role.Tab,
                onClick = onClick
            ),
        shape = ListenBondShapes.full,
        color = if (selected) overlayPalette.selectedFill else listenBondTransparentColor(),
        contentColor = overlayPalette.textPrimary
    ) {
        // Unselected chips get a zero-width transparent border, so only the selected chip shows an
        // outline.
        Text(
            text = label,
            modifier = Modifier
                .border(
                    width = if (selected) 1.dp else 0.dp,
                    color = if (selected) {
                        overlayPalette.border.copy(alpha = 0.52f)
                    } else {
                        listenBondTransparentColor()
                    },
                    shape = ListenBondShapes.full
                )
                .padding(horizontal = ListenBondSpacing.xl3, vertical = ListenBondSpacing.lg),
            color = when {
                // A disabled chip is muted even when selected, so the chosen mode stays bold but
                // greyed during recording.
                !enabled -> overlayPalette.textMuted
                selected -> overlayPalette.textPrimary
                else -> overlayPalette.textSecondary
            },
            style = MaterialTheme.typography.labelLarge,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium
        )
    }
}

@Composable
private fun ChatCameraShutterButton(
    enabled: Boolean,
    recording: Boolean,
    onTap: () -> Unit,
    onLongPressStart: () -> Unit,
    onLongPressEnd: (Boolean) -> Unit
) {
    val viewConfiguration = LocalViewConfiguration.current
    // The gesture callbacks read the latest `onTap`, `onLongPressStart` and `onLongPressEnd`
    // through these states, so recomposing with new lambdas never leaves a stale callback in the
    // modifier.
    val currentOnTap by rememberUpdatedState(onTap)
    val currentOnLongPressStart by rememberUpdatedState(onLongPressStart)
    val currentOnLongPressEnd by rememberUpdatedState(onLongPressEnd)
    val colors = rememberListenBondColors()
    val overlayPalette = chatCameraOverlayPalette(colors)
    // Only the outer ring dims when disabled, while the inner disc keeps its colour.
    val outerColor = overlayPalette.textPrimary.copy(alpha = if (enabled) 0.88f else 0.32f)
    val innerColor = if (recording) colors.danger else overlayPalette.textPrimary.copy(alpha = 0.98f)
    // The gesture filter is always enabled, and `enabled` is checked inside each callback instead.
    // `onTap` and `onHoldStart` are dropped while disabled, but `onHoldEnd` is always forwarded.
    // So a hold that started while the button was enabled still reports its end if `busy` turns
    // true mid-hold.
    val modifier = Modifier
        .size(96.dp)
        .semantics {
            role = Role.Button
            contentDescription = if (recording) "停止录制" else "拍照，长按录像"
            stateDescription = if (recording) "正在录制" else "准备就绪"
        }
        .holdGestureFilter(
            enabled = true,
            longPressTimeoutMillis = viewConfiguration.longPressTimeoutMillis,
            onTap = {
                if (enabled) {
                    currentOnTap()
                }
            },
            onHoldStart = {
                if (enabled) {
                    currentOnLongPressStart()
                }
            },
            onHoldEnd = { cancelled ->
                currentOnLongPressEnd(cancelled)
            }
        )
    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center
    ) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            val stroke = Stroke(width = 4.dp.toPx())
            drawCircle(
                color = outerColor,
                radius = size.minDimension * 0.48f,
                style = stroke
            )
            // The inner disc shrinks while recording. At 96 dp it is 30.72 dp idle and 21.12 dp
            // recording.
            drawCircle(
                color = innerColor,
                radius = size.minDimension * if (recording) 0.22f else 0.32f,
                style = Fill
            )
        }
    }
}

/**
 * A value of 125 gives "02:05". Minutes are not wrapped into hours, so 3600 gives "60:00".
 */
private fun formatRecordingDuration(seconds: Long): String {
    val minutes = seconds / 60L
    val remainingSeconds = seconds % 60L
    return "%02d:%02d".format(minutes, remainingSeconds)
}
