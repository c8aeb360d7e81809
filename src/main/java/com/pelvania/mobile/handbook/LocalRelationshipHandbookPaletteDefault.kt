/*
 * Supplies a composition-local palette for the handbook screens, with a default palette whose
 * colours are all unspecified.
 */
package com.pelvania.mobile.handbook

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

internal val LocalRelationshipHandbookPalette = staticCompositionLocalOf {
    // All 17 constructor arguments are Color.Unspecified, so reading this local without a provider
    // above it gives no real colours.
    RelationshipHandbookPalette(
        Color.Unspecified,
        Color.Unspecified,
        Color.Unspecified,
        Color.Unspecified,
        Color.Unspecified,
        Color.Unspecified,
        Color.Unspecified,
        Color.Unspecified,
        Color.Unspecified,
        Color.Unspecified,
        Color.Unspecified,
        Color.Unspecified,
        Color.Unspecified,
        Color.Unspecified,
        Color.Unspecified,
        Color.Unspecified,
        Color.Unspecified,
    )
}
