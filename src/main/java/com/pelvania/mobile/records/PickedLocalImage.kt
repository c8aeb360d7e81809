/*
 * Describes a picked image by its local file path; MIME type and file name may be null.
 */
package com.pelvania.mobile.records

internal data class PickedLocalImage(
    val localFilePath: String,
    val mimeType: String?,
    val fileName: String?,
)
