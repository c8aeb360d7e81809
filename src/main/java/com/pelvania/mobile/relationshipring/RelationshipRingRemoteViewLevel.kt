/*
 * Maps the snapshot's viewLevel wire string to one of three levels.
 */
package com.pelvania.mobile.relationshipring

enum class RelationshipRingRemoteViewLevel(val wireValue: String) {
    YEAR("year"),
    MONTH("month"),
    WEEK("week");

    companion object {
        /**
         * Input is trimmed and then matched exactly and case-sensitively, so " week " gives WEEK,
         * while null or an unknown value throws.
         */
        fun parse(value: String?): RelationshipRingRemoteViewLevel =
            entries.find { it.wireValue == value?.trim() }
                ?: throw IllegalArgumentException("relationship-ring invalid viewLevel: $value")
    }
}
