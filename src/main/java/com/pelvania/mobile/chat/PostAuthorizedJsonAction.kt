/*
 * Sends an authorized JSON POST through the API client, merging relationship headers taken from
 * the mirror store with the caller's headers.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.mirror.AppMirrorStore

private class PostAuthorizedJsonAction(
  private val apiClient: NativeAuthApiClient,
  private val appMirrorStore: AppMirrorStore,
) : suspend (NativeAuthSessionSnapshot, String, String, Map<String, String>) -> String {
  /**
   * Default headers are rebuilt on every call, so changes in the mirror store affect the next
   * post; the client's response string is returned as is.
   */
  override suspend fun invoke(
    snapshot: NativeAuthSessionSnapshot,
    path: String,
    body: String,
    headers: Map<String, String>,
  ): String {
    // Caller-supplied headers override the relationship defaults.
    return apiClient.postAuthorizedJson(
      session = snapshot,
      path = path,
      body = body,
      headers = PairChatPelvaniaRepository.relationshipHeaders(appMirrorStore) + headers,
    )
  }
}
