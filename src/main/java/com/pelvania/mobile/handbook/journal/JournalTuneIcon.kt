/*
 * Draws the rounded tune glyph decoratively, tinted by whatever content color its caller provides.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun JournalTuneIcon() {
    Icon(Icons.Rounded.Tune, contentDescription = null)
}
