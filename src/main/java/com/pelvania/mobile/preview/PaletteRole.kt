/*
 * Pairs a text label with a container color and a content color.
 */
package com.pelvania.mobile.preview

import androidx.compose.ui.graphics.Color

internal data class PaletteRole(val label: String, val container: Color, val content: Color)
