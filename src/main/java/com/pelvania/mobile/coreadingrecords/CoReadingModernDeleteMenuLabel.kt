/*
 * Renders the given label in the theme's error color, on a single line with wrapping turned off.
 */
package com.pelvania.mobile.coreadingrecords

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class CoReadingModernDeleteMenuLabel(
 private val label: String,
) {
 @Composable
 operator fun invoke() {
  Text(
   text = label,
   color = MaterialTheme.colorScheme.error,
   softWrap = false,
   maxLines = 1,
  )
 }
}
