/*
 * Result of a save, with optional content and operation ids plus the replayed and duplicate flags.
 */
package com.pelvania.mobile.chat

data class PrivateSavedContentSaveReceipt(
    val contentId: String? = null,
    val operationId: String? = null,
    val replayed: Boolean,
    val duplicate: Boolean,
)
