/*
 * Shows muted body text saying that exiting now won't discard the content, which can be kept and
 * finished later.
 */
package com.pelvania.mobile.records

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val worldFeedScreenLambda10: @Composable () -> Unit = {
    Text(
        text = "现在退出不会直接丢掉内容。你可以先保留，晚点回来继续发。",
        color = PairWorldPalette.inkMuted,
    )
}
