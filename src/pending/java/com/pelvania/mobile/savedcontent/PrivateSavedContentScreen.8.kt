package com.pelvania.mobile.savedcontent

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import com.pelvania.mobile.app.ListenBondColors
import com.pelvania.mobile.app.ListenBondSizing
import com.pelvania.mobile.app.ListenBondSpacing

// One message row in the detail view: collection time on the first row, optional date label,
// avatar (or a placeholder), sender name with clock time, the message body and a divider.
@Composable
private fun PrivateSavedContentDetailMessage(
    item: PrivateSavedContentItem,
    message: PrivateSavedContentMessage,
    index: Int,
    currentDisplayName: String,
    currentAvatarUrl: String,
    counterpartyDisplayName: String,
    counterpartyAvatarUrl: String,
    colors: ListenBondColors,
) {
    val hasDateLabel = privateSavedContentMessageDateLabel(item.messages, index) != null
    val showAvatar = privateSavedContentMessageAvatarVisible(item.messages, index)
    val senderName = privateSavedContentMessageSenderName(
        message = message,
        item = item,
        currentDisplayName = currentDisplayName,
        counterpartyDisplayName = counterpartyDisplayName,
    )
    val avatarUrl = privateSavedContentMessageAvatarUrl(
        message = message,
        item = item,
        currentAvatarUrl = currentAvatarUrl,
        counterpartyAvatarUrl = counterpartyAvatarUrl,
    )
    Column(modifier = Modifier.fillMaxWidth()) {
        // Only the first row carries the collection time, right-aligned. NOTES items use a
        // different prefix from other kinds.
        if (index == 0) {
            val prefix = if (item.kind == PrivateSavedContentKind.NOTES) "整理时间：" else "收藏时间："
            Text(
                "$prefix${privateSavedContentCollectionTimeText(item.savedAt)}",
                modifier = Modifier.fillMaxWidth().padding(bottom = ListenBondSpacing.xs),
                color = colors.textTertiary,
                style = MaterialTheme.typography.labelSmall,
                textAlign = TextAlign.End,
            )
        }
        if (hasDateLabel) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // Width matches the avatar slot plus its gap, so the date label lines up with the
                // sender name and body column.
                Spacer(modifier = Modifier.width(ListenBondSizing.actionMedium + ListenBondSpacing.xl))
                // The label is fetched again here. orEmpty only satisfies the nullable type, since
                // hasDateLabel already found it non-null for the same list and index.
                Text(
                    text = privateSavedContentMessageDateLabel(item.messages, index).orEmpty(),
                    modifier = Modifier.padding(bottom = ListenBondSpacing.xs),
                    color = colors.textTertiary,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Start,
            modifier = Modifier.padding(vertical = ListenBondSpacing.xl2),
        ) {
            if (showAvatar) {
                PrivateSavedContentAvatar(senderName, avatarUrl)
            } else {
                // A placeholder of the avatar's size keeps the text column at the same indent when
                // no avatar is drawn.
                Spacer(modifier = Modifier.size(ListenBondSizing.actionMedium))
            }
            Spacer(modifier = Modifier.width(ListenBondSpacing.xl))
            // Weight lets the text column fill whatever width the fixed avatar slot leaves.
            Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // The weighted name takes the leftover width and ellipsizes on one line, so
                    // the clock time keeps its full width.
                    Text(
                        text = senderName,
                        modifier = Modifier.weight(1f),
                        color = colors.textSecondary,
                        style = MaterialTheme.typography.bodyMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        privateSavedContentMessageClockText(message.sentAt),
                        modifier = Modifier.padding(start = ListenBondSpacing.lg),
                        color = colors.textTertiary,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
                Spacer(modifier = Modifier.height(ListenBondSpacing.xs))
                PrivateSavedContentMessageBody(message, colors)
            }
        }
        // No divider after the last message. With an empty list lastIndex is -1, so none is drawn.
        if (index < item.messages.lastIndex) {
            // Start padding equals the avatar slot plus its gap, so the divider begins under the
            // text column, not under the avatar.
            HorizontalDivider(
                modifier = Modifier.padding(start = ListenBondSizing.actionMedium + ListenBondSpacing.xl),
                color = colors.lineSoft.copy(alpha = 0.72f),
            )
        }
    }
}
