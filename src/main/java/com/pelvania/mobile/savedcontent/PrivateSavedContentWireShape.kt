package com.pelvania.mobile.savedcontent

/**
 * The wire shape a parsed saved-content item is expected to have.
 */
internal enum class PrivateSavedContentWireShape {
    SUMMARY,
    DETAIL,
}
