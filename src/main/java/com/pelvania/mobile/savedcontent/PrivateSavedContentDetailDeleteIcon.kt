/*
 * Draws the delete control on the detail screen. While a delete is in progress it shows a small
 * spinner, and otherwise a delete icon tinted with the accent color. The icon's accessibility
 * label depends on the item's kind.
 */
package com.pelvania.mobile.savedcontent

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelvania.mobile.app.ListenBondColors
import com.pelvania.mobile.app.ListenBondSizing

internal class PrivateSavedContentDetailDeleteIcon(
    private val isDeleting: Boolean,
    private val item: PrivateSavedContentItem,
    private val colors: ListenBondColors,
) {
    @Composable
    operator fun invoke() {
        // The spinner takes the icon's place while deleting, so the row stays the same size.
        if (isDeleting) {
            CircularProgressIndicator(
                modifier = Modifier.size(ListenBondSizing.iconSmall),
                strokeWidth = 2.dp,
            )
        } else {
            // Items of kind NOTES get one label and every other kind gets the other, so any new
            // kind falls into the second case.
            Icon(
                imageVector = Icons.Rounded.Delete,
                contentDescription = if (item.kind == PrivateSavedContentKind.NOTES) {
                    "删除小记"
                } else {
                    "删除收藏"
                },
                tint = colors.accent,
            )
        }
    }
}
