/*
 * Draws the rounded Material grid icon with no content description, so accessibility services
 * treat it as decorative.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.GridOn
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
private fun GridOnIcon() {
    Icon(imageVector = Icons.Rounded.GridOn, contentDescription = null)
}
