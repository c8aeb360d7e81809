/*
 * Binds the delete callback to one item so it works as a no-argument click handler that passes the
 * item's id.
 */
package com.pelvania.mobile.savedcontent

internal class PrivateSavedContentDeleteAction(
    private val onDelete: (String) -> Unit,
    private val item: PrivateSavedContentItem,
) : () -> Unit {
    override fun invoke() {
        onDelete(item.id)
    }
}
