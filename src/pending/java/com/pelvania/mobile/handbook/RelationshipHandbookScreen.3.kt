package com.pelvania.mobile.handbook

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.pelvania.mobile.handbook.journal.JournalBackgroundType
import com.pelvania.mobile.handbook.journal.JournalPage
import com.pelvania.mobile.handbook.journal.JournalSyncState
import com.pelvania.mobile.handbook.journal.SharedJournalRepository

private fun readPage(state: MutableState<JournalPage>): JournalPage = state.value

private fun readPages(state: MutableState<List<JournalPage>>): List<JournalPage> = state.value

private fun readCurrentPage(state: MutableState<JournalPage>): JournalPage = state.value

private fun readFlagOne(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlagOne(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlagTwo(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlagTwo(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlagThree(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlagThree(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * intValue reads the primitive Int, so no boxed Integer is made on each read.
 */
private fun readCounter(state: MutableIntState): Int = state.intValue

private fun readText(state: MutableState<String>): String = state.value

private fun readCounterTwo(state: MutableIntState): Int = state.intValue

// The space id falls back from the edited page to the selected space, the current page,
// and finally the repository's draft space.
private fun newHandnoteDraft(
    selectedSpaceId: String?,
    repository: SharedJournalRepository,
    name: String?,
    currentPage: MutableState<JournalPage>,
    editing: JournalPage? = null,
): JournalPage = JournalPage(
    spaceId = editing?.spaceId ?: selectedSpaceId ?: readPage(currentPage).spaceId ?: repository.currentDraftSpaceId(),
    title = name,
    backgroundType = JournalBackgroundType.LINED,
    syncState = JournalSyncState.PENDING_CREATE,
)

private fun upsertPage(state: androidx.compose.runtime.MutableState<List<JournalPage>>, page: JournalPage) {
    val current = readPages(state)
    writePages(
        state,
        when {
            // An empty list gets the page as its only entry, the same result as the no-match
            // branch below.
            current.isEmpty() -> current + page
            // An id not yet in the list is appended at the end; a known id is replaced in place,
            // so list order is kept. If several entries share the id, every one of them is
            // replaced.
            current.none { it.id == page.id } -> current + page
            else -> current.map { if (it.id == page.id) page else it }
        },
    )
}
