/*
 * Draws the rounded italic glyph as a decorative icon; its null description keeps it out of
 * accessibility output.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.FormatItalic
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun JournalItalicIcon() {
    Icon(Icons.Rounded.FormatItalic, contentDescription = null)
}
