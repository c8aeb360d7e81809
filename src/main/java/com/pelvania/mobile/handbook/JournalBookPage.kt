/*
 * Places an anchored page at its 1-based position in the whole book.
 */
package com.pelvania.mobile.handbook

data class JournalBookPage(
    val anchor: JournalBookAnchor,
    val globalPageNumber: Int,
    val kind: JournalBookPageKind,
)
