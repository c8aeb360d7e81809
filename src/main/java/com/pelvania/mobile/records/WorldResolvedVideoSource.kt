/*
 * Pairs an Android Uri for a video with a map of string headers.
 */
package com.pelvania.mobile.records

import android.net.Uri

internal data class WorldResolvedVideoSource(
    val uri: Uri,
    val headers: Map<String, String>,
)
