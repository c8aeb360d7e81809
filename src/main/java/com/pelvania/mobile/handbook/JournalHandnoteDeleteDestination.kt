package com.pelvania.mobile.handbook

/**
 * Chosen by resolveJournalHandnoteDeleteNavigation; EMPTY_DRAFT always has a null target key.
 */
enum class JournalHandnoteDeleteDestination {
    /** A non-first page was deleted; navigation goes to the page before it. */
    PREVIOUS_PAGE,

    /** The first page was deleted and others remain, or the deleted key was not found. */
    FIRST_PAGE,

    /** No handnote page remains. */
    EMPTY_DRAFT,
}
