/*
 * Pairs the optional editing and draft texts into one comparable value.
 */
package com.pelvania.mobile.handbook

internal data class NotebookPaginationTextRevision(
    val editingText: String? = null,
    val draftText: String? = null,
)
