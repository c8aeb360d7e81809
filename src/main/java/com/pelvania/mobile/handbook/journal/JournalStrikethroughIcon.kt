/*
 * Draws the rounded strikethrough glyph with a null content description, so accessibility services
 * skip it as decorative.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.FormatStrikethrough
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun JournalStrikethroughIcon() {
    Icon(Icons.Rounded.FormatStrikethrough, contentDescription = null)
}
