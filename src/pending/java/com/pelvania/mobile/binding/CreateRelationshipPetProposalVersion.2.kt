package com.pelvania.mobile.binding

import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeRelationshipPetProposalVersion

/**
 * Any field added to RelationshipBindingSetupProposalInput must also be copied below, or it is
 * left out of the request.
 */
class ApiCreateRelationshipPetProposalVersion(
    private val client: NativeAuthApiClient
) : suspend (
    NativeAuthSessionSnapshot,
    String,
    RelationshipBindingSetupProposalInput,
    String?,
) -> NativeRelationshipPetProposalVersion {
    override suspend fun invoke(
        snapshot: NativeAuthSessionSnapshot,
        spaceId: String,
        input: RelationshipBindingSetupProposalInput,
        proposalId: String?
    ): NativeRelationshipPetProposalVersion {
        // A null proposalId is forwarded as is. Only the listed input fields are sent.
        return client.createRelationshipPetProposalVersion(
            snapshot = snapshot,
            currentSpaceId = spaceId,
            formationMode = input.formationMode,
            coreIdentityDisplayName = input.coreIdentityDisplayName,
            coreIdentitySpecies = input.coreIdentitySpecies,
            coreIdentityVisualPresetId = input.coreIdentityVisualPresetId,
            recoveryManifestRevision = input.recoveryManifestRevision,
            recoveryChoice = input.recoveryChoice,
            proposalId = proposalId
        )
    }
}
