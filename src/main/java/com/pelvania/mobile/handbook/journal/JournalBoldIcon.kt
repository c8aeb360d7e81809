/*
 * Draws the rounded bold glyph with a null content description, so screen readers treat it as
 * decorative.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.FormatBold
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun JournalBoldIcon() {
    Icon(Icons.Rounded.FormatBold, contentDescription = null)
}
