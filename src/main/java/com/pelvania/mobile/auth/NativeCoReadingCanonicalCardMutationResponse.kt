/*
 * Wraps exactly one required card as a mutation result, with no default.
 */
package com.pelvania.mobile.auth

data class NativeCoReadingCanonicalCardMutationResponse(
    val card: NativeCoReadingCanonicalCard,
)
