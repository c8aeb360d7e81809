/*
 * Identifies the source conversation by id, together with the selection taken from it.
 */
package com.pelvania.mobile.savedcontent

data class PrivateSavedContentCreateRequest(
    val sourceConversationId: String,
    val selection: PrivateSavedContentSourceSelection,
)
