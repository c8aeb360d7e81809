/*
 * Lists the three glyphs a home module entrance can show.
 */
package com.pelvania.mobile.home

enum class HomeModuleGlyph {
    MEMORY_ALBUM,
    LIFE_CAPSULE,
    PELVANIA_CONTRACT
}
