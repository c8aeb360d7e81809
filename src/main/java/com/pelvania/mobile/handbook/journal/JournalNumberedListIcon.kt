/*
 * Draws the Material rounded numbered-list icon with a null content description; unlike the
 * bulleted-list icon, it is not auto-mirrored.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.FormatListNumbered
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
@Suppress("FunctionName")
internal fun JournalNumberedListIcon() {
    Icon(Icons.Rounded.FormatListNumbered, null)
}
