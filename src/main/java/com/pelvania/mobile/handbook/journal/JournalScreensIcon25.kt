/*
 * Draws the rounded save glyph at Material's default icon size, without a screen-reader content
 * description.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Save
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun JournalScreensIcon25() {
    Icon(Icons.Rounded.Save, contentDescription = null)
}
