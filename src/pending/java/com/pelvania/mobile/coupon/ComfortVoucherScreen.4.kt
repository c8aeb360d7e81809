package com.pelvania.mobile.coupon

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

import com.pelvania.mobile.app.ListenBondGlassSurface
import com.pelvania.mobile.app.ListenBondShapes
import com.pelvania.mobile.app.ListenBondSpacing
import com.pelvania.mobile.app.listenBondPressable
import com.pelvania.mobile.app.listenBondValueAnimationSpec
import com.pelvania.mobile.app.rememberListenBondColors
import com.pelvania.mobile.app.rememberListenBondMotionProfile

@Composable
private fun ComfortVoucherHeaderIconButton(
    icon: ImageVector,
    contentDescription: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val colors = rememberListenBondColors()
    // The same source feeds both the click handling and the pressed-state read below, so the
    // overlay follows real presses on this button.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    val motionProfile = rememberListenBondMotionProfile()
    // The overlay reaches 0.10 alpha only while enabled and pressed, so a disabled button never
    // shows a press, even if a press is reported.
    val pressedLayerAlpha by animateFloatAsState(
        targetValue = if (enabled && pressed) 0.10f else 0f,
        animationSpec = listenBondValueAnimationSpec(motionProfile),
        label = "comfortVoucherHeaderButtonPressedLayer",
    )

    // The clip comes before the pressable modifier, so anything that modifier draws stays inside
    // the 42dp circle.
    ListenBondGlassSurface(
        modifier = Modifier
            .size(42.dp)
            .clip(CircleShape)
            .listenBondPressable(
                enabled = enabled,
                contentDescription = contentDescription,
                interactionSource = interactionSource,
                onClick = onClick,
            ),
        shape = CircleShape,
        glassColor = colors.glassBackground.copy(alpha = if (enabled) 0.88f else if (colors.isDark) 0.58f else 0.72f),
        borderColor = colors.glassBorder.copy(alpha = if (enabled) 0.72f else 0.42f),
    ) {
        // This layer fills the whole circle and stays invisible at alpha 0, so it only tints the
        // button while the press animation runs.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.onSurface.copy(alpha = pressedLayerAlpha), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = icon,
                contentDescription = contentDescription,
                tint = if (enabled) colors.accent else colors.textTertiary,
            )
        }
    }
}

@Composable
fun ComfortVoucherLoadingCard() {
    val colors = rememberListenBondColors()
    ListenBondGlassSurface(
        shape = ListenBondShapes.corner24,
        glassColor = colors.glassBackground.copy(alpha = 0.88f),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = ListenBondSpacing.xl4, vertical = ListenBondSpacing.xl4),
            horizontalArrangement = Arrangement.spacedBy(ListenBondSpacing.xl),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = colors.accentSecondary,
                strokeWidth = 2.dp,
            )
            Text(
                text = "加载中…",
                color = colors.textSecondary,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}
