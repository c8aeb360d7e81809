/*
 * Binds one journal page to an open callback as a reusable no-argument action.
 */
package com.pelvania.mobile.handbook

import com.pelvania.mobile.handbook.journal.JournalPage

internal class OpenJournalPageAction(
    private val onOpenPage: (JournalPage) -> Unit,
    private val page: JournalPage,
) : () -> Unit {
    override fun invoke() = onOpenPage(page)
}
