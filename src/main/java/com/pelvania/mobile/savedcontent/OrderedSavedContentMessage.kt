/*
 * Pairs a saved-content message with its original index, nullable instant, identity string and
 * side.
 */
package com.pelvania.mobile.savedcontent

import java.time.Instant

internal data class OrderedSavedContentMessage(
    val message: PrivateSavedContentMessage,
    val originalIndex: Int,
    val instant: Instant?,
    val stableIdentity: String,
    val side: PrivateSavedContentMessageSide
)
