/*
 * Loaded entries, plus an optional detail entry and missing id.
 */
package com.pelvania.mobile.savedcontent

data class PrivateSavedContentLoadResult(
    val items: List<PrivateSavedContentItem>,
    val detailItem: PrivateSavedContentItem? = null,
    val missingItemId: String? = null,
)
