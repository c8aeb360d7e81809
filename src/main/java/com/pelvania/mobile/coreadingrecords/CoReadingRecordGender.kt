/*
 * Models a participant's gender, parsed leniently from wire strings in several spellings.
 */
package com.pelvania.mobile.coreadingrecords

enum class CoReadingRecordGender {
    MALE,
    FEMALE,
    UNKNOWN;

    companion object {
        /**
         * Trims and lowercases first, so " Male " gives MALE; null or any unlisted spelling gives
         * UNKNOWN.
         */
        fun fromWireValue(value: String?): CoReadingRecordGender =
            when (value?.trim()?.lowercase()) {
                "male", "m", "男", "man", "boy", "男性" -> MALE
                "female", "f", "女", "woman", "girl", "女性" -> FEMALE
                else -> UNKNOWN
            }
    }
}
