/*
 * Declares the suspend transport for reading a relationship ring and sending feedback, each
 * returning a raw String.
 */
package com.pelvania.mobile.relationshipring

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

interface RelationshipRingApi {
    suspend fun getRelationshipRing(
        session: NativeAuthSessionSnapshot,
        query: RelationshipRingQuery,
    ): String

    suspend fun submitRelationshipRingFeedback(
        session: NativeAuthSessionSnapshot,
        feedback: RelationshipRingFeedback,
    ): String {
        // Implementations that don't override this throw IllegalStateException on every feedback
        // submit.
        error("RelationshipRingApi feedback transport is not configured")
    }
}
