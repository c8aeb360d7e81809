/*
 * Draws a single bold text label. It is padded with the shared sm and xs spacing and tinted with
 * the accent highlight colour from the supplied palette.
 */
package com.pelvania.mobile.profile

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.pelvania.mobile.app.ListenBondColors
import com.pelvania.mobile.app.ListenBondSpacing

private class AccountProfileCardLabel(
    private val colors: ListenBondColors,
    private val label: String
) {
    @Composable
    operator fun invoke() {
        // Horizontal padding is sm and vertical padding is xs. The explicit bold weight overrides
        // the labelMedium weight while keeping its size.
        Text(
            label,
            modifier = Modifier.padding(horizontal = ListenBondSpacing.sm, vertical = ListenBondSpacing.xs),
            color = colors.accentHighlight,
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.Bold
        )
    }
}
