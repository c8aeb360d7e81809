/*
 * Draws the Material rounded brush icon without a content description, so accessibility services
 * treat it as decorative.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Brush
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
@Suppress("FunctionName")
internal fun JournalBrushIcon() {
    Icon(Icons.Rounded.Brush, null)
}
