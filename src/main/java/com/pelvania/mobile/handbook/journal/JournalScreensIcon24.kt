/*
 * Draws the rounded delete glyph decoratively, so any clickable that wraps it must supply its own
 * accessible label.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun JournalScreensIcon24() {
    Icon(Icons.Rounded.Delete, contentDescription = null)
}
