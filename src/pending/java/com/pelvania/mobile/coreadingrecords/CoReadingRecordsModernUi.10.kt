package com.pelvania.mobile.coreadingrecords

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import com.pelvania.mobile.app.ListenBondInteractionFeedback
import com.pelvania.mobile.app.ListenBondSpacing
import com.pelvania.mobile.app.listenBondPressable
import com.pelvania.mobile.app.rememberListenBondColors

/**
 * 48dp matches the Material minimum touch target.
 */
private val coReadingModernSkipButtonSize = 48.dp

// Round 15-second skip button with its caption underneath; iconScaleX lets the icon be mirrored.
@Composable
private fun CoReadingModernSkipButton(
    icon: ImageVector,
    iconScaleX: Float = 1f,
    label: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val colors = rememberListenBondColors()
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        // The clip comes before listenBondPressable so any press feedback it draws stays inside
        // the circle.
        Surface(
            color = colors.accentSoft,
            shape = CircleShape,
            modifier = Modifier
                .size(coReadingModernSkipButtonSize)
                .clip(CircleShape)
                .listenBondPressable(
                    enabled = enabled,
                    onClick = onClick,
                    role = Role.Button,
                    feedback = ListenBondInteractionFeedback.Subtle,
                    label = label,
                ),
        ) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                // Keyed on iconScaleX so the layer block is rebuilt only when the scale changes.
                // The scale is applied at draw time, so a mirrored icon keeps its layout size and
                // position.
                val iconLayer: GraphicsLayerScope.() -> Unit = remember(iconScaleX) { { scaleX = iconScaleX } }
                Icon(
                    imageVector = icon,
                    contentDescription = label,
                    tint = colors.accent,
                    modifier = Modifier.graphicsLayer(iconLayer),
                )
            }
        }
        Spacer(modifier = Modifier.height(ListenBondSpacing.xs))
        // The caption is fixed, whatever label is passed. The label is only used for accessibility
        // and press handling.
        Text(
            text = "15秒",
            style = MaterialTheme.typography.labelSmall,
            color = colors.textSecondary,
        )
    }
}

@Composable
private fun CoReadingModernAvailability(availability: CoReadingRecordAvailability) {
    // AVAILABLE emits nothing, so no empty row takes space. Every other value is shown in the
    // error color.
    if (availability == CoReadingRecordAvailability.AVAILABLE) return
    Text(
        text = coReadingModernAvailabilityLabel(availability),
        color = MaterialTheme.colorScheme.error,
        style = MaterialTheme.typography.bodySmall,
    )
}

@Composable
private fun CoReadingModernPlaybackStatus(status: CoReadingRecordPlaybackStatus) {
    // IDLE emits nothing. Every other status gets a tertiary-colored caption.
    if (status == CoReadingRecordPlaybackStatus.IDLE) return
    val colors = rememberListenBondColors()
    Text(
        text = coReadingModernPlaybackStatusLabel(status),
        color = colors.textTertiary,
        style = MaterialTheme.typography.bodySmall,
    )
}
