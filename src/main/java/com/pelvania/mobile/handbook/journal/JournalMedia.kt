/*
 * Raw bytes of one media item, with its MIME type and file name.
 */
package com.pelvania.mobile.handbook.journal

internal data class JournalMedia(
    val bytes: ByteArray,
    val mimeType: String,
    val fileName: String,
)
