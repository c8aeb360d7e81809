/*
 * Groups the home screen colours and a background drawable with its fallback colour.
 */
package com.pelvania.mobile.home

import androidx.compose.ui.graphics.Color

internal data class HomeVisualPalette(
    val backgroundResId: Int,
    val backgroundFallback: Color,
    val backgroundScrimBottom: Color,
    val cardEmphasized: Color,
    val textPrimary: Color,
    val textSecondary: Color,
)
