/*
 * Draws the Material rounded delete icon without a content description, so screen readers treat it
 * as decorative.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
@Suppress("FunctionName")
internal fun JournalDeleteIcon() {
    Icon(Icons.Rounded.Delete, null)
}
