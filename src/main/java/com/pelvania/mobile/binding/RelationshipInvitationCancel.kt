/*
 * Suspends while the API client cancels one relationship invitation, chosen by its id, under the
 * given session snapshot and pairing nonce, then returns the client's action response.
 */
package com.pelvania.mobile.binding

import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeRelationshipInvitationActionResponse

suspend fun cancelRelationshipInvitation(
  apiClient: NativeAuthApiClient,
  snapshot: NativeAuthSessionSnapshot,
  invitationId: String,
  pairingNonce: String,
): NativeRelationshipInvitationActionResponse =
  apiClient.cancelRelationshipInvitation(snapshot, invitationId, pairingNonce)
