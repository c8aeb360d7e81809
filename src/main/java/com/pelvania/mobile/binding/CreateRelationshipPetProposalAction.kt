/*
 * Creating a pet proposal for a setup id with an idempotency key never returns normally, because
 * unsupported produces Nothing.
 */
package com.pelvania.mobile.binding

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

private class CreateRelationshipPetProposalAction {
    suspend operator fun invoke(snapshot: NativeAuthSessionSnapshot, setupId: String, input: RelationshipBindingSetupProposalInput, idempotencyKey: String): Nothing = unsupported("createRelationshipPetProposal")
}
