/*
 * Maps a Dp width to a size class, with 600 dp and 840 dp as the lower bounds of medium and
 * expanded.
 */
@file:JvmName("ListenBondWindowSizeClassKt")

package com.pelvania.mobile.app

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

fun resolveListenBondWindowSizeClass(width: Dp): ListenBondWindowSizeClass {
    // A NaN width fails every comparison below and would land in EXPANDED, so NaN and infinite
    // widths return compact here instead.
    if (!width.value.isFinite()) {
        return ListenBondWindowSizeClass.COMPACT
    }

    // For example, 599.9 dp is compact, 600 dp and 839 dp are medium, and 840 dp is expanded.
    return when {
        width < 600.dp -> ListenBondWindowSizeClass.COMPACT
        width < 840.dp -> ListenBondWindowSizeClass.MEDIUM
        else -> ListenBondWindowSizeClass.EXPANDED
    }
}
