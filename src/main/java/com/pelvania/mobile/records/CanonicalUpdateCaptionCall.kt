package com.pelvania.mobile.records

import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.mirror.AppMirrorStore

internal class CanonicalUpdateCaptionCall(
  private val apiClient: NativeAuthApiClient,
  private val appMirrorStore: AppMirrorStore,
) : suspend (NativeAuthSessionSnapshot, String, String, String) -> String {
  override suspend fun invoke(
    snapshot: NativeAuthSessionSnapshot,
    itemId: String,
    body: String,
    idempotencyKey: String,
  ): String {
    // itemId passes through encodePathSegment before it is joined into the path; the raw value is
    // never interpolated.
    val path = "/life-capsule/setlog/items/${LifeFeaturesTransportRepository.encodePathSegment(itemId)}"
    // Same header order as the POST: the idempotency-key entry comes last and overrides any
    // identical key.
    return apiClient.patchAuthorizedJson(
      session = snapshot,
      path = path,
      body = body,
      headers = capturedLifeAuthorityHeaders(UpdateCaptionMirrorReader(appMirrorStore)) +
        mapOf("idempotency-key" to idempotencyKey),
    )
  }
}
