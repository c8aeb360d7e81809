/*
 * Describes one media item with optional URLs and metadata; the warmup code reads previewSignedUrl
 * before signedUrl.
 */
package com.pelvania.mobile.records

data class WorldMedia(
    val id: String,
    val kind: WorldMediaKind,
    val label: String,
    val tone: WorldMediaTone,
    val mimeType: String? = null,
    val signedUrl: String? = null,
    val previewSignedUrl: String? = null,
    val playbackSignedUrl: String? = null,
    val durationMs: Int? = null,
)
