/*
 * Lists the curve period levels with their wire strings.
 */
package com.pelvania.mobile.relationshipring

enum class RelationshipRingCurvePeriodLevel(val wireValue: String) {
    DAY("day"),
    WEEK("week"),
    MONTH("month");

    companion object {
        /**
         * Trims the input, then matches exactly: " week " gives WEEK, while "Week" or null throws
         * IllegalArgumentException.
         */
        fun parse(value: String?): RelationshipRingCurvePeriodLevel =
            entries.firstOrNull { it.wireValue == value?.trim() }
                ?: throw IllegalArgumentException("relationship-ring invalid curve periodLevel: $value")
    }
}
