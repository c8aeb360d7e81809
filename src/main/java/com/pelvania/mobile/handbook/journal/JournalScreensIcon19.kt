/*
 * Draws the same rounded Delete icon as JournalDeleteIcon, likewise with a null content
 * description and no other styling.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
@Suppress("FunctionName")
internal fun SyncPageFile1Compose71_offset_442() {
    Icon(Icons.Rounded.Delete, null)
}
