/*
 * Draws the expanded body of a voucher card: a faint divider, the item's reason text, and a row of
 * two equal-width buttons. The secondary button reports a collapse through onToggleExpand, and the
 * primary one reports a use request through onUseRequested. The card holds no state of its own, so
 * the caller decides what each click changes, and a single enabled flag turns both buttons on or
 * off together.
 */
package com.pelvania.mobile.coupon

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.pelvania.mobile.app.ListenBondColors
import com.pelvania.mobile.app.ListenBondSpacing
import com.pelvania.mobile.app.ListenBondPrimaryButton
import com.pelvania.mobile.app.ListenBondSecondaryButton
import com.pelvania.mobile.app.listenBondImeAwareInput

@Composable
private fun AnimatedVisibilityScope.ComfortVoucherCardContent(
    colors: ListenBondColors,
    item: ComfortVoucherItem,
    onToggleExpand: () -> Unit,
    enabled: Boolean,
    onUseRequested: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .listenBondImeAwareInput(),
        verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.xl),
    ) {
        // The border colour is reused at 48% alpha, so the divider draws fainter than a
        // full-strength border would.
        HorizontalDivider(
            color = colors.glassBorder.copy(alpha = 0.48f),
        )
        Text(
            text = item.reason,
            color = colors.textSecondary,
            style = MaterialTheme.typography.bodyMedium,
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(ListenBondSpacing.lg),
            verticalAlignment = Alignment.Top,
        ) {
            // Both buttons take weight 1f, so the width left after the lg gap is split evenly
            // between them.
            ListenBondSecondaryButton(
                onClick = onToggleExpand,
                modifier = Modifier.weight(1f),
                enabled = enabled,
            ) {
                Text("收起")
            }
            ListenBondPrimaryButton(
                onClick = onUseRequested,
                modifier = Modifier.weight(1f),
                enabled = enabled,
            ) {
                Text("去使用")
            }
        }
    }
}
