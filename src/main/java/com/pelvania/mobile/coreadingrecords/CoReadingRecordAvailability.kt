/*
 * Record states; only AVAILABLE makes CoReadingRecord.canOpen true.
 */
package com.pelvania.mobile.coreadingrecords

enum class CoReadingRecordAvailability {
    AVAILABLE,
    REMOVED_FROM_CO_READING_RECORDS,
    CONTENT_TAKEN_DOWN,
    UNAVAILABLE
}
