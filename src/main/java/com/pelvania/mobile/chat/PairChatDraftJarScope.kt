/*
 * Names the account, optional relationship space and thread a draft jar belongs to, and normalizes
 * those fields before the repository stores anything under them.
 */
package com.pelvania.mobile.chat

data class PairChatDraftJarScope(
    val accountId: String,
    val relationshipSpaceId: String?,
    val threadId: String,
) {
    /**
     * Joined with a NUL separator, so a null and an empty relationship space give the same
     * identity.
     */
    internal val stableIdentity: String
        get() = listOf(accountId, relationshipSpaceId.orEmpty(), threadId).joinToString("\u0000")

    /**
     * Trims every field and turns a blank relationship space into null, so padded and unpadded
     * scopes compare equal.
     */
    internal fun normalized(): PairChatDraftJarScope {
        val normalizedAccountId = accountId.trim()
        val normalizedThreadId = threadId.trim()
        check(normalizedAccountId.isNotEmpty()) { "Draft jar accountId is required." }
        check(normalizedThreadId.isNotEmpty()) { "Draft jar threadId is required." }
        return copy(
            accountId = normalizedAccountId,
            relationshipSpaceId = relationshipSpaceId?.trim()?.takeIf { it.isNotEmpty() },
            threadId = normalizedThreadId,
        )
    }
}
