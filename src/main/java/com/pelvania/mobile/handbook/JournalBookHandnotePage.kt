/*
 * Gives a handnote page's key and whether it holds content.
 */
package com.pelvania.mobile.handbook

data class JournalBookHandnotePage(
    val pageKey: String,
    val hasContent: Boolean,
)
