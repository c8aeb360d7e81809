/*
 * Shows the question "delete this post?" as text in the palette's main ink color.
 */
package com.pelvania.mobile.records

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val worldFeedScreenLambda13: @Composable () -> Unit = {
    Text(
        text = "删除这条动态？",
        color = PairWorldPalette.ink,
    )
}
