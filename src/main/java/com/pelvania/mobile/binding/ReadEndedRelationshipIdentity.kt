/*
 * Reads the identity of an ended relationship through a RelationshipClosureRepository, either as a
 * suspend function object or as a top-level function. The class builds a new repository from its
 * client and contract flag on every invoke, then delegates to it. The top-level function uses a
 * repository the caller supplies.
 */
package com.pelvania.mobile.binding

import com.pelvania.mobile.app.RelationshipClosureIdentity
import com.pelvania.mobile.app.RelationshipClosureRepository
import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

class ReadEndedRelationshipIdentity(
    private val apiClient: NativeAuthApiClient,
    private val relationshipLifecycleContractAvailable: Boolean,
) : suspend (NativeAuthSessionSnapshot, String) -> RelationshipClosureIdentity? {
    override suspend fun invoke(
        snapshot: NativeAuthSessionSnapshot,
        value: String,
    ): RelationshipClosureIdentity? = RelationshipClosureRepository(
        apiClient,
        relationshipLifecycleContractAvailable,
    ).readEndedRelationshipIdentity(
        snapshot,
        value,
    )
}

/**
 * A caller can pass one repository to many calls here, instead of building one per call as the
 * class above does.
 */
suspend fun readEndedRelationshipIdentity(
  repository: RelationshipClosureRepository,
  snapshot: NativeAuthSessionSnapshot,
  endedFacts: String,
): RelationshipClosureIdentity? = repository.readEndedRelationshipIdentity(snapshot, endedFacts)
