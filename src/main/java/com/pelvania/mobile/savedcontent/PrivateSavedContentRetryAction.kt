/*
 * Binds the retry callback to one item so it works as a no-argument click handler that passes the
 * item's id.
 */
package com.pelvania.mobile.savedcontent

internal class PrivateSavedContentRetryAction(
    private val onRetry: (String) -> Unit,
    private val item: PrivateSavedContentItem,
) : () -> Unit {
    override fun invoke() {
        onRetry(item.id)
    }
}
