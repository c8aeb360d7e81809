package com.pelvania.mobile.auth

/** The call session a co-reading session is linked to. */
data class NativeCoReadingCallLink(
    val id: String,
)
