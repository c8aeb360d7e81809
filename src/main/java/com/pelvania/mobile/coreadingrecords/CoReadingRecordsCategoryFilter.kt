/*
 * Lists the category filters a records query can request, each with the string sent on the wire.
 */
package com.pelvania.mobile.coreadingrecords

enum class CoReadingRecordsCategoryFilter(val wireValue: String) {
    ALL("all"),
    TWO_PERSON("two_person"),
    READ_FOR_PARTNER("read_for_partner"),
    PARTNER_READ_FOR_ME("partner_read_for_me"),
    READ_FOR_SELF("read_for_self");

    companion object {
        fun fromWireValue(value: String?): CoReadingRecordsCategoryFilter {
            // Null, blank or unknown values match no wire string and fall back to ALL; "
            // Two_Person " is trimmed and lowercased to match TWO_PERSON.
            val normalized = value?.trim()?.lowercase().orEmpty()
            return entries.firstOrNull { it.wireValue == normalized } ?: ALL
        }
    }
}
