/*
 * Returns the page held in the State at each call, not at construction.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.runtime.State

private class CurrentPageProvider(
    private val latestPage: State<JournalPage>,
) : () -> JournalPage {
    override fun invoke(): JournalPage = latestPage.value
}
