/*
 * Suspending pass-through that resolves the closure identity for a requested pair id, which may be
 * null, using the State's current resolver, and returns that result, which may also be null.
 */
package com.pelvania.mobile.app

import androidx.compose.runtime.State

private class EndedRelationshipBoundaryResolver(
    private val onEndedRelationshipBoundaryResolvedState: State<suspend (String?) -> RelationshipClosureIdentity?>
) : suspend (String?) -> RelationshipClosureIdentity? {
    override suspend fun invoke(requestedPairId: String?): RelationshipClosureIdentity? {
        return onEndedRelationshipBoundaryResolvedState.value(requestedPairId)
    }
}
