/*
 * Suspends while the API client revokes one relationship invitation, chosen by its id, under the
 * session snapshot and pairing nonce, returning the same action response type as cancel.
 */
package com.pelvania.mobile.binding

import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeRelationshipInvitationActionResponse

suspend fun revokeRelationshipInvitation(
  apiClient: NativeAuthApiClient,
  snapshot: NativeAuthSessionSnapshot,
  invitationId: String,
  pairingNonce: String,
): NativeRelationshipInvitationActionResponse =
  apiClient.revokeRelationshipInvitation(snapshot, invitationId, pairingNonce)
