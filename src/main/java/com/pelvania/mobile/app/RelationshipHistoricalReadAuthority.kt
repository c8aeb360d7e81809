/*
 * Wraps a single relationship space id in its own type.
 */
package com.pelvania.mobile.app

data class RelationshipHistoricalReadAuthority(
    val relationshipSpaceId: String,
)
