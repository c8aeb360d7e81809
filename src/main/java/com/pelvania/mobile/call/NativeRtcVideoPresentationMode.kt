/*
 * Layout modes for call video: standard, or co-reading collapsed or expanded.
 */
package com.pelvania.mobile.call

enum class NativeRtcVideoPresentationMode {
    STANDARD,
    CO_READING_COLLAPSED,
    CO_READING_EXPANDED,
}
