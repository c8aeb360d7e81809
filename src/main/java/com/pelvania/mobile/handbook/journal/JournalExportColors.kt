/*
 * Holds the colour integers an export draws with, plus a journal palette keyed by text colour role
 * that defaults to empty when none is given.
 */
package com.pelvania.mobile.handbook.journal

import androidx.annotation.ColorInt

data class JournalExportColors(
    @ColorInt val surface: Int,
    @ColorInt val surfaceContainerLowest: Int,
    @ColorInt val surfaceContainerHigh: Int,
    @ColorInt val outlineVariant: Int,
    @ColorInt val onSurface: Int,
    @ColorInt val onSurfaceVariant: Int,
    @ColorInt val primary: Int,
    @ColorInt val secondary: Int,
    @ColorInt val tertiary: Int,
    @ColorInt val error: Int,
    val journalPalette: Map<JournalTextColorRole, Int> = emptyMap(),
)
