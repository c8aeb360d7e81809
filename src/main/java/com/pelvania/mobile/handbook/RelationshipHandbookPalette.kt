package com.pelvania.mobile.handbook

import androidx.compose.ui.graphics.Color

/** Paper and ink colours for the relationship handbook. */
internal data class RelationshipHandbookPalette(
    val paper: Color,
    val paperHighlight: Color,
    val paperEdge: Color,
    val paperUnderside: Color,
    val paperShadow: Color,
    val spineShade: Color,
    val line: Color,
    val margin: Color,
    val ink: Color,
    val mutedInk: Color,
    val promptInk: Color,
    val accent: Color,
    val accentSoft: Color,
    val dangerSoft: Color,
    val dangerInk: Color,
    val done: Color,
    val wishMuted: Color,
)
