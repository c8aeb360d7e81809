/*
 * Builds a pager from two structured sections and one handnote page. It then checks the page
 * order, the running page numbers and the step offered from the first page and from the last page.
 */
package com.pelvania.mobile.handbook

import org.junit.Assert.assertEquals
import org.junit.Test

class JournalBookPagerTest {
    @Test
    fun bookNumbersPagesInChapterOrderAndOffersADraftAfterTheLastHandnote() {
        val pager = buildJournalBookPager(
            structuredSections = listOf(
                JournalBookSectionPages(JournalBookSection.WISHES, listOf("w1")),
                JournalBookSectionPages(JournalBookSection.MANUAL, listOf("m1", "m2")),
            ),
            handnotePages = listOf(JournalBookHandnotePage("p1", hasContent = true)),
        )

        // Sections come out in chapter order, not list order: the manual pages come before the
        // wish page even though wishes were passed first. The handnote directory page sits between
        // the structured pages and the handnotes.
        assertEquals(
            listOf("m1", "m2", "w1", JournalBookPager.HANDNOTE_DIRECTORY_PAGE_KEY, "p1"),
            pager.pages.map { it.anchor.pageKey },
        )
        // Numbering is global and starts at 1, running straight across all five pages.
        assertEquals(listOf(1, 2, 3, 4, 5), pager.pages.map { it.globalPageNumber })
        val first = pager.pages.first().anchor
        val last = pager.pages.last().anchor
        assertEquals(JournalBookStep.Disabled, pager.previousFrom(first))
        assertEquals(JournalBookStep.Navigate(pager.pages[1].anchor), pager.nextFrom(first))
        // Past the last page the step is not disabled. It offers a draft built from "p1", the key
        // of the last handnote page.
        assertEquals(JournalBookStep.CreateHandnoteDraft("p1"), pager.nextFrom(last))
    }
}
