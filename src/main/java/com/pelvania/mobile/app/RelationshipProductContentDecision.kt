/*
 * Lists the content decisions, each tied to a lowercase wire string, and parses such strings back
 * into entries.
 */
package com.pelvania.mobile.app

import java.util.Locale

enum class RelationshipProductContentDecision(
    val wireValue: String,
) {
    PENDING("pending"),
    TEMPORARILY_RETAINED("temporarily_retained"),
    DELETE_NOW("delete_now"),
    ;

    companion object {
        /**
         * Trims and lowercases the input with Locale.ROOT before matching, so " Delete_Now "
         * yields DELETE_NOW, while null or unknown input yields null.
         */
        fun fromWire(value: String?): RelationshipProductContentDecision? {
            val normalizedValue = value?.trim()?.lowercase(Locale.ROOT)
            return entries.firstOrNull { candidate ->
                candidate.wireValue == normalizedValue
            }
        }
    }
}
