package com.pelvania.mobile.savedcontent

/**
 * A private top-level enum is visible only within this file.
 */
private enum class PrivateSavedContentWireShape {
    SUMMARY,
    DETAIL,
}
