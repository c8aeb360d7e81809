/*
 * Groups three optional signed URLs for one media item, each null by default.
 */
package com.pelvania.mobile.records

internal data class WorldResolvedMediaUrls(
    val signedUrl: String? = null,
    val previewSignedUrl: String? = null,
    val playbackSignedUrl: String? = null,
)
