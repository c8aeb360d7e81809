/*
 * Holds a text style whose defaults give 24 sp ON_SURFACE text in the "default" font family.
 */
package com.pelvania.mobile.handbook.journal

data class JournalRecentTextStyle(
    val fontSizeSp: Float = 24f,
    val colorRole: JournalTextColorRole = JournalTextColorRole.ON_SURFACE,
    val fontFamilyName: String = "default",
)
