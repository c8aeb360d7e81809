/*
 * Claims a relationship invitation from a binding preview, through a top-level function or an
 * injectable function-typed class, resolving the preview's wire type before calling the API
 * client.
 */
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
    // Throws IllegalArgumentException with the shown message when the wire type is unknown or
    // null, so no request is sent without a resolved type.
    val type = requireNotNull(RelationshipBindingType.fromWire(preview.relationshipType)) {
        "请选择绑定关系类型。"
    }
    // When the preview has no custom label, the type's display label is sent instead.
    return apiClient.claimRelationshipInvitation(
        session = snapshot,
        code = preview.code,
        relationshipType = type.wireValue,
        relationshipLabel = preview.relationshipLabel ?: type.displayLabel,
        idempotencyKey = idempotencyKey,
    )
}

/**
 * Implements the suspend function type so callers can inject it; it applies the same type check
 * and label fallback as the top-level function.
 */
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
        val type = requireNotNull(RelationshipBindingType.fromWire(preview.relationshipType)) {
            "请选择绑定关系类型。"
        }
        return client.claimRelationshipInvitation(
            snapshot,
            preview.code,
            type.wireValue,
            preview.relationshipLabel ?: type.displayLabel,
            spaceId
        )
    }
}
