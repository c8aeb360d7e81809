/*
 * Draws the rounded Material up-arrow icon with no content description, so accessibility services
 * treat it as decorative.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowUpward
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
private fun ArrowUpwardIcon() {
    Icon(imageVector = Icons.Rounded.ArrowUpward, contentDescription = null)
}
