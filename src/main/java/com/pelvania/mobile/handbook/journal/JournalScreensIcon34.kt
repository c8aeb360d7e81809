/*
 * Renders the rounded download glyph with the same spoken description as JournalExportPageIcon, so
 * both look and read alike.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun JournalScreensIcon34() {
    Icon(Icons.Rounded.Download, contentDescription = "导出当前手记页")
}
