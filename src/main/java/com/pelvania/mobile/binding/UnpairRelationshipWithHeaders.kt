/*
 * Suspends while the API client unpairs the relationship tied to a direct message id, then returns
 * its unpair response.
 */
package com.pelvania.mobile.binding

import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeRelationshipUnpairResponse

/**
 * The caller builds the authority header map, and it is passed to the client as given.
 */
suspend fun unpairRelationshipWithHeaders(
  apiClient: NativeAuthApiClient,
  snapshot: NativeAuthSessionSnapshot,
  directMessageId: String,
  pairingNonce: String,
  authorityHeaders: Map<String, String>,
): NativeRelationshipUnpairResponse =
  apiClient.unpairRelationship(snapshot, directMessageId, pairingNonce, authorityHeaders)
