/*
 * Builds Compose pieces of the AI chat composer: a rule for whether the mediation entry is
 * offered, a plus button with a dropdown of private-chat actions, a row shown while a public
 * verdict is pending, and a realtime voice status strip. The menu keeps its open flag in local
 * remembered state and also depends on the LocalMobileSurfaceActive composition local. The verdict
 * row reads its colors from the State values in ChatScreenSettings, so it recomposes when they
 * change. The voice strip derives its dot alpha and text from its flags and previews on each
 * composition.
 */
package com.pelvania.mobile.chat

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelvania.mobile.app.LocalMobileSurfaceActive
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import com.pelvania.mobile.app.ListenBondShapes
import com.pelvania.mobile.app.ListenBondSpacing
import com.pelvania.mobile.app.ListenBondStroke
import com.pelvania.mobile.app.listenBondFadeAnimationSpec
import com.pelvania.mobile.app.rememberListenBondColors
import com.pelvania.mobile.app.rememberListenBondMotionProfile

/**
 * Returns false only when the panel is disabled and tracing is on (false, true); the other three
 * combinations return true, e.g. (false, false) gives true.
 */
internal fun shouldShowAiPrivateMediationEntry(
    mediationPanelEnabled: Boolean,
    privateMediationTracing: Boolean,
): Boolean = mediationPanelEnabled || !privateMediationTracing

// Plus button that opens the private-chat function menu; the menu is only shown
// while the mobile surface is active.
@Composable
internal fun AiPrivateFunctionMenu(
    enabled: Boolean,
    showMediationEntry: Boolean,
    onOpenPrivateMediation: () -> Unit,
    onOpenSoloCoReading: () -> Unit,
) {
    // Held by remember so it survives recomposition; only an item click or a dismiss request sets
    // it back to false.
    var expanded by remember { mutableStateOf(false) }
    // When the surface goes inactive the menu is hidden but expanded stays true, so it shows again
    // once the surface is active unless it was dismissed first.
    val surfaceActive = LocalMobileSurfaceActive.current
    Box(contentAlignment = Alignment.TopStart) {
        // The button only opens the menu; closing is left to the dropdown's dismiss handler and
        // the item clicks.
        SceneIconButton(
            glyph = ChatGlyph.PLUS,
            onClick = { expanded = true },
            enabled = enabled,
            size = pairComposerIconButtonSize,
        )
        if (surfaceActive && expanded) {
            // Passed as a constant true because the enclosing if already decides visibility from
            // both flags.
            DropdownMenu(
                expanded = true,
                onDismissRequest = { expanded = false },
            ) {
                if (showMediationEntry) {
                    // Collapses the menu before calling the callback, so the menu is closed
                    // whatever the callback does next.
                    DropdownMenuItem(
                        text = { Text("插入提示") },
                        leadingIcon = { Text("话") },
                        onClick = {
                            expanded = false
                            onOpenPrivateMediation()
                        },
                    )
                }
                DropdownMenuItem(
                    text = { Text("和他多聊两句") },
                    leadingIcon = { Text("聊") },
                    onClick = {
                        expanded = false
                        onOpenSoloCoReading()
                    },
                )
            }
        }
    }
}

@Composable
private fun WaitForPublicVerdictComposer(
    task: AiComposerTaskState,
    settings: ChatScreenSettings,
    onStop: () -> Unit,
    onEnterAuthority: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(settings.panelColor.value)
            .border(BorderStroke(1.dp, settings.lineColor.value))
            .padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text column all width left over, keeping both buttons at their
        // natural size at the row's end.
        Column(modifier = Modifier.weight(1f)) {
            // A blank or whitespace-only label falls back to the fixed heading text.
            Text(
                task.safeLabel.ifBlank { "等待公域判词" },
                style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.SemiBold),
                color = settings.accentColor.value,
            )
            Text(
                "完成前输入区保持禁用；主线判词到达前不可点击继续。",
                style = MaterialTheme.typography.labelSmall,
                color = settings.quietColor.value,
            )
        }
        // Both buttons stay clickable; only the hint text below the label describes the input as
        // disabled.
        TextButton(onClick = onEnterAuthority) {
            Text("看主线")
        }
        TextButton(onClick = onStop) {
            Text("停止")
        }
    }
}

// Realtime voice surface: a pulsing status dot beside a status label
// and the live transcript and assistant preview line.
@Composable
internal fun AiRealtimeVoiceSurface(
    active: Boolean,
    starting: Boolean,
    statusLabel: String,
    transcriptPreview: String,
    assistantPreview: String,
    modifier: Modifier = Modifier
) {
    val colors = rememberListenBondColors()
    val motionProfile = rememberListenBondMotionProfile()
    // starting is checked before active, so with both true the target is 0.52, not 0.9; changes
    // between targets animate with the shared fade spec rather than jumping.
    val pulseAlpha by animateFloatAsState(
        targetValue = when {
            starting -> 0.52f
            active -> 0.9f
            else -> 0.38f
        },
        animationSpec = listenBondFadeAnimationSpec(motionProfile),
        label = "aiOnlyRealtimeVoicePulse"
    )
    // Priority is assistant reply, then user transcript, then placeholder; e.g. a blank reply with
    // transcript "hi" shows "hi".
    val replyText = when {
        assistantPreview.isNotBlank() -> assistantPreview
        transcriptPreview.isNotBlank() -> transcriptPreview
        else -> "你说话时，聆伴会在这里实时显示理解和回复。"
    }
    // Only an assistant reply gets the primary color; a transcript and the placeholder share the
    // secondary color, which tells the two apart.
    val textColor = if (assistantPreview.isNotBlank()) {
        colors.textPrimary
    } else {
        colors.textSecondary
    }
    // clip comes before background and border so the fill is drawn inside the rounded 16 corner
    // shape.
    Row(
        modifier = modifier
            .defaultMinSize(minHeight = 40.dp)
            .clip(ListenBondShapes.corner16)
            .background(colors.backgroundBottom.copy(alpha = 0.88f))
            .border(
                width = ListenBondStroke.hairline,
                color = colors.textPrimary.copy(alpha = 0.08f),
                shape = ListenBondShapes.corner16
            )
            .padding(
                start = ListenBondSpacing.xl2,
                end = ListenBondSpacing.xl2,
                top = ListenBondSpacing.lg,
                bottom = ListenBondSpacing.lg
            ),
        horizontalArrangement = Arrangement.spacedBy(ListenBondSpacing.lg),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A fixed 10dp dot whose accent color takes its alpha from pulseAlpha, so it fades between
        // the three targets.
        Box(
            modifier = Modifier
                .size(10.dp)
                .clip(CircleShape)
                .background(colors.accent.copy(alpha = pulseAlpha))
        )
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.xxs)
        ) {
            // A blank status label falls back to a default label, so the line is never empty.
            Text(
                text = statusLabel.ifBlank { "平台语音播报" },
                color = colors.textPrimary,
                style = MaterialTheme.typography.labelMedium
            )
            // Capped at two lines with an ellipsis so a long reply cannot grow the strip's height.
            Text(
                text = replyText,
                color = textColor,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

/** A running composer task; its label names what the composer waits for. */
internal data class AiComposerTaskState(val safeLabel: String)

/** Colors of the chat screen panel, as observable states. */
internal class ChatScreenSettings(
    val panelColor: State<Color>,
    val lineColor: State<Color>,
    val accentColor: State<Color>,
    val quietColor: State<Color>,
)
