/*
 * Pairs a co-reading session with its full content; neither is nullable.
 */
package com.pelvania.mobile.auth

data class NativeCoReadingCanonicalSessionContentResponse(
    val session: NativeCoReadingCanonicalSession,
    val content: NativeCoReadingCanonicalFullContent
)
