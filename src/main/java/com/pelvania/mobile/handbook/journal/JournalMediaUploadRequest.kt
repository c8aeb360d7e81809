/*
 * Describes a media file to upload: purpose, type, name, size and optional space.
 */
package com.pelvania.mobile.handbook.journal

data class JournalMediaUploadRequest(
    val purpose: String,
    val mimeType: String,
    val fileName: String,
    val sizeBytes: Long,
    val spaceId: String?,
)
