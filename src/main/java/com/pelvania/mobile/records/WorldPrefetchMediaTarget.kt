/*
 * Gives the media kind and signed URL to prefetch, with an optional host header.
 */
package com.pelvania.mobile.records

data class WorldPrefetchMediaTarget(
    val kind: String,
    val signedUrl: String,
    val remoteHostHeader: String? = null,
)
