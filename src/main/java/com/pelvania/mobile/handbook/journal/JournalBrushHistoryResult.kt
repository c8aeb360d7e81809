/*
 * Bundles a JournalPage with a JournalBrushHistory so both are returned together.
 */
package com.pelvania.mobile.handbook.journal

data class JournalBrushHistoryResult(
    val page: JournalPage,
    val history: JournalBrushHistory,
)
