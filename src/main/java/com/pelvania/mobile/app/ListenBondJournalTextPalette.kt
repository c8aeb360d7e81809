/*
 * Six fixed, fully opaque colors for journal text, each given as an ARGB literal.
 */
package com.pelvania.mobile.app

import androidx.compose.ui.graphics.Color

object ListenBondJournalTextPalette {
    val orange = Color(0xFFC66A3D)
    val yellow = Color(0xFFC49D35)
    val green = Color(0xFF628C69)
    val blue = Color(0xFF5C83B0)
    val purple = Color(0xFF8569A6)
    val pink = Color(0xFFC16F8C)
}
