/*
 * Projection maturity states, each mapped to the lowercase wire string it is parsed from.
 */
package com.pelvania.mobile.relationshipring

enum class RelationshipRingProjectionMaturity(val wireValue: String) {
    PREVIEW("preview"),
    PENDING_FINALIZATION("pending_finalization"),
    FINAL("final"),
    ;

    companion object {
        /**
         * Input is trimmed first, so " final " gives FINAL; null or unknown text throws.
         */
        fun parse(value: String?): RelationshipRingProjectionMaturity = entries.firstOrNull { it.wireValue == value?.trim() }
            ?: throw IllegalArgumentException("relationship-ring invalid maturity: $value")
    }
}
