package com.pelvania.mobile.handbook.journal

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Image
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
@Suppress("FunctionName")
internal fun SyncPageFile1Compose72_offset_443() {
    // Image icon has no description, so accessibility services treat it as decoration.
    Icon(Icons.Rounded.Image, null)
}
