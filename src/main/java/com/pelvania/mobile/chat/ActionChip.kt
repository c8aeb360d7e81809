/*
 * Draws a rounded, clickable pill for the pair chat's actions. The primary flag picks the accent
 * fill, the contrasting text colour and a semibold weight. Any other chip sits on the soft surface
 * colour with medium text.
 */
package com.pelvania.mobile.chat

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelvania.mobile.app.rememberListenBondColors

/** A small rounded action of the pair chat's cards and prompts; the primary one is filled. */
@Composable
internal fun ActionChip(
    label: String,
    enabled: Boolean = true,
    primary: Boolean = false,
    onClick: () -> Unit,
) {
    val colors = rememberListenBondColors()
    val container = if (primary) colors.accent else colors.surfaceSoft
    // A disabled chip keeps its colour at 45% alpha rather than switching palette, so primary and
    // plain chips stay distinguishable while disabled; Surface also stops delivering clicks.
    Surface(
        onClick = onClick,
        enabled = enabled,
        shape = RoundedCornerShape(16.dp),
        color = if (enabled) container else container.copy(alpha = 0.45f),
    ) {
        Text(
            text = label,
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 7.dp),
            color = if (primary) colors.primaryButtonText else colors.textPrimary,
            fontWeight = if (primary) FontWeight.SemiBold else FontWeight.Medium,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}
