/*
 * Pairs a page that may be absent with whether a remote deletion was detected.
 */
package com.pelvania.mobile.handbook.journal

internal data class HandnoteRetainedPageResolution(
    val page: JournalPage?,
    val remoteDeletionDetected: Boolean,
)
