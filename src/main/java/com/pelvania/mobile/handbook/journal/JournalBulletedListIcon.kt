/*
 * Draws the auto-mirrored rounded bulleted-list icon, which flips in right-to-left layouts, with
 * no content description attached.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.FormatListBulleted
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
@Suppress("FunctionName")
internal fun JournalBulletedListIcon() {
    Icon(Icons.AutoMirrored.Rounded.FormatListBulleted, null)
}
