/*
 * Five tabs for filtering co-reading records, one of them showing all records.
 */
package com.pelvania.mobile.coreadingrecords

enum class CoReadingRecordsTab {
    ALL,
    TOGETHER_READ,
    READ_TO_PARTNER,
    READ_FROM_PARTNER,
    SELF_READ,
}
