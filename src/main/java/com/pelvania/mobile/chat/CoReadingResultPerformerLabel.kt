/*
 * Draws a co-reading result's performer label as small, medium-weight text in the theme's
 * secondary accent, padded md horizontally and xs vertically.
 */
package com.pelvania.mobile.chat

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.pelvania.mobile.app.ListenBondColors
import com.pelvania.mobile.app.ListenBondSpacing

private class CoReadingResultPerformerLabel(
    private val colors: ListenBondColors,
    private val textAlpha: Float,
    private val performerLabel: String
) {
    @Composable
    operator fun invoke() {
        // Color.copy sets the alpha to textAlpha rather than scaling the accent's own alpha, so
        // 0.5f always gives a half-transparent label.
        Text(
            text = performerLabel,
            modifier = Modifier.padding(horizontal = ListenBondSpacing.md, vertical = ListenBondSpacing.xs),
            style = MaterialTheme.typography.labelSmall,
            color = colors.accentSecondary.copy(alpha = textAlpha),
            fontWeight = FontWeight.Medium
        )
    }
}
