package com.pelvania.mobile.handbook

/**
 * List order is navigation order; an empty list disables every step.
 */
data class JournalBookPager(
    val pages: List<JournalBookPage>,
) {
    /**
     * Returns null when no page matches even by page identity.
     */
    fun pageForAnchor(anchor: JournalBookAnchor): JournalBookPage? {
        return pages.firstOrNull { it.anchor == anchor }
            ?: pages.firstOrNull { it.anchor.samePageIdentityAs(anchor) }
    }

    fun anchorForGlobalPageNumber(globalPageNumber: Int): JournalBookAnchor? {
        return pages.firstOrNull { it.globalPageNumber == globalPageNumber }?.anchor
    }

    fun previousFrom(anchor: JournalBookAnchor): JournalBookStep {
        val index = indexOfAnchor(anchor)
        // Both an unknown anchor (-1) and the first page (0) disable going back.
        if (index <= 0) return JournalBookStep.Disabled
        return JournalBookStep.Navigate(pages[index - 1].anchor)
    }

    fun nextFrom(anchor: JournalBookAnchor): JournalBookStep {
        val index = indexOfAnchor(anchor)
        if (index < 0) return JournalBookStep.Disabled
        val next = pages.getOrNull(index + 1)
        if (next != null) return JournalBookStep.Navigate(next.anchor)
        // At the last page; index is a valid position here.
        val current = pages[index]
        return if (current.kind == JournalBookPageKind.HANDNOTE_PAGE) {
            // The draft is keyed by the current handnote page's pageKey.
            JournalBookStep.CreateHandnoteDraft(current.anchor.pageKey)
        } else {
            JournalBookStep.Disabled
        }
    }

    // Exact anchor match first, then any page with the same page identity.
    private fun indexOfAnchor(anchor: JournalBookAnchor): Int {
        val exact = pages.indexOfFirst { it.anchor == anchor }
        if (exact >= 0) return exact
        return pages.indexOfFirst { it.anchor.samePageIdentityAs(anchor) }
    }

    companion object {
        const val HANDNOTE_DIRECTORY_PAGE_KEY = "handnote:directory"
        const val EMPTY_HANDNOTE_DRAFT_PAGE_KEY = "handnote:draft"
    }
}
