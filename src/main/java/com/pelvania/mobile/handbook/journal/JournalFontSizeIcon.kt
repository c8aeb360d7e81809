/*
 * Draws the rounded font-size glyph, tinted by the surrounding LocalContentColor, with no
 * description for accessibility services.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.FormatSize
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun JournalFontSizeIcon() {
    Icon(Icons.Rounded.FormatSize, contentDescription = null)
}
