/*
 * Sets how a page is shown and how stepping forward from it behaves.
 */
package com.pelvania.mobile.handbook

enum class JournalBookPageKind {
    STRUCTURED_SECTION,
    HANDNOTE_DIRECTORY,
    HANDNOTE_PAGE,
    HANDNOTE_DRAFT,
}
