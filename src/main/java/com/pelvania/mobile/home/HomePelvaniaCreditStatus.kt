/*
 * Maps credit status wire strings to enum values.
 */
package com.pelvania.mobile.home

import java.util.Locale

enum class HomePelvaniaCreditStatus(val wireValue: String) {
    AVAILABLE("available"),
    EXHAUSTED("exhausted"),
    UNKNOWN("unknown");

    companion object {
        /**
         * Trims and lowercases with Locale.ROOT, so " Exhausted " matches EXHAUSTED; null or
         * unmatched text returns null, not UNKNOWN.
         */
        fun fromWire(value: String?): HomePelvaniaCreditStatus? {
            val normalized = value?.trim()?.lowercase(Locale.ROOT)
            return entries.firstOrNull { it.wireValue == normalized }
        }
    }
}
