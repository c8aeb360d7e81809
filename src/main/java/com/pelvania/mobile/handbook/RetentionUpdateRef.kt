/*
 * Function object that passes each given journal page on to the retention's update method, for use
 * as a callback.
 */
package com.pelvania.mobile.handbook

import com.pelvania.mobile.handbook.journal.HandnotePageRetention
import com.pelvania.mobile.handbook.journal.JournalPage

private class RetentionUpdateRef(
    private val retention: HandnotePageRetention
) : ((JournalPage) -> Unit) {
    override fun invoke(page: JournalPage) {
        retention.update(page)
    }
}
