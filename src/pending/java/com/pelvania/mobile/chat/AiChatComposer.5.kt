package com.pelvania.mobile.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import com.pelvania.mobile.app.ListenBondInteractionFeedback
import com.pelvania.mobile.app.ListenBondStroke
import com.pelvania.mobile.app.listenBondPressable
import com.pelvania.mobile.app.rememberListenBondColors

@Composable
private fun AiPlainIconButton(
    icon: ImageVector,
    onClick: () -> Unit,
    size: Dp,
    contentDescription: String,
    modifier: Modifier = Modifier,
) {
    val colors = rememberListenBondColors()
    Box(
        modifier = modifier
            .minimumInteractiveComponentSize()
            .size(size)
            .clip(CircleShape)
            .semantics(mergeDescendants = false) {
                role = Role.Button
                this.contentDescription = contentDescription
            }
            .listenBondPressable(
                feedback = ListenBondInteractionFeedback.Subtle,
                contentDescription = contentDescription,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // No background or border, and always clickable. A 40dp button gives a 20.8dp icon.
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(size * 0.52f),
            tint = colors.textPrimary,
        )
    }
}

@Composable
private fun AiRoundIconButton(
    icon: ImageVector,
    enabled: Boolean,
    prominent: Boolean,
    size: Dp,
    contentDescription: String,
    onClick: () -> Unit,
) {
    val colors = rememberListenBondColors()
    val background = when {
        // A prominent button keeps the danger colour even when disabled, only dimmed from 0.92 to
        // 0.24 alpha.
        prominent -> colors.danger.copy(alpha = if (enabled) 0.92f else 0.24f)
        enabled -> colors.glassBackground.copy(alpha = 0.84f)
        else -> colors.glassBackground.copy(alpha = 0.36f)
    }
    val tint = when {
        // Dark ink is used only on the enabled danger fill; a disabled prominent button falls
        // through to textTertiary.
        prominent && enabled -> colors.authDarkInk
        enabled -> colors.textPrimary
        else -> colors.textTertiary
    }
    Box(
        modifier = Modifier
            .minimumInteractiveComponentSize()
            .size(size)
            .clip(CircleShape)
            .background(background)
            .border(ListenBondStroke.hairline, colors.glassBorder.copy(alpha = 0.42f), CircleShape)
            .semantics(mergeDescendants = false) {
                role = Role.Button
                this.contentDescription = contentDescription
            }
            .then(
                if (enabled) {
                    Modifier.listenBondPressable(
                        feedback = ListenBondInteractionFeedback.Subtle,
                        contentDescription = contentDescription,
                        onClick = onClick,
                    )
                } else {
                    Modifier
                },
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The icon has no description of its own because the Box semantics already carry one, so
        // it is not read twice. A 40dp button gives a 17.6dp icon.
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(size * 0.44f),
            tint = tint,
        )
    }
}

private fun resolveAiOnlyComposerTrailingAction(
    realtimeVoiceMode: Boolean,
    canSend: Boolean,
): AiOnlyComposerTrailingActionModel = when {
    // Voice mode wins over sending: while it is on, the trailing action is always CLOSE_VOICE,
    // even when there is text ready to send.
    realtimeVoiceMode -> AiOnlyComposerTrailingActionModel(AiOnlyComposerTrailingAction.CLOSE_VOICE)
    canSend -> AiOnlyComposerTrailingActionModel(AiOnlyComposerTrailingAction.SEND)
    else -> AiOnlyComposerTrailingActionModel(AiOnlyComposerTrailingAction.NONE)
}
