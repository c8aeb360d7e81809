/*
 * Renders the one-line status label at the top of the voucher area, picking its wording from
 * availableCount.
 */
package com.pelvania.mobile.coupon

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import com.pelvania.mobile.app.ListenBondColors
import com.pelvania.mobile.app.ListenBondSpacing

@Composable
internal fun BoxScope.ComfortVoucherHeaderContent(
    availableCount: Int,
    colors: ListenBondColors,
) {
    // Any count above zero shows the number, e.g. 3 gives "还有 3 张未使用的哄哄券"; zero or a negative
    // count falls back to the no-pending-vouchers message.
    Text(
        text = if (availableCount > 0) {
            "还有 $availableCount 张未使用的哄哄券"
        } else {
            "当前没有待使用的哄哄券"
        },
        modifier = Modifier.padding(horizontal = ListenBondSpacing.xl, vertical = ListenBondSpacing.md),
        color = colors.textPrimary,
        fontWeight = FontWeight.Medium,
        style = MaterialTheme.typography.labelMedium,
    )
}
