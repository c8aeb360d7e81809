/*
 * Draws the rounded underline glyph, with null as its content description so it stays out of
 * accessibility output.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.FormatUnderlined
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun JournalUnderlineIcon() {
    Icon(Icons.Rounded.FormatUnderlined, contentDescription = null)
}
