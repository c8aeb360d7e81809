package com.pelvania.mobile.avatar

private data class AvatarRemoteRef(
    val url: String,
    val hostHeader: String? = null
)
