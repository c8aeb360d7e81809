/*
 * Composes the given action label as plain Text inside a RowScope content slot.
 */
package com.pelvania.mobile.coreadingrecords

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class CoReadingModernEmptyStateAction(
 private val actionLabel: String,
) {
 @Composable
 operator fun invoke(
  rowScope: RowScope,
 ) {
  Text(text = actionLabel)
 }
}
