/*
 * Holds RowScope slot content that shows the Chinese label "cancel" in the palette's muted ink
 * color.
 */
package com.pelvania.mobile.records

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val worldFeedScreenLambda12: @Composable (RowScope.() -> Unit) = {
    Text(
        text = "取消",
        color = PairWorldPalette.inkMuted,
    )
}
