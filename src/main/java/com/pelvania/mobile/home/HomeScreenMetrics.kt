/*
 * Bundles the layout flags, column count, spacing, sizes, card shape and title text sizes for one
 * screen layout into a single read-only value.
 */
package com.pelvania.mobile.home

import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit

/**
 * Being a data class, instances compare equal only when every field, the Shape included, matches.
 */
internal data class HomeScreenMetrics(
    val compactLayout: Boolean,
    val wideLayout: Boolean,
    val moduleColumns: Int,
    val singleModuleCardWidthFraction: Float,
    val contentTopPadding: Dp,
    val contentBottomPadding: Dp,
    val sectionSpacing: Dp,
    val heroMinHeight: Dp,
    val heroPetSize: Dp,
    val heroPetOffsetY: Dp,
    val moduleRowSpacing: Dp,
    val moduleCardHeight: Dp,
    val moduleCardShape: Shape,
    val moduleCardPaddingHorizontal: Dp,
    val moduleCardPaddingVertical: Dp,
    val moduleIconSlotWidth: Dp,
    val moduleIconSize: Dp,
    val moduleTitleSize: TextUnit,
    val moduleTitleLineHeight: TextUnit,
)
