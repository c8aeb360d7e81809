/*
 * Pairs a published co-reading card's id with its publication token.
 */
package com.pelvania.mobile.chat

data class CoReadingPublishedResultCard(
    val cardId: String,
    val publicationToken: Long,
)
