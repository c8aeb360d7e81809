/*
 * Pairs an avatar URL with an optional host header, null by default.
 */
package com.pelvania.mobile.avatar

internal data class AvatarRemoteRef(
    val url: String,
    val hostHeader: String? = null
)
