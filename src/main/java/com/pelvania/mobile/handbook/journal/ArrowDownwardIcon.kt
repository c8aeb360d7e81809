/*
 * Draws the rounded Material down-arrow icon with no content description, so accessibility
 * services treat it as decorative.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowDownward
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
private fun ArrowDownwardIcon() {
    Icon(imageVector = Icons.Rounded.ArrowDownward, contentDescription = null)
}
