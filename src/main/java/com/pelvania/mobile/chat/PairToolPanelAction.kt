/*
 * Forwards a tapped tile's key to onAction. While toolBusy is set, only the DECISION_WHEEL tile
 * gets through.
 */
package com.pelvania.mobile.chat

private class PairToolPanelAction(
    private val toolBusy: Boolean,
    private val onAction: (PairToolActionKey) -> Unit
) : (PairToolTileModel) -> Unit {
    override fun invoke(tile: PairToolTileModel) {
        if (!toolBusy || tile.key == PairToolActionKey.DECISION_WHEEL) {
            onAction(tile.key)
        }
    }
}
