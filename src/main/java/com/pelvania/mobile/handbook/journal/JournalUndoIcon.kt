/*
 * Draws the auto-mirrored rounded undo arrow, which flips in right-to-left layouts, with a fixed
 * Chinese content description for screen readers.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Undo
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
@Suppress("FunctionName")
internal fun JournalUndoIcon() {
    Icon(Icons.AutoMirrored.Rounded.Undo, "撤销")
}
