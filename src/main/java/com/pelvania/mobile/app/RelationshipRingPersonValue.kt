/*
 * Holds one person's raw count, its normalized score and display text.
 */
package com.pelvania.mobile.app

data class RelationshipRingPersonValue(
    val rawValue: Int,
    val normalizedScore: Float,
    val displayText: String
)
