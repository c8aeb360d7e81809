/*
 * Two statuses, each tied to the lowercase string used for parsing.
 */
package com.pelvania.mobile.auth

enum class NativeProductProfileStatus(
    val wireValue: String,
) {
    INCOMPLETE("incomplete"),
    COMPLETE("complete"),
    ;

    companion object {
        fun fromWire(value: String?): NativeProductProfileStatus? {
            // Trimming and lowercasing first lets " COMPLETE " match; null or unknown input yields
            // null.
            val normalized = value?.trim()?.lowercase()
            return entries.firstOrNull { it.wireValue == normalized }
        }
    }
}
