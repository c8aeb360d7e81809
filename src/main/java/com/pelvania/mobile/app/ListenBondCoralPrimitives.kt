/*
 * Holds fixed coral-theme colors as Compose Color values built from ARGB literals. Most of them
 * are also gathered into one set for iteration or membership checks.
 */
package com.pelvania.mobile.app

import androidx.compose.ui.graphics.Color

/** Primitive coral and pink colors. */
object ListenBondCoralPrimitives {
    val themeCoral = Color(0xFFEC747B)
    val themeDeep = Color(0xFFEA696F)
    val accessibleSelectionCoral = Color(0xFFB23A4A)
    val softPink = Color(0xFFEF9AA0)
    val lightPink = Color(0xFFF1BCBA)
    val bubblePink = Color(0xFFFBEDEC)
    val veryLightPink = Color(0xFFFFF5F5)
    val pageBackground = Color(0xFFFEFEFE)
    val cardBackground = Color(0xFFFFFFFF)
    val sectionBackground = Color(0xFFF8F8F8)
    val border = Color(0xFFE8E8EA)
    val titleText = Color(0xFF121920)
    val bodyText = Color(0xFF2B2B2D)
    val secondaryText = Color(0xFF69696A)
    val weakText = Color(0xFFA8A8A9)
    val calendarEmptyDate = Color(0xFF000000)

    /**
     * Holds 15 of the 16 colors declared above; calendarEmptyDate is left out, so a membership
     * check on it returns false. A color equal to one already present would not grow the set.
     */
    val all = setOf(
        themeCoral,
        themeDeep,
        accessibleSelectionCoral,
        softPink,
        lightPink,
        bubblePink,
        veryLightPink,
        pageBackground,
        cardBackground,
        sectionBackground,
        border,
        titleText,
        bodyText,
        secondaryText,
        weakText,
    )
}
