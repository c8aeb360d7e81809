/*
 * One page from listPages, with content kept as raw JSON plus sort order and version.
 */
package com.pelvania.mobile.handbook.journal

data class JournalRemotePageRecord(
    val id: String,
    val pageKind: String,
    val visibility: String,
    val ownerAccountId: String?,
    val createdByAccountId: String?,
    val contentJson: String,
    val sortOrder: Int,
    val version: Int,
)
