/*
 * Shows the voucher history as a Compose dialog. A glass card holds a handle bar, a title row with
 * a close action, a subtitle, and then either an empty-state card or a height-capped lazy list of
 * entries. The public dialog resolves theme colors once and passes them, with the history and both
 * parties' ids, names and avatars, to the private content function. Names become empty strings
 * before the content function; ids and avatars become empty strings before the list builder.
 */
package com.pelvania.mobile.coupon

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

import com.pelvania.mobile.app.ListenBondColors
import com.pelvania.mobile.app.ListenBondElevation
import com.pelvania.mobile.app.ListenBondGlassSurface
import com.pelvania.mobile.app.ListenBondShapes
import com.pelvania.mobile.app.ListenBondSpacing
import com.pelvania.mobile.app.ListenBondTextAction
import com.pelvania.mobile.app.rememberListenBondColors

/** The history panel over the voucher screen until dismissed. */
@Composable
internal fun ComfortVoucherHistoryDialog(
    history: List<ComfortVoucherHistoryEntry>,
    currentAccountId: String?,
    currentDisplayName: String?,
    currentAvatarUrl: String?,
    counterpartyAccountId: String?,
    counterpartyDisplayName: String?,
    counterpartyAvatarUrl: String?,
    onDismiss: () -> Unit,
) {
    // Resolved once here and passed down explicitly, so the child functions never look up the
    // colors themselves.
    val colors = rememberListenBondColors()
    // The back press and outside-tap dismissals of Dialog go to the same onDismiss as the close
    // action, so every way out behaves alike.
    Dialog(onDismissRequest = onDismiss) {
        ListenBondGlassSurface(shape = ListenBondShapes.corner28) {
            // The arguments are positional and mostly plain strings, in a different order from
            // this dialog's own parameters (both avatars come last). Reordering parameters could
            // swap values without a compile error.
            ComfortVoucherHistoryContent(
                colors, history, onDismiss, currentAccountId, currentDisplayName.orEmpty(), counterpartyAccountId,
                counterpartyDisplayName.orEmpty(), currentAvatarUrl, counterpartyAvatarUrl,
            )
        }
    }
}

@Composable
private fun ComfortVoucherHistoryContent(
    colors: ListenBondColors,
    history: List<ComfortVoucherHistoryEntry>,
    onDismiss: () -> Unit,
    currentAccountId: String?,
    currentDisplayName: String,
    counterpartyAccountId: String?,
    counterpartyDisplayName: String,
    currentAvatarUrl: String?,
    counterpartyAvatarUrl: String?,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = ListenBondSpacing.xl3, vertical = ListenBondSpacing.xl3),
        verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.xl2),
    ) {
        // A decorative 42×4 dp pill in the border color at 88% alpha. It has no drag or click
        // handling.
        Box(
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .width(42.dp)
                .height(4.dp)
                .clip(CircleShape)
                .background(colors.glassBorder.copy(alpha = 0.88f)),
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "记录",
                color = colors.textPrimary,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold,
            )
            // Calls the same onDismiss as the dialog's dismiss request. The dialog disappears only
            // when the caller stops composing it.
            ListenBondTextAction(onClick = onDismiss) {
                Text(text = "关闭")
            }
        }
        Text(
            text = "新到旧",
            color = colors.textSecondary,
            style = MaterialTheme.typography.bodyMedium,
        )
        // An empty history shows a placeholder card instead of an empty, zero-height list.
        if (history.isEmpty()) {
            ListenBondGlassSurface(
                modifier = Modifier.fillMaxWidth(),
                shape = ListenBondShapes.corner22,
                backgroundColor = colors.glassBackground.copy(alpha = if (colors.isDark) 0.82f else 0.94f),
                borderColor = colors.glassBorder.copy(alpha = 0.6f),
                shadowElevation = ListenBondElevation.none,
            ) {
                ComfortVoucherHistoryEmptyContent(colors)
            }
        } else {
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 460.dp),
                verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.none),
                content = ComfortVoucherHistoryListContent(
                    history, currentAccountId.orEmpty(), currentDisplayName, counterpartyAccountId.orEmpty(),
                    counterpartyDisplayName, currentAvatarUrl.orEmpty(), counterpartyAvatarUrl.orEmpty(), colors,
                ),
            )
        }
    }
}

/**
 * Two lines of placeholder text: a bold primary-colored heading and an accent-colored line beneath
 * it, padded 26 dp sideways and 36 dp vertically.
 */
@Composable
private fun ComfortVoucherHistoryEmptyContent(
    colors: ListenBondColors,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 26.dp, vertical = 36.dp),
        verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.sm),
    ) {
        Text(
            text = "先去看一件",
            color = colors.textPrimary,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
        )
        Text(
            text = "藏着谁的故事",
            color = colors.accent,
            style = MaterialTheme.typography.titleMedium,
        )
    }
}
