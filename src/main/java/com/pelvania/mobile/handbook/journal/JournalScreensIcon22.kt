/*
 * Draws the rounded downward arrow with no content description, leaving any spoken label to the
 * enclosing control.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowDownward
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun JournalScreensIcon22() {
    Icon(Icons.Rounded.ArrowDownward, contentDescription = null)
}
