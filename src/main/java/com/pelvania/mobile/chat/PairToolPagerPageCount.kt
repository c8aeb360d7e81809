/*
 * Gives the number of tile pages, and never less than one, even when there are no pages.
 */
package com.pelvania.mobile.chat

internal class PairToolPagerPageCount(
    private val pages: List<List<PairToolTileModel>>
) : () -> Int {
    override fun invoke(): Int = pages.size.coerceAtLeast(1)
}
