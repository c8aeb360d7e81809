/*
 * Ends a disposable effect by closing the handnote repository, but only when no process journal
 * repository was supplied.
 */
package com.pelvania.mobile.handbook

import androidx.compose.runtime.DisposableEffectResult
import com.pelvania.mobile.handbook.journal.SharedJournalRepository

private class RelationshipHandbookDisposable(
    private val processJournalRepository: SharedJournalRepository?,
    private val handnoteRepository: SharedJournalRepository
) : DisposableEffectResult {
    override fun dispose() {
        // A supplied process repository is not closed here.
        if (processJournalRepository == null) {
            handnoteRepository.close()
        }
    }
}
