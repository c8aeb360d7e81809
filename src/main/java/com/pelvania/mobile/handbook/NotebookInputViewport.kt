/*
 * Pairs how many line slots an input shows with whether it scrolls.
 */
package com.pelvania.mobile.handbook

internal data class NotebookInputViewport(
    val visibleLineSlots: Int,
    val isScrollable: Boolean,
)
