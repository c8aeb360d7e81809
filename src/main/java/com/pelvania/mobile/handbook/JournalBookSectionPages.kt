package com.pelvania.mobile.handbook

/** Ordered page keys of one journal section. */
data class JournalBookSectionPages(
    val section: JournalBookSection,
    val pageKeys: List<String>,
)
