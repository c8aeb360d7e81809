/*
 * Draws the auto-mirrored rounded undo arrow, which flips in right-to-left layouts; its null
 * description marks it decorative.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Undo
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun JournalDecorativeUndoIcon() {
    Icon(Icons.AutoMirrored.Rounded.Undo, contentDescription = null)
}
