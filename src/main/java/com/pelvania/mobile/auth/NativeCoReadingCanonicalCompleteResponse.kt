/*
 * Pairs a required session with an optional card and work reference, both null unless given.
 */
package com.pelvania.mobile.auth

data class NativeCoReadingCanonicalCompleteResponse(
    val session: NativeCoReadingCanonicalSession,
    val card: NativeCoReadingCanonicalCard? = null,
    val work: NativeCoReadingWorkReference? = null,
)
