/*
 * Tile click handler that ignores every tile passed to it.
 */
package com.pelvania.mobile.chat

private object PairToolTileGridNoOp : (PairToolTileModel) -> Unit {
    override fun invoke(it: PairToolTileModel) {}
}
