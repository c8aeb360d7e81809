/*
 * Lists three reasons for co-reading being unavailable, visible only inside this module.
 */
package com.pelvania.mobile.records

internal enum class WorldCoReadingUnavailableReason {
    CONTENT_TAKEN_DOWN,
    RECORD_REMOVED,
    UNAVAILABLE,
}
