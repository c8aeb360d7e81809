package com.pelvania.mobile.handbook

import androidx.compose.runtime.MutableIntState

/**
 * Example: a count of 0 or -3 stores 1, and 5 stores 5.
 */
internal class BookPageCountUpdater(
    private val handnoteBookPageCount: MutableIntState
) : ((Int) -> Unit) {
    override fun invoke(count: Int) {
        // A book always has at least one page
        handnoteBookPageCount.intValue = count.coerceAtLeast(1)
    }
}
