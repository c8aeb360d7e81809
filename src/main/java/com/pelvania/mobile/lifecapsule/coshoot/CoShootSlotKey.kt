/*
 * Identifies one co-shoot slot by date, hour and owner, and round-trips it through a
 * pipe-separated string id.
 */
package com.pelvania.mobile.lifecapsule.coshoot

import java.time.LocalDate

data class CoShootSlotKey(
    val date: LocalDate,
    val hour: Int,
    val owner: CoShootOwner,
) {
    init {
        require(hour in 0..23) { "Co-shoot hour must be between 0 and 23." }
    }

    /**
     * The date's ISO text, the hour and the owner's string form, joined by '|'.
     */
    val stableId: String
        get() = "$date|$hour|$owner"

    companion object {
        /**
         * Throws on a part count other than three, an unparsable date, a non-numeric or
         * out-of-range hour (through init), or owner text matching no CoShootOwner constant.
         */
        fun parseStableId(value: String): CoShootSlotKey {
            val parts = value.split('|')
            require(parts.size == 3) { "Invalid co-shoot slot key." }
            return CoShootSlotKey(
                date = LocalDate.parse(parts[0]),
                hour = parts[1].toIntOrNull() ?: error("Invalid co-shoot slot hour."),
                owner = CoShootOwner.valueOf(parts[2]),
            )
        }
    }
}
