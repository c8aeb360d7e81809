/*
 * Draws the rounded Add icon tinted with the palette's onMedia color and described to
 * accessibility services as "new post".
 */
package com.pelvania.mobile.records

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

private val worldFeedScreenLambda14: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Rounded.Add,
        contentDescription = "新建动态",
        tint = PairWorldPalette.onMedia,
    )
}
