/*
 * Deletes locally stored pending chat media by its local reference.
 */
package com.pelvania.mobile.chat

internal class PendingMediaDeleteRef(
    private val store: ChatPendingMediaStore,
) {
    operator fun invoke(localRef: String) {
        store.delete(localRef)
    }
}
