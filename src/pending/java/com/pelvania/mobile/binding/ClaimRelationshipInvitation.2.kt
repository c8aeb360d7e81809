package com.pelvania.mobile.binding

import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeRelationshipInvitationClaimResponse

class ApiClaimRelationshipInvitation(
    private val client: NativeAuthApiClient
) : suspend (
    NativeAuthSessionSnapshot,
    RelationshipBindingPreview,
    String,
) -> NativeRelationshipInvitationClaimResponse {
    override suspend fun invoke(
        snapshot: NativeAuthSessionSnapshot,
        preview: RelationshipBindingPreview,
        spaceId: String
    ): NativeRelationshipInvitationClaimResponse {
        // An unknown or null relationship type throws IllegalArgumentException here, before any
        // client call.
        val type = requireNotNull(RelationshipBindingType.fromWire(preview.relationshipType)) {
            "请选择绑定关系类型。"
        }
        return client.claimRelationshipInvitation(
            snapshot = snapshot,
            invitationCode = preview.code,
            relationshipType = type.wireValue,
            relationshipLabel = preview.relationshipLabel ?: type.displayLabel,
            spaceId = spaceId
        )
    }
}
