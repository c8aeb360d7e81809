package com.pelvania.mobile.app

import androidx.compose.ui.graphics.Color

/** Surface colors for the blush background layer. */
data class ListenBondBlushSurfaceColors(
    val background: Color,
)
