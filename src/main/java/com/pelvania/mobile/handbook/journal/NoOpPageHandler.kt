/*
 * Accepts a JournalPage and discards it, returning Unit without side effects.
 */
package com.pelvania.mobile.handbook.journal

private object NoOpPageHandler : (JournalPage) -> Unit {
    override fun invoke(page: JournalPage) = Unit
}
