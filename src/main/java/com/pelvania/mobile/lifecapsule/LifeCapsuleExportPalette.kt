/*
 * Holds the Int colors for drawing an export: background, placeholder fill and stroke, two text
 * levels, and a scrim over media.
 */
package com.pelvania.mobile.lifecapsule

internal data class LifeCapsuleExportPalette(
    val background: Int,
    val placeholderFill: Int,
    val placeholderStroke: Int,
    val textPrimary: Int,
    val textSecondary: Int,
    val mediaScrim: Int,
)
