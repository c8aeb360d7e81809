/*
 * Renders a delete button label inside a RowScope, choosing one text for notes items and another
 * for every other item kind.
 */
package com.pelvania.mobile.savedcontent

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class PrivateSavedContentDeleteLabel(
    private val item: PrivateSavedContentItem,
) {
    @Composable
    fun RowScope.Content() {
        Text(
            if (item.kind == PrivateSavedContentKind.NOTES) {
                "删除小记"
            } else {
                "删除收藏"
            },
        )
    }
}
