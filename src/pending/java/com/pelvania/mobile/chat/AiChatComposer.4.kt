package com.pelvania.mobile.chat

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.VolumeUp
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.pelvania.mobile.app.ListenBondInteractionFeedback
import com.pelvania.mobile.app.ListenBondSpacing
import com.pelvania.mobile.app.ListenBondStroke
import com.pelvania.mobile.app.listenBondPressable
import com.pelvania.mobile.app.listenBondValueAnimationSpec
import com.pelvania.mobile.app.rememberListenBondColors
import com.pelvania.mobile.app.rememberListenBondMotionProfile

@Suppress("LongParameterList")
@Composable
private fun AiRealtimeVoiceRouteButton(
    speakerphoneOn: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val colors = rememberListenBondColors()
    // The label names the current route, while the content description below names the other
    // route, which is what a tap switches to.
    val label = if (speakerphoneOn) "免提" else "听筒"
    Column(
        verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.md),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        AiRoundIconButton(
            icon = if (speakerphoneOn) Icons.AutoMirrored.Rounded.VolumeUp else Icons.Rounded.Call,
            enabled = enabled,
            accented = false,
            size = 56.dp,
            contentDescription = if (speakerphoneOn) "切换到听筒" else "切换到免提",
            onClick = onClick,
        )
        Text(
            text = label,
            color = if (enabled) colors.textSecondary else colors.textTertiary,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

@Suppress("LongParameterList")
@Composable
private fun AiIconButton(
    icon: ImageVector,
    onClick: () -> Unit,
    enabled: Boolean,
    accented: Boolean = false,
    size: Dp,
    contentDescription: String,
) {
    val colors = rememberListenBondColors()
    val background by animateColorAsState(
        targetValue = when {
            // Disabled is checked before accented, so a disabled accented button shows the dimmed
            // glass background rather than the accent.
            !enabled -> colors.glassBackground.copy(alpha = 0.36f)
            accented -> colors.accent.copy(alpha = 0.92f)
            else -> colors.glassBackground.copy(alpha = 0.74f)
        },
        animationSpec = listenBondValueAnimationSpec(rememberListenBondMotionProfile()),
        label = "aiOnlyIconButtonBackground",
    )
    val tint = when {
        // The same order as the background: a disabled button always gets the tertiary tint, even
        // when accented.
        !enabled -> colors.textTertiary
        accented -> colors.authDarkInk
        else -> colors.textPrimary
    }
    Box(
        contentAlignment = Alignment.Center,
        modifier = Modifier
            .minimumInteractiveComponentSize()
            .size(size)
            .clip(CircleShape)
            .background(background)
            .border(
                ListenBondStroke.hairline,
                colors.glassBorder.copy(alpha = 0.42f),
                CircleShape,
            )
            .semantics {
                role = Role.Button
                this.contentDescription = contentDescription
            }
            .then(
                if (enabled) {
                    // Press handling is attached only while enabled, so a disabled button ignores
                    // taps, though its semantics above still expose the button role and
                    // description.
                    Modifier.listenBondPressable(
                        interactionFeedback = ListenBondInteractionFeedback.Subtle,
                        contentDescriptionText = contentDescription,
                        onClick = onClick,
                    )
                } else {
                    Modifier
                },
            ),
    ) {
        // The description is null here because the Box semantics already carry it for the whole
        // button.
        Icon(
            imageVector = icon,
            contentDescription = null,
            tint = tint,
            modifier = Modifier.size(size * 0.45f),
        )
    }
}
