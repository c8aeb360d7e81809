package com.pelvania.mobile.records

import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.json.simpleJsonObject
import com.pelvania.mobile.json.simpleJsonString
import com.pelvania.mobile.mirror.AppMirrorStore

internal class CanonicalDeleteItemCall(
  private val appMirrorStore: AppMirrorStore,
  private val apiClient: NativeAuthApiClient,
) : suspend (NativeAuthSessionSnapshot, String, String) -> String {
  override suspend fun invoke(
    snapshot: NativeAuthSessionSnapshot,
    itemId: String,
    idempotencyKey: String,
  ): String {
    val path = "/life-capsule/items/${LifeFeaturesTransportRepository.encodePathSegment(itemId)}"
    // itemId travels twice, encoded in the path and again as a JSON string in the DELETE body.
    val body = simpleJsonObject("itemId" to simpleJsonString(itemId))
    // The idempotency key comes after the captured headers, so it wins on an identical key name.
    return apiClient.deleteAuthorizedJson(
      session = snapshot,
      path = path,
      headers = capturedLifeAuthorityHeaders(DeleteItemMirrorReader(appMirrorStore)) +
        mapOf("idempotency-key" to idempotencyKey),
      body = body,
    )
  }
}
