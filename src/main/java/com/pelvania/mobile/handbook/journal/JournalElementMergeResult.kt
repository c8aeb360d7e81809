/*
 * Holds a merged page's surviving elements and deletion tombstones together.
 */
package com.pelvania.mobile.handbook.journal

data class JournalElementMergeResult(
    val elements: List<PageElement>,
    val tombstones: List<JournalElementTombstone>
)
