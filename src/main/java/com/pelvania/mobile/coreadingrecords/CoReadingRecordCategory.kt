/*
 * Enumerates kinds of co-reading record, each pairing its wire string with a default display
 * label.
 */
package com.pelvania.mobile.coreadingrecords

enum class CoReadingRecordCategory(val wireValue: String, val defaultLabel: String) {
    SELF_READ("self_read", "自己读"),
    READ_TO_PARTNER("read_to_partner", "读给 TA"),
    READ_FROM_PARTNER("read_from_partner", "TA 读给我"),
    TOGETHER_READ("together_read", "双人共读"),
    UNKNOWN("unknown", "共读"),
}
