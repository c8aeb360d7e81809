/*
 * Draws the same rounded upward arrow as JournalArrowUpwardIcon, with a null content description
 * and the Icon's default size and tint.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowUpward
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
@Suppress("FunctionName")
internal fun SyncPageFile1Compose85_offset_479() {
    Icon(Icons.Rounded.ArrowUpward, null)
}
