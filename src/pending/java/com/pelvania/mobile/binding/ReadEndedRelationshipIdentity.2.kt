package com.pelvania.mobile.binding

import com.pelvania.mobile.app.RelationshipClosureIdentity
import com.pelvania.mobile.app.RelationshipClosureRepository
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

/**
 * The ended-facts string reaches the repository as is; no parsing or checks happen here.
 */
suspend fun readEndedRelationshipIdentity(
  repository: RelationshipClosureRepository,
  snapshot: NativeAuthSessionSnapshot,
  endedFacts: String,
): RelationshipClosureIdentity = repository.readEndedRelationshipIdentity(snapshot, endedFacts)
