/*
 * Lists three scene slots (promoted top, retained root and bottom) that carry no behaviour of
 * their own.
 */
package com.pelvania.mobile.swipeback

internal enum class CompletedSwipeSceneSlot {
    PROMOTED_TOP,
    RETAINED_ROOT,
    BOTTOM,
}
