/*
 * Points to one page through its section, key and position within that section.
 */
package com.pelvania.mobile.handbook

data class JournalBookAnchor(
    val section: JournalBookSection,
    val pageKey: String,
    val localPageIndex: Int = 0,
)
