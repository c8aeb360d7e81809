/*
 * Carries the changed take along with its session; both are required.
 */
package com.pelvania.mobile.auth

data class NativeCoReadingCanonicalTakeMutationResponse(
    val take: NativeCoReadingCanonicalTake,
    val session: NativeCoReadingCanonicalSession,
)
