package com.pelvania.mobile.records

import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.mirror.AppMirrorStore

internal class CanonicalMomentItemCall(
  private val apiClient: NativeAuthApiClient,
  private val appMirrorStore: AppMirrorStore,
) : suspend (NativeAuthSessionSnapshot, String, String) -> String {
  override suspend fun invoke(
    snapshot: NativeAuthSessionSnapshot,
    body: String,
    idempotencyKey: String,
  ): String {
    val path = "/life-capsule/moment/items"
    // Map plus lets the right side win, so this idempotency-key replaces a same-named entry from
    // the captured headers. A new reader is built per call.
    return apiClient.postAuthorizedJson(
      session = snapshot,
      path = path,
      body = body,
      headers = capturedLifeAuthorityHeaders(MomentItemMirrorReader(appMirrorStore)) +
        mapOf("idempotency-key" to idempotencyKey),
    )
  }
}
