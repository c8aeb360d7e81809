/*
 * Reads back the bytes of pending chat media stored under a local reference.
 */
package com.pelvania.mobile.chat

internal class PendingMediaReadRef(
    private val store: ChatPendingMediaStore,
) {
    operator fun invoke(localRef: String): ByteArray {
        return store.readBytes(localRef)
    }
}
