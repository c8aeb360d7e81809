/*
 * Holds a media item's kind, MIME type and file extension as strings.
 */
package com.pelvania.mobile.media

data class VisualMediaDescriptor(
    val kind: String,
    val mimeType: String,
    val extension: String,
)
