/*
 * Draws the rounded brush glyph as a decorative icon, inheriting its tint from the surrounding
 * content color.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Brush
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun JournalScreensIcon33() {
    Icon(Icons.Rounded.Brush, contentDescription = null)
}
