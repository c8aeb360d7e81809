package com.pelvania.mobile.coupon

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pelvania.mobile.app.ListenBondGlassSurface
import com.pelvania.mobile.app.ListenBondShapes
import com.pelvania.mobile.app.ListenBondSpacing
import com.pelvania.mobile.app.rememberListenBondColors

/**
 * Tile showing an icon, a one-line label and a value. The caller's modifier sizes the glass
 * surface; the content column fills that width.
 */
@Composable
private fun ComfortVoucherMetricChip(
    icon: ImageVector,
    label: String,
    value: String,
    modifier: Modifier = Modifier,
) {
    val cs = rememberListenBondColors()
    // The fill is slightly more transparent in dark mode (alpha 0.84) than in light mode (0.92).
    ListenBondGlassSurface(
        modifier = modifier,
        shape = ListenBondShapes.corner18,
        fillColor = cs.glassBackground.copy(alpha = if (cs.isDark) 0.84f else 0.92f),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = ListenBondSpacing.xl, vertical = ListenBondSpacing.xl),
            verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.md),
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(ListenBondSpacing.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // contentDescription is null because the icon only decorates; the label Text
                // beside it already says what the chip shows.
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier.size(15.dp),
                    tint = cs.accent,
                )
                Text(
                    text = label,
                    color = cs.textTertiary,
                    style = MaterialTheme.typography.labelSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The value may wrap to two lines before ellipsizing, while the label above stays on
            // one.
            Text(
                text = value,
                color = cs.textPrimary,
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

@Composable
private fun ComfortVoucherListSectionHeader(
    title: String,
    summary: String,
) {
    val cs = rememberListenBondColors()
    Column(verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.sm)) {
        Text(text = title, color = cs.textPrimary, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        // A blank or whitespace-only summary adds no Text, so the column does not leave an empty
        // line plus an extra spacedBy gap under the title.
        if (summary.isNotBlank()) {
            Text(text = summary, color = cs.textSecondary, style = MaterialTheme.typography.bodySmall)
        }
    }
}
