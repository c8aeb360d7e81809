/*
 * Lists exactly two visibility levels, and declaration order fixes each ordinal.
 */
package com.pelvania.mobile.records

enum class WorldVisibility {
    RELATIONSHIP_SHARED,
    PRIVATE_TO_ACTOR,
}
