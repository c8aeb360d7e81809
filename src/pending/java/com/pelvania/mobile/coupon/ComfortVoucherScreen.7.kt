package com.pelvania.mobile.coupon

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow

import com.pelvania.mobile.app.ListenBondSpacing
import com.pelvania.mobile.app.rememberListenBondColors
import com.pelvania.mobile.chat.friendlyTimestamp

// Draws a single voucher history row: avatar, title with action chip,
// timestamp and reason.
@Composable
private fun ComfortVoucherHistoryRow(
    entry: ComfortVoucherHistoryEntry,
    actorLabel: String,
    actorAvatarUrl: String
) {
    val colors = rememberListenBondColors()
    val actionText = comfortVoucherHistoryActionText(entry.direction)

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = ListenBondSpacing.xl),
        horizontalArrangement = Arrangement.spacedBy(ListenBondSpacing.xl),
        verticalAlignment = Alignment.Top
    ) {
        ComfortVoucherAvatar(actorLabel, actorAvatarUrl)

        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.sm)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // Weight lets this column take only the width left after the timestamp, so a long
                // title wraps rather than pushing the timestamp out of the row.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.sm)
                ) {
                    Text(
                        text = entry.title,
                        style = MaterialTheme.typography.bodyLarge,
                        fontWeight = FontWeight.SemiBold,
                        color = colors.textPrimary
                    )
                    ComfortVoucherStateChip(actionText, true)
                }
                // The weighted column leaves SpaceBetween no free space to distribute, so this
                // spacer is what keeps the title and the timestamp apart.
                Spacer(Modifier.width(ListenBondSpacing.xl))
                // A null usedAt shows a fixed label instead of a formatted time, so entries
                // without a use time still fill the timestamp slot.
                Text(
                    text = entry.usedAt?.let(::friendlyTimestamp) ?: "刚刚",
                    style = MaterialTheme.typography.bodySmall,
                    color = colors.textTertiary,
                    textAlign = TextAlign.End
                )
            }
            // Long reasons are cut at four lines so one entry cannot stretch the row without
            // limit.
            Text(
                text = entry.reason,
                style = MaterialTheme.typography.bodyMedium,
                color = colors.textSecondary,
                maxLines = 4,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
