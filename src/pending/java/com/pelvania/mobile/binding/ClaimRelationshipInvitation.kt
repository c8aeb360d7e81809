package com.pelvania.mobile.binding

import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeRelationshipInvitationClaimResponse

internal suspend fun claimRelationshipInvitation(
    apiClient: NativeAuthApiClient,
    snapshot: NativeAuthSessionSnapshot,
    preview: RelationshipBindingPreview,
    idempotencyKey: String,
): NativeRelationshipInvitationClaimResponse {
    // Fails with IllegalArgumentException before any network call if the preview's type string
    // isn't a known wire value.
    val type = requireNotNull(RelationshipBindingType.fromWire(preview.relationshipType)) {
        "请选择绑定关系类型。"
    }
    // Sends the canonical type.wireValue, not the raw preview string. A null label falls back to
    // the type's display label.
    return apiClient.claimRelationshipInvitation(
        snapshot = snapshot,
        code = preview.code,
        relationshipType = type.wireValue,
        relationshipLabel = preview.relationshipLabel ?: type.displayLabel,
        idempotencyKey = idempotencyKey,
    )
}
