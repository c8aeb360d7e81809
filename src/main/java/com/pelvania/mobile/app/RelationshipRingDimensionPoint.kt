/*
 * Pairs one dimension with the values of both people on the ring.
 */
package com.pelvania.mobile.app

data class RelationshipRingDimensionPoint(
    val dimension: RelationshipRingDimension,
    val personA: RelationshipRingPersonValue,
    val personB: RelationshipRingPersonValue
)
