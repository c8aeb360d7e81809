/*
 * Each binding type pairs a wire value with a display label; fromWire trims and lowercases input,
 * returning null for null or unknown values.
 */
package com.pelvania.mobile.binding

enum class RelationshipBindingType(val wireValue: String, val displayLabel: String) {
    COUPLE("couple", "情侣"),
    BEST_FRIEND("best_friend", "闺蜜"),
    CLOSE_FRIEND("close_friend", "挚友"),
    OTHER("other", "其他");

    companion object {
        fun fromWire(value: String?): RelationshipBindingType? {
            val normalized = value?.trim()?.lowercase()
            return entries.firstOrNull { it.wireValue == normalized }
        }
    }
}
