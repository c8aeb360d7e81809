/*
 * One preview tile, where the owner, bytes and URL all come from one slot.
 */
package com.pelvania.mobile.records

data class LifeScreenPreviewTile(
    val type: String,
    val shortLabel: String,
    val ownerLabel: String? = null,
    val uploaded: Boolean = false,
    val paired: Boolean = false,
    val localPreviewBytes: ByteArray? = null,
    val signedUrl: String? = null,
)
