/*
 * Draws the Material rounded check-mark icon without a content description, so screen readers skip
 * it as decoration.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
@Suppress("FunctionName")
internal fun JournalCheckIcon() {
    Icon(Icons.Rounded.Check, null)
}
