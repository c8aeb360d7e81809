/*
 * Draws the Material rounded image icon without a content description, so accessibility services
 * treat it as decorative.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Image
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
@Suppress("FunctionName")
internal fun JournalImageIcon() {
    Icon(Icons.Rounded.Image, null)
}
