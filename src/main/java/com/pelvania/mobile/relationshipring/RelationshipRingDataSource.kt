/*
 * Supplies a ring snapshot for a query through one suspending load call.
 */
package com.pelvania.mobile.relationshipring

interface RelationshipRingDataSource {
    suspend fun load(query: RelationshipRingQuery): RelationshipRingSnapshot
}
