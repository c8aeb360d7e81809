/*
 * Unpairs a relationship using authority headers taken from the stored app mirror, not from the
 * caller.
 */
package com.pelvania.mobile.binding

import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeRelationshipUnpairResponse
import com.pelvania.mobile.mirror.AppMirrorStore

/**
 * Reads the store once per call, so the headers match the mirror at that moment; the request then
 * goes through unpairRelationshipWithHeaders.
 */
suspend fun unpairRelationshipWithStore(
  apiClient: NativeAuthApiClient,
  store: AppMirrorStore,
  snapshot: NativeAuthSessionSnapshot,
  directMessageId: String,
  pairingNonce: String,
): NativeRelationshipUnpairResponse =
  unpairRelationshipWithHeaders(
    apiClient,
    snapshot,
    directMessageId,
    pairingNonce,
    store.read().relationshipAuthorityHeaders(),
  )
