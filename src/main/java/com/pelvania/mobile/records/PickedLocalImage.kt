package com.pelvania.mobile.records

/**
 * Only the local path is required; MIME type and name may be null.
 */
private data class PickedLocalImage(
    val localFilePath: String,
    val mimeType: String?,
    val fileName: String?,
)
