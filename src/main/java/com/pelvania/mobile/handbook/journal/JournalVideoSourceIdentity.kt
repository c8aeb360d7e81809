/*
 * Pairs a video URI with its request headers, which identifies a video source.
 */
package com.pelvania.mobile.handbook.journal

internal data class JournalVideoSourceIdentity(
    val uri: String,
    val headers: Map<String, String>,
)
