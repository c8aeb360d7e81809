/*
 * Renders a one-line small label for a plan card. It reads 当前套餐 when current is true and 新朋友专享
 * otherwise, with padding taken from the shared spacing tokens.
 */
package com.pelvania.mobile.profile

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.pelvania.mobile.app.ListenBondSpacing

internal class CurrentPlanLabel(
    private val current: Boolean,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            if (current) "当前套餐" else "新朋友专享",
            modifier = Modifier.padding(
                horizontal = ListenBondSpacing.md,
                vertical = ListenBondSpacing.xxs,
            ),
            maxLines = 1,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
