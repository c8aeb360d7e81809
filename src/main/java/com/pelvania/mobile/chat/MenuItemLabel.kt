/*
 * Renders the text of one long-press menu entry, with wording from messageLongPressMenuLabel and a
 * color chosen by action.
 */
package com.pelvania.mobile.chat

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.pelvania.mobile.app.ListenBondColors

@Composable
internal fun MenuItemLabel(overflowAction: MessageMenuActionKey, colors: ListenBondColors) {
    // DELETE uses the theme's danger color; every other action uses the primary text color at 94%
    // opacity.
    Text(
        text = messageLongPressMenuLabel(overflowAction),
        color = if (overflowAction == MessageMenuActionKey.DELETE) colors.danger else colors.textPrimary.copy(alpha = 0.94f),
        fontWeight = FontWeight.Medium,
        style = MaterialTheme.typography.labelMedium,
    )
}
