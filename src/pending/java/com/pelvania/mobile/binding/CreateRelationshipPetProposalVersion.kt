package com.pelvania.mobile.binding

import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeRelationshipPetProposalVersion

/**
 * Flattens the input into separate client parameters. A field added to
 * RelationshipBindingSetupProposalInput is not sent until it is also passed here.
 */
suspend fun createRelationshipPetProposalVersion(
    apiClient: NativeAuthApiClient,
    snapshot: NativeAuthSessionSnapshot,
    invitationUuid: String,
    input: RelationshipBindingSetupProposalInput,
    idempotencyKey: String,
): NativeRelationshipPetProposalVersion =
    apiClient.createRelationshipPetProposalVersion(
        snapshot = snapshot,
        invitationUuid = invitationUuid,
        formationMode = input.formationMode,
        coreIdentityDisplayName = input.coreIdentityDisplayName,
        coreIdentitySpecies = input.coreIdentitySpecies,
        coreIdentityVisualPresetId = input.coreIdentityVisualPresetId,
        recoveryManifestRevision = input.recoveryManifestRevision,
        recoveryChoice = input.recoveryChoice,
        idempotencyKey = idempotencyKey,
    )
