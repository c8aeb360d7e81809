/*
 * Composable row content that draws the "移除照片" (remove photo) label in the theme's danger color,
 * held to one line without wrapping.
 */
package com.pelvania.mobile.records

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.pelvania.mobile.app.ListenBondColors

private class LifeScreenRemovePhotoLabel(
    private val colors: ListenBondColors,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        with(rowScope) {
            Text("移除照片", color = colors.danger, softWrap = false, maxLines = 1)
        }
    }
}
