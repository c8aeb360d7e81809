/*
 * Identifies a relationship closure by space id, end time and optional epoch, and derives one
 * string key from them.
 */
package com.pelvania.mobile.app

data class RelationshipClosureIdentity(
    val relationshipSpaceId: String,
    val endedAt: String,
    val relationshipLifecycleEpoch: String? = null,
) {
    /**
     * Joins the three values with "|", with a null epoch becoming empty, so ("s1", "t1", null)
     * gives "s1|t1|".
     */
    val stableKey: String
        get() = listOf(relationshipSpaceId, endedAt, relationshipLifecycleEpoch.orEmpty()).joinToString("|")
}
