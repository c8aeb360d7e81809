/*
 * Pairs a display title with its tap target and glyph.
 */
package com.pelvania.mobile.home

data class HomeModuleEntrance(
    val title: String,
    val target: HomeTapTarget,
    val glyph: HomeModuleGlyph,
)
