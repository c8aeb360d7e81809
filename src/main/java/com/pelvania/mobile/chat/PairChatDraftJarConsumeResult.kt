/*
 * Pairs a nullable draft jar entry with a list of entries, returned together.
 */
package com.pelvania.mobile.chat

data class PairChatDraftJarConsumeResult(
    val entry: PairChatDraftJarEntry?,
    val entries: List<PairChatDraftJarEntry>
)
