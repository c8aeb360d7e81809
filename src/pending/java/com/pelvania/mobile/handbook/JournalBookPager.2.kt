package com.pelvania.mobile.handbook

/**
 * Fixed chapter order, independent of input order; HANDNOTE is filled by addHandnotePages instead
 * of structured keys.
 */
private val JournalBookPagerSectionOrder = listOf(
    JournalBookSection.MANUAL,
    JournalBookSection.PREFERENCES,
    JournalBookSection.WISHES,
    JournalBookSection.COMPLETED_WISHES,
    JournalBookSection.HANDNOTE,
)

fun estimateHandnoteBookPageCount(contentPageKeys: List<String>): Int {
    val validEntries = contentPageKeys
        .map(String::trim)
        .filter(String::isNotEmpty)
        .distinct()
    // An empty list still yields the lone draft page. Otherwise +2 adds the directory and a
    // trailing draft, e.g. keys " a", "a", "b" give 4.
    return if (validEntries.isEmpty()) 1 else validEntries.size + 2
}

fun mergeHandnoteContentPageKeys(
    snapshotPageKeys: List<String>,
    localPageKeys: List<String>,
): List<String> {
    // Snapshot keys come first, and distinct keeps the first occurrence, so local-only keys are
    // appended after them in their own order.
    return (snapshotPageKeys + localPageKeys)
        .map(String::trim)
        .filter(String::isNotEmpty)
        .distinct()
}

/**
 * Decides where to go after a handnote page is deleted. Deleting the only non-empty page
 * leaves no remaining keys and yields an empty draft.
 */
fun resolveJournalHandnoteDeleteNavigation(
    pages: List<JournalBookHandnotePage>,
    deletedPageKey: String,
): JournalHandnoteDeleteNavigation {
    val remainingKeys = pages
        .filter(JournalBookHandnotePage::hasContent)
        .map { it.pageKey.trim() }
        .filter(String::isNotEmpty)
        .distinct()
    // Keys are compared trimmed on both sides. A key that is not found keeps all remaining keys
    // and targets the first, or null when none exist.
    val deletedIndex = remainingKeys.indexOf(deletedPageKey.trim())
    if (deletedIndex < 0) {
        return JournalHandnoteDeleteNavigation(
            remainingPageKeys = remainingKeys,
            destination = JournalHandnoteDeleteDestination.FIRST_PAGE,
            targetPageKey = remainingKeys.firstOrNull(),
        )
    }
    // distinct makes each key unique, so dropping by index removes exactly the deleted page.
    val nextKeys = remainingKeys.filterIndexed { index, _ -> index != deletedIndex }
    return when {
        nextKeys.isEmpty() -> JournalHandnoteDeleteNavigation(
            remainingPageKeys = emptyList(),
            destination = JournalHandnoteDeleteDestination.EMPTY_DRAFT,
            targetPageKey = null,
        )
        // E.g. with keys a, b, c, deleting b targets a and leaves a, c; deleting a targets b.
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
    // If a section appears more than once in the input, associateBy keeps the last entry.
    val sectionsByKey = structuredSections.associateBy(JournalBookSectionPages::section)
    val pages = mutableListOf<JournalBookPage>()

    JournalBookPagerSectionOrder.forEach { section ->
        if (section == JournalBookSection.HANDNOTE) {
            addHandnotePages(
                pageList = pages,
                handnotePages = handnotePages,
                emptyHandnoteDraftPageKey = emptyHandnoteDraftPageKey,
                trailingHandnoteDraftPageKey = trailingHandnoteDraftPageKey,
            )
        } else {
            // Blank keys are skipped, so localIndex counts only kept keys; bookPageIndex is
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
                                    pageIndex = localIndex,
                                ),
                            bookPageIndex = pages.size + 1,
                            kind = JournalBookPageKind.STRUCTURED_SECTION,
                        )
                }
        }
    }

    return JournalBookPager(pages.toList())
}

private fun addHandnotePages(
    pageList: MutableList<JournalBookPage>,
    handnotePages: List<JournalBookHandnotePage>,
    emptyHandnoteDraftPageKey: String,
    trailingHandnoteDraftPageKey: String?,
) {
    val contentPageKeys = handnotePages
        .filter(JournalBookHandnotePage::hasContent)
        .map { it.pageKey.trim() }
        .filter(String::isNotEmpty)
    // With no content pages the section is a single draft at pageIndex 0, with no directory.
    if (contentPageKeys.isEmpty()) {
        pageList +=
            JournalBookPage(
                anchor =
                    JournalBookAnchor(
                        section = JournalBookSection.HANDNOTE,
                        pageKey = emptyHandnoteDraftPageKey,
                        pageIndex = 0,
                    ),
                bookPageIndex = pageList.size + 1,
                kind = JournalBookPageKind.HANDNOTE_DRAFT,
            )
        return
    }

    // The directory occupies pageIndex 0, so content pages are numbered from 1.
    pageList +=
        JournalBookPage(
            anchor =
                JournalBookAnchor(
                    section = JournalBookSection.HANDNOTE,
                    pageKey = "handnote:directory",
                    pageIndex = 0,
                ),
            bookPageIndex = pageList.size + 1,
            kind = JournalBookPageKind.HANDNOTE_DIRECTORY,
        )
    contentPageKeys.forEachIndexed { index, pageKey ->
        val localIndex = index + 1
        pageList +=
            JournalBookPage(
                anchor =
                    JournalBookAnchor(
                        section = JournalBookSection.HANDNOTE,
                        pageKey = pageKey,
                        pageIndex = localIndex,
                    ),
                bookPageIndex = pageList.size + 1,
                kind = JournalBookPageKind.HANDNOTE_PAGE,
            )
    }
    // Added only when non-blank and not already a content page, at pageIndex contentPageKeys.size
    // + 1.
    val appendableDraftKey =
        trailingHandnoteDraftPageKey
            ?.trim()
            ?.takeIf { it.isNotEmpty() && it !in contentPageKeys }
    if (appendableDraftKey != null) {
        pageList +=
            JournalBookPage(
                anchor =
                    JournalBookAnchor(
                        section = JournalBookSection.HANDNOTE,
                        pageKey = appendableDraftKey,
                        pageIndex = contentPageKeys.size + 1,
                    ),
                bookPageIndex = pageList.size + 1,
                kind = JournalBookPageKind.HANDNOTE_DRAFT,
            )
    }
}

/**
 * Ignores pageIndex, so a page still matches itself after its position shifts.
 */
private fun JournalBookAnchor.samePageIdentityAs(other: JournalBookAnchor): Boolean =
    section == other.section && pageKey == other.pageKey
