/*
 * Suspend contract for a remote journal backend, where every call takes a
 * NativeAuthSessionSnapshot. Pages are listed under a space id from currentSpaceId, then created,
 * patched or deleted by remote page id. Images go through an upload intent and then
 * completeMediaUpload. mediaReadPath is the only member with a body: for " a b " it returns
 * "/media/reads/a%20b".
 */
package com.pelvania.mobile.handbook.journal

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

interface JournalRemoteApi {
    /**
     * A null result leaves no space id to pass to listPages.
     */
    suspend fun currentSpaceId(session: NativeAuthSessionSnapshot): String?
    suspend fun listPages(
        session: NativeAuthSessionSnapshot,
        spaceId: String,
    ): List<JournalRemotePageRecord>

    suspend fun createPage(
        session: NativeAuthSessionSnapshot,
        request: JournalPageWriteRequest,
    ): JournalRemotePageMutation

    suspend fun patchPage(
        session: NativeAuthSessionSnapshot,
        remotePageId: String,
        request: JournalPageWriteRequest,
    ): JournalRemotePageMutation

    suspend fun deletePage(
        session: NativeAuthSessionSnapshot,
        remotePageId: String,
    ): JournalRemoteDeleteOutcome

    suspend fun createMediaUploadIntent(
        session: NativeAuthSessionSnapshot,
        request: JournalMediaUploadRequest,
    ): JournalMediaUploadIntent

    /**
     * Takes the mediaKey from the intent that createMediaUploadIntent returned.
     */
    suspend fun completeMediaUpload(
        session: NativeAuthSessionSnapshot,
        mediaKey: String,
    )

    // Blank keys yield no read path.
    fun mediaReadPath(mediaKey: String): String? =
        mediaKey.trim().takeIf { it.isNotEmpty() }?.let { "/media/reads/" + encodeJournalPath(it) }
}
