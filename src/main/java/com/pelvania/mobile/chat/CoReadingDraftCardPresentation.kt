/*
 * Describes a draft card: whether refresh shows, optional helper text and its actions.
 */
package com.pelvania.mobile.chat

internal data class CoReadingDraftCardPresentation(
    val showsRefresh: Boolean,
    val helperText: String? = null,
    val actions: List<CoReadingDraftActionModel> = emptyList()
)
