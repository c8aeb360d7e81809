/*
 * Describes a save's source as either one anchor message ID or a list of selected message IDs.
 */
package com.pelvania.mobile.savedcontent

sealed class PrivateSavedContentSourceSelection {
    data class SingleAnchor(val anchorMessageId: String) : PrivateSavedContentSourceSelection()

    data class MultiSelect(val selectedMessageIds: List<String>) : PrivateSavedContentSourceSelection()
}
