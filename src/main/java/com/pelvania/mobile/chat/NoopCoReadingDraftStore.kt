/*
 * Keeps nothing: save and remove do nothing, and every read returns null, so callers always see no
 * draft.
 */
package com.pelvania.mobile.chat

internal object NoopCoReadingDraftStore : CoReadingDraftStore {
    override suspend fun save(draft: CoReadingDraft) = Unit

    override suspend fun remove(sessionId: String) = Unit

    override suspend fun read(sessionId: String): CoReadingDraft? = null

    override suspend fun readLatest(predicate: (CoReadingDraft) -> Boolean): CoReadingDraft? = null
}
