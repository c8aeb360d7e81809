package com.pelvania.mobile.app

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Fixed sizes used by page previews and pattern canvases. */
object ListenBondCanvasSizing {
    val pagePreviewWidth: Dp = 58.dp
    val pagePreviewHeight: Dp = 82.dp
    val patternGridGap: Dp = 32.dp
    val patternLineGap: Dp = 40.dp
    /**
     * This is a radius, so each dot is 2.5 dp across.
     */
    val patternDotRadius: Dp = 1.25.dp
}
