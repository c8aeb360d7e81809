/*
 * Binds the open callback to one item so it works as a no-argument click handler that passes the
 * item's id.
 */
package com.pelvania.mobile.savedcontent

internal class PrivateSavedContentOpenAction(
    private val openItem: (String) -> Unit,
    private val item: PrivateSavedContentItem,
) : () -> Unit {
    override fun invoke() {
        openItem(item.id)
    }
}
