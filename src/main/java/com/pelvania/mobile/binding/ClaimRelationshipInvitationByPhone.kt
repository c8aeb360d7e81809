/*
 * Sends a phone-number relationship invitation by passing every argument straight to the client's
 * createRelationshipInvitationByPhone, with no validation, and returns its response, typed as a
 * claim response, unchanged.
 */
package com.pelvania.mobile.binding

import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeRelationshipInvitationClaimResponse

suspend fun claimRelationshipInvitationByPhone(
    apiClient: NativeAuthApiClient,
    snapshot: NativeAuthSessionSnapshot,
    phoneNumber: String,
    inviteePetDisplayName: String,
    inviteesRelationshipSummary: String,
    idempotencyKey: String,
): NativeRelationshipInvitationClaimResponse =
    apiClient.createRelationshipInvitationByPhone(
        snapshot,
        phoneNumber,
        inviteePetDisplayName,
        inviteesRelationshipSummary,
        idempotencyKey,
    )
