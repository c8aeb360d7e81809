/*
 * Function object that returns the retention's current snapshot, which may be null, each time it
 * is called.
 */
package com.pelvania.mobile.handbook

import com.pelvania.mobile.handbook.journal.HandnotePageRetention
import com.pelvania.mobile.handbook.journal.JournalPage

private class RetentionSnapshotRef(
    private val retention: HandnotePageRetention
) : (() -> JournalPage?) {
    override fun invoke(): JournalPage? = retention.snapshot()
}
