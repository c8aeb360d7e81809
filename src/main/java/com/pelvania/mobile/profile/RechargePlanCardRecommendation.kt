/*
 * Shows a plan card's recommendation text as a small bold label, padded by the recharge spacing
 * grid horizontally and by 4 dp vertically.
 */
package com.pelvania.mobile.profile

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class RechargePlanCardRecommendation(private val recommendationLabel: String) {
    @Composable
    operator fun invoke() {
        // maxLines = 1 keeps a long recommendation from making the badge taller; any text past the
        // first line is clipped.
        Text(
            text = recommendationLabel,
            maxLines = 1,
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(
                horizontal = RechargeSpacing.grid,
                vertical = 4.dp,
            ),
        )
    }
}
