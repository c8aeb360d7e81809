/*
 * One page of saved entries plus the cursor returned with it.
 */
package com.pelvania.mobile.savedcontent

data class PrivateSavedContentListPage(
    val items: List<PrivateSavedContentItem>,
    val nextCursor: String?,
)
