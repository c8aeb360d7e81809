/*
 * Function over room summary id, pending id, optional previous media path and bytes; typed
 * Nothing, it never returns normally.
 */
package com.pelvania.mobile.chat

private object PersistPendingMediaBytesUnsupported : (String, String, String?, ByteArray) -> Nothing {
    override fun invoke(
        roomSummaryId: String,
        pendingId: String,
        previousMediaPath: String?,
        bytes: ByteArray,
    ): Nothing = unsupported("persistPendingMediaBytes")
}
