/*
 * Hands the last attempted draft to the local cache's sync-error marking and returns the page it
 * gives back.
 */
package com.pelvania.mobile.handbook.journal

import kotlin.jvm.internal.Ref

private suspend fun SharedJournalRepository.markAttemptedSyncError(
    attemptedDraft: Ref.ObjectRef<JournalPage>,
): JournalPage = localCache.markSyncErrorIfCurrent(attemptedDraft.element)
