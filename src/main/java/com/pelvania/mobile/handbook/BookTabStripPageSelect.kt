/*
 * Turns a page-selection callback into a no-argument click handler by calling it with the stored
 * page key.
 */
package com.pelvania.mobile.handbook

private class BookTabStripPageSelect(
    private val onSelectPage: (RelationshipHandbookPageKey) -> Unit,
    private val page: RelationshipHandbookPageKey,
) : () -> Unit {
    override fun invoke() {
        onSelectPage(page)
    }
}
