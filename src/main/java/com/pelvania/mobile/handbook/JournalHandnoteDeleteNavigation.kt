/*
 * Bundles the page keys left, the destination and an optional target page after a delete.
 */
package com.pelvania.mobile.handbook

internal data class JournalHandnoteDeleteNavigation(
    val remainingPageKeys: List<String>,
    val destination: JournalHandnoteDeleteDestination,
    val targetPageKey: String?,
)
