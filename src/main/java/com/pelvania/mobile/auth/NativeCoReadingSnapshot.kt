/*
 * Pairs a space id with an optional draft card, which defaults to null.
 */
package com.pelvania.mobile.auth

data class NativeCoReadingSnapshot(
    val spaceId: String,
    val draftCard: NativeCoReadingDraftCard? = null
)
