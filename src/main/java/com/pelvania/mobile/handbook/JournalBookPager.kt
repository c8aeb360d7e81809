/*
 * Flattens structured sections and handnote pages into one ordered list, numbers the pages from 1
 * across the whole book, and answers navigation questions against that list. buildJournalBookPager
 * walks a fixed section order and appends each section's pages. The handnote section is expanded
 * by addHandnotePages into either a single draft, or a directory followed by content pages and an
 * optional trailing draft. The pager first looks for an exact anchor match and then for a match on
 * section and key alone. Free helpers estimate the handnote page count, merge key lists and choose
 * where to land after a handnote page is deleted.
 */
package com.pelvania.mobile.handbook

data class JournalBookPager(
    val pages: List<JournalBookPage>,
) {
    /**
     * The second search ignores localPageIndex, so an anchor whose position is out of date still
     * finds its page. The result is null only when no page has the same section and key.
     */
    fun pageForAnchor(anchor: JournalBookAnchor): JournalBookPage? {
        return pages.firstOrNull { it.anchor == anchor }
            ?: pages.firstOrNull { it.anchor.samePageIdentityAs(anchor) }
    }

    /**
     * The search runs through the pages in order. Built by buildJournalBookPager, the numbers run
     * from 1 to pages.size, so 0 or any number past the end gives null.
     */
    fun anchorForGlobalPageNumber(globalPageNumber: Int): JournalBookAnchor? {
        return pages.firstOrNull { it.globalPageNumber == globalPageNumber }?.anchor
    }

    fun previousFrom(anchor: JournalBookAnchor): JournalBookStep {
        val index = indexOfAnchor(anchor)
        // An unknown anchor (-1) and the first page (0) both disable going back.
        if (index <= 0) return JournalBookStep.Disabled
        return JournalBookStep.Navigate(pages[index - 1].anchor)
    }

    fun nextFrom(anchor: JournalBookAnchor): JournalBookStep {
        val index = indexOfAnchor(anchor)
        // From here on the index is valid, so reading pages[index] below cannot go out of range.
        if (index < 0) return JournalBookStep.Disabled
        val next = pages.getOrNull(index + 1)
        if (next != null) return JournalBookStep.Navigate(next.anchor)
        val current = pages[index]
        // Say the handnote keys are a and b and no trailing draft was added. Then b is the last
        // page, and nextFrom(b) gives CreateHandnoteDraft("b"). The key passed is the current
        // page's key, not a draft key.
        return if (current.kind == JournalBookPageKind.HANDNOTE_PAGE) {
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
        /**
         * These values equal the directory key written in addHandnotePages and the default
         * emptyHandnoteDraftPageKey of buildJournalBookPager.
         */
        const val HANDNOTE_DIRECTORY_PAGE_KEY = "handnote:directory"
        const val EMPTY_HANDNOTE_DRAFT_PAGE_KEY = "handnote:draft"
    }
}

/**
 * This order fixes global numbering, so handnote pages always come after every structured page.
 */
private val JournalBookPagerSectionOrder = listOf(
    JournalBookSection.MANUAL,
    JournalBookSection.PREFERENCES,
    JournalBookSection.WISHES,
    JournalBookSection.COMPLETED_WISHES,
    JournalBookSection.HANDNOTE,
)

/**
 * The count allows for the directory plus one extra page on top of the distinct trimmed keys. For
 * example, [" a ", "a", "", "b"] reduces to [a, b] and gives 4. With no usable keys the result is
 * 1, for the lone draft.
 */
fun estimateHandnoteBookPageCount(contentPageKeys: List<String>): Int {
    val validEntries = contentPageKeys
        .map(String::trim)
        .filter(String::isNotEmpty)
        .distinct()
    return if (validEntries.isEmpty()) 1 else validEntries.size + 2
}

fun mergeHandnoteContentPageKeys(
    snapshotPageKeys: List<String>,
    localPageKeys: List<String>,
): List<String> {
    // Snapshot keys come first and distinct keeps the first occurrence, so snapshot [a, b] plus
    // local [b, c] gives [a, b, c].
    return (snapshotPageKeys + localPageKeys)
        .map(String::trim)
        .filter(String::isNotEmpty)
        .distinct()
}

/**
 * Decides where to go after a handnote page is deleted. Deleting the only non-empty page
 * leaves no remaining keys and yields an empty draft.
 */
internal fun resolveJournalHandnoteDeleteNavigation(
    pages: List<JournalBookHandnotePage>,
    deletedPageKey: String,
): JournalHandnoteDeleteNavigation {
    // Only pages with content count here, trimmed and deduplicated like
    // mergeHandnoteContentPageKeys.
    val remainingKeys = pages
        .filter(JournalBookHandnotePage::hasContent)
        .map { it.pageKey.trim() }
        .filter(String::isNotEmpty)
        .distinct()
    // The deleted key is trimmed as well, so it compares in the same form as the remaining keys.
    val deletedIndex = remainingKeys.indexOf(deletedPageKey.trim())
    // The key is absent, for example blank, without content or already gone. Nothing is removed,
    // and the target is the first remaining key, or null if there is none.
    if (deletedIndex < 0) {
        return JournalHandnoteDeleteNavigation(
            remainingPageKeys = remainingKeys,
            destination = JournalHandnoteDeleteDestination.FIRST_PAGE,
            targetPageKey = remainingKeys.firstOrNull(),
        )
    }
    // Removing by position is enough because distinct leaves at most one copy of the key.
    val nextKeys = remainingKeys.filterIndexed { index, _ -> index != deletedIndex }
    // Deleting the first of several keys falls through to FIRST_PAGE. For example, deleting a from
    // [a, b, c] targets b.
    return when {
        nextKeys.isEmpty() -> JournalHandnoteDeleteNavigation(
            remainingPageKeys = emptyList(),
            destination = JournalHandnoteDeleteDestination.EMPTY_DRAFT,
            targetPageKey = null,
        )
        // From [a, b, c], deleting b (index 1) leaves [a, c] and targets a.
        deletedIndex > 0 -> JournalHandnoteDeleteNavigation(
            remainingPageKeys = nextKeys,
            destination = JournalHandnoteDeleteDestination.PREVIOUS_PAGE,
            // Target the page right before the deleted one.
            targetPageKey = remainingKeys[deletedIndex - 1],
        )
        else -> JournalHandnoteDeleteNavigation(
            remainingPageKeys = nextKeys,
            destination = JournalHandnoteDeleteDestination.FIRST_PAGE,
            targetPageKey = nextKeys.first(),
        )
    }
}

fun buildJournalBookPager(
    structuredSections: List<JournalBookSectionPages>,
    handnotePages: List<JournalBookHandnotePage>,
    emptyHandnoteDraftPageKey: String = "handnote:draft",
    trailingHandnoteDraftPageKey: String? = null,
): JournalBookPager {
    // If two entries share a section, associateBy keeps the last one.
    val sectionsByKey = structuredSections.associateBy(JournalBookSectionPages::section)
    val pages = mutableListOf<JournalBookPage>()

    // Every page number is pages.size + 1 at the time of appending, so sections must be appended
    // strictly in order. Repeated structured keys are not deduplicated, but they get distinct
    // localPageIndex values, which lets an exact anchor match tell them apart.
    JournalBookPagerSectionOrder.forEach { section ->
        if (section == JournalBookSection.HANDNOTE) {
            addHandnotePages(
                pageList = pages,
                handnotePages = handnotePages,
                emptyHandnoteDraftPageKey = emptyHandnoteDraftPageKey,
                trailingHandnoteDraftPageKey = trailingHandnoteDraftPageKey,
            )
        } else {
            // Blank keys are skipped, so localIndex counts only kept keys; globalPageNumber is
            // 1-based across the whole book.
            sectionsByKey[section]
                ?.pageKeys
                .orEmpty()
                .map(String::trim)
                .filter(String::isNotEmpty)
                .forEachIndexed { localIndex, pageKey ->
                    pages +=
                        JournalBookPage(
                            anchor =
                                JournalBookAnchor(
                                    section = section,
                                    pageKey = pageKey,
                                    localPageIndex = localIndex,
                                ),
                            globalPageNumber = pages.size + 1,
                            kind = JournalBookPageKind.STRUCTURED_SECTION,
                        )
                }
        }
    }

    // The pager gets a read-only copy, separate from the builder list.
    return JournalBookPager(pages.toList())
}

private fun addHandnotePages(
    pageList: MutableList<JournalBookPage>,
    handnotePages: List<JournalBookHandnotePage>,
    emptyHandnoteDraftPageKey: String,
    trailingHandnoteDraftPageKey: String?,
) {
    // Keys are trimmed here but not deduplicated, so a repeated key becomes two pages with
    // different localPageIndex values.
    val contentPageKeys = handnotePages
        .filter(JournalBookHandnotePage::hasContent)
        .map { it.pageKey.trim() }
        .filter(String::isNotEmpty)
    // With no content pages the section is a single draft at localPageIndex 0, with no directory.
    if (contentPageKeys.isEmpty()) {
        pageList +=
            JournalBookPage(
                anchor =
                    JournalBookAnchor(
                        section = JournalBookSection.HANDNOTE,
                        pageKey = emptyHandnoteDraftPageKey,
                        localPageIndex = 0,
                    ),
                globalPageNumber = pageList.size + 1,
                kind = JournalBookPageKind.HANDNOTE_DRAFT,
            )
        // Returning early also skips the trailing draft, so trailingHandnoteDraftPageKey is
        // ignored when there is no content.
        return
    }

    // The directory occupies localPageIndex 0, so content pages are numbered from 1.
    pageList +=
        JournalBookPage(
            anchor =
                JournalBookAnchor(
                    section = JournalBookSection.HANDNOTE,
                    pageKey = "handnote:directory",
                    localPageIndex = 0,
                ),
            globalPageNumber = pageList.size + 1,
            kind = JournalBookPageKind.HANDNOTE_DIRECTORY,
        )
    // Suppose 5 structured pages come first. The directory is then global page 6, and content keys
    // [a, b] become pages 7 and 8 at local positions 1 and 2.
    contentPageKeys.forEachIndexed { index, pageKey ->
        val localIndex = index + 1
        pageList +=
            JournalBookPage(
                anchor =
                    JournalBookAnchor(
                        section = JournalBookSection.HANDNOTE,
                        pageKey = pageKey,
                        localPageIndex = localIndex,
                    ),
                globalPageNumber = pageList.size + 1,
                kind = JournalBookPageKind.HANDNOTE_PAGE,
            )
    }
    // Added only when non-blank and not already a content page, at localPageIndex contentPageKeys.size
    // + 1.
    val appendableDraftKey =
        trailingHandnoteDraftPageKey
            ?.trim()
            ?.takeIf { it.isNotEmpty() && it !in contentPageKeys }
    // With content [a, b], a trailing key " c " is added as c at local position 3. A trailing key
    // of "a" is dropped.
    if (appendableDraftKey != null) {
        pageList +=
            JournalBookPage(
                anchor =
                    JournalBookAnchor(
                        section = JournalBookSection.HANDNOTE,
                        pageKey = appendableDraftKey,
                        localPageIndex = contentPageKeys.size + 1,
                    ),
                globalPageNumber = pageList.size + 1,
                kind = JournalBookPageKind.HANDNOTE_DRAFT,
            )
    }
}

/**
 * Only section and key are compared, not localPageIndex. pageForAnchor and indexOfAnchor fall back
 * to this comparison.
 */
private fun JournalBookAnchor.samePageIdentityAs(other: JournalBookAnchor): Boolean =
    section == other.section && pageKey == other.pageKey
