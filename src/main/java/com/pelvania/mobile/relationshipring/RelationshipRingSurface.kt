/*
 * Maps ring surfaces to their wire strings and parses them back.
 */
package com.pelvania.mobile.relationshipring

enum class RelationshipRingSurface(val wireValue: String) {
    ACTIVE("active"),
    HISTORY("history");

    companion object {
        fun parse(value: String?): RelationshipRingSurface {
            // Trims input but matches case-sensitively; null or unmatched values throw rather than
            // default.
            return entries.firstOrNull { it.wireValue == value?.trim() }
                ?: throw IllegalArgumentException("relationship-ring invalid surface: $value")
        }
    }
}
