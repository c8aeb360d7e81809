/*
 * Holds two rectangles as one immutable value, one for tape and one for text.
 */
package com.pelvania.mobile.records

data class LifeScreenMomentPromptAnchor(
    val tapeRect: LifeScreenMomentRect,
    val textRect: LifeScreenMomentRect
)
