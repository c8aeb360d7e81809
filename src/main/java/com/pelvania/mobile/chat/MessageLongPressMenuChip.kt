/*
 * Draws one long-press menu action as tappable text in label typography, coloured by its accent.
 */
package com.pelvania.mobile.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.pelvania.mobile.app.ListenBondSpacing
import com.pelvania.mobile.app.rememberListenBondColors

/** One chip of the message long-press menu; the danger accent draws its label in the danger colour. */
@Composable
internal fun MessageLongPressMenuAction(
    label: String,
    contentDescription: String,
    accent: ContextMenuChipAccent,
    onClick: () -> Unit,
) {
    val colors = rememberListenBondColors()
    // Padding comes after clickable, so the padded area is part of the touch target; the semantics
    // contentDescription gives accessibility services their own description beside the visible
    // label, and Role.Button announces it as a button.
    Text(
        text = label,
        color = if (accent == ContextMenuChipAccent.DANGER) colors.danger else colors.textPrimary,
        style = MaterialTheme.typography.labelMedium,
        modifier = Modifier
            .clickable(role = Role.Button, onClick = onClick)
            .semantics { this.contentDescription = contentDescription }
            .padding(horizontal = ListenBondSpacing.md, vertical = ListenBondSpacing.sm),
    )
}
