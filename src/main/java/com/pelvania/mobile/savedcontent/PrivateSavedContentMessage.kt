/*
 * Holds one saved chat message as plain fields: the sender's label, account id and role, the
 * source kind, the body, the send time as text, and optional media metadata.
 */
package com.pelvania.mobile.savedcontent

data class PrivateSavedContentMessage(
    val senderLabel: String,
    val senderAccountId: String,
    val sourceKind: String,
    val body: String,
    val sentAt: String,
    val senderRole: String = "",
    val mediaUrl: String? = null,
    val snapshotId: String? = null,
    val mediaMimeType: String? = null,
    val mediaWidth: Int? = null,
    val mediaHeight: Int? = null,
    val mediaDurationMs: Long? = null,
    val fileName: String? = null,
)
