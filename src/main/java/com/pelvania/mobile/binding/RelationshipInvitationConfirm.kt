/*
 * Suspends while the API client confirms one relationship invitation, chosen by its id and
 * invitation code, under the given session snapshot and pairing nonce, then returns the client's
 * confirm response.
 */
package com.pelvania.mobile.binding

import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeRelationshipInvitationConfirmResponse

suspend fun confirmRelationshipInvitation(
  apiClient: NativeAuthApiClient,
  snapshot: NativeAuthSessionSnapshot,
  invitationId: String,
  invitationCode: String,
  pairingNonce: String,
): NativeRelationshipInvitationConfirmResponse =
  apiClient.confirmRelationshipInvitation(snapshot, invitationId, invitationCode, pairingNonce)
