/*
 * Pairs an updated session with an optional card, which defaults to null.
 */
package com.pelvania.mobile.auth

data class NativeCoReadingCanonicalSessionMutationResponse(
    val session: NativeCoReadingCanonicalSession,
    val card: NativeCoReadingCanonicalCard? = null,
)
