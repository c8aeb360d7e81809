/*
 * Draws the rounded download glyph and, unlike the decorative icons here, gives screen readers a
 * spoken description.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun JournalExportPageIcon() {
    Icon(Icons.Rounded.Download, contentDescription = "导出当前手记页")
}
