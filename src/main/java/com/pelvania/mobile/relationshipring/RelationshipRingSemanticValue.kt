/*
 * Holds an optional integer and band label beside a required normalized score.
 */
package com.pelvania.mobile.relationshipring

data class RelationshipRingSemanticValue(
    val value: Int?,
    val band: String?,
    val normalizedScore: Double,
)
