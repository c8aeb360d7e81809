package com.pelvania.mobile.coupon

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.pelvania.mobile.app.ListenBondElevation
import com.pelvania.mobile.app.ListenBondGlassSurface
import com.pelvania.mobile.app.ListenBondShapes
import com.pelvania.mobile.app.ListenBondSpacing
import com.pelvania.mobile.app.rememberListenBondColors

// Glass-surface label chip, tinted by whether the voucher state is accented.
@Composable
private fun ComfortVoucherStateChip(
    text: String,
    accent: Boolean,
) {
    val colors = rememberListenBondColors()
    ListenBondGlassSurface(
        shape = ListenBondShapes.corner12,
        borderColor = if (accent) colors.accentHighlight.copy(alpha = 0.42f) else colors.glassBorder.copy(alpha = 0.68f),
        backgroundColor = if (accent) {
            // The accented fill follows the theme: 0.36 alpha in dark mode, 0.72 in light, so dark
            // chips get half the light opacity.
            colors.accentSoft.copy(alpha = if (colors.isDark) 0.36f else 0.72f)
        } else {
            // The plain fill keeps 0.84 alpha in both themes; only the accented fill changes with
            // the theme.
            colors.glassBackground.copy(alpha = 0.84f)
        },
        elevation = ListenBondElevation.none,
    ) {
        // Accented chips use the primary text color, others the secondary.
        Text(
            text = text,
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.Medium,
            color = if (accent) colors.textPrimary else colors.textSecondary,
            modifier = Modifier.padding(
                horizontal = ListenBondSpacing.lg,
                vertical = ListenBondSpacing.sm,
            ),
        )
    }
}
