/*
 * Draws the rounded text-fields glyph; passing null for the description marks it decorative to
 * screen readers.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.TextFields
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun JournalTextFieldsIcon() {
    Icon(Icons.Rounded.TextFields, contentDescription = null)
}
