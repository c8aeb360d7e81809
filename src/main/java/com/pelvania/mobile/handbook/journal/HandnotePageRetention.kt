package com.pelvania.mobile.handbook.journal

/**
 * The retained page is used only when its id matches the host page.
 */
internal fun resolveLatestHandnoteEditorPage(hostPage: JournalPage, retainedPage: JournalPage?): JournalPage =
    retainedPage
        ?.takeIf { it.id == hostPage.id }
        ?: hostPage

/**
 * Holds the most recently updated page so it can be read without waiting for the host page.
 */
internal class HandnotePageRetention {
    /**
     * Volatile so a page set on one thread is seen by snapshot on another.
     */
    @Volatile
    private var latestPage: JournalPage? = null

    fun update(page: JournalPage) {
        latestPage = page
    }

    fun snapshot(): JournalPage? = latestPage

    fun clear() {
        latestPage = null
    }
}
