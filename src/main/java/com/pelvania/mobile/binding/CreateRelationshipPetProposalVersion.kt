/*
 * Creates a new relationship pet proposal version by copying each field of a setup proposal input
 * into the API client call, through either a top-level function or an injectable function-typed
 * class. Neither path validates or transforms the input.
 */
package com.pelvania.mobile.binding

import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeRelationshipPetProposalVersion

/**
 * The invitation UUID is sent as the setup id, so callers must pass the setup's invitation
 * identifier here.
 */
suspend fun createRelationshipPetProposalVersion(
    apiClient: NativeAuthApiClient,
    snapshot: NativeAuthSessionSnapshot,
    invitationUuid: String,
    input: RelationshipBindingSetupProposalInput,
    idempotencyKey: String,
): NativeRelationshipPetProposalVersion =
    apiClient.createRelationshipPetProposalVersion(
        session = snapshot,
        setupId = invitationUuid,
        formationMode = input.formationMode,
        coreIdentityDisplayName = input.coreIdentityDisplayName,
        coreIdentitySpecies = input.coreIdentitySpecies,
        coreIdentityVisualPresetId = input.coreIdentityVisualPresetId,
        recoveryManifestRevision = input.recoveryManifestRevision,
        recoveryChoice = input.recoveryChoice,
        idempotencyKey = idempotencyKey,
    )

/**
 * The fourth argument is nullable and becomes the idempotency key, so the client call accepts a
 * request with no key.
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
        // Here spaceId fills setupId, while the top-level function fills it from an invitation
        // UUID.
        return client.createRelationshipPetProposalVersion(
            session = snapshot,
            setupId = spaceId,
            formationMode = input.formationMode,
            coreIdentityDisplayName = input.coreIdentityDisplayName,
            coreIdentitySpecies = input.coreIdentitySpecies,
            coreIdentityVisualPresetId = input.coreIdentityVisualPresetId,
            recoveryManifestRevision = input.recoveryManifestRevision,
            recoveryChoice = input.recoveryChoice,
            idempotencyKey = proposalId
        )
    }
}
