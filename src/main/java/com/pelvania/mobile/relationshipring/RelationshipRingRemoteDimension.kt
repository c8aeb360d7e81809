/*
 * Pairs the self and partner semantic values under one dimension key.
 */
package com.pelvania.mobile.relationshipring

data class RelationshipRingRemoteDimension(
    val key: String,
    val self: RelationshipRingSemanticValue,
    val partner: RelationshipRingSemanticValue
)
