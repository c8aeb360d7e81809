/*
 * Suspending store of co-reading drafts keyed by session id; readLatest returns null unless an
 * implementation overrides it.
 */
package com.pelvania.mobile.chat

internal interface CoReadingDraftStore {
    suspend fun read(sessionId: String): CoReadingDraft?

    suspend fun readLatest(
        predicate: (CoReadingDraft) -> Boolean = { true }
    ): CoReadingDraft? = null

    suspend fun save(draft: CoReadingDraft)

    suspend fun remove(sessionId: String)
}
