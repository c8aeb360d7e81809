/*
 * Holds two fixed, fully opaque Compose colors shared by every caller.
 */
package com.pelvania.mobile.app

import androidx.compose.ui.graphics.Color

internal object ListenBondRelationshipRingPalette {
    val ink = Color(0xFF5A321C)
    val woodHighlight = Color(0xFFD39A63)
}
