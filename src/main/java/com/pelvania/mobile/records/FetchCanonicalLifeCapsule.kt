/*
 * Fetches one day's canonical life capsule and the life capsule settings, then wraps both in a
 * single JSON string. The segment id and authority headers are read from the app mirror store once
 * and reused for both authorized GET calls, which run one after the other.
 */
package com.pelvania.mobile.records

import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.mirror.AppMirrorStore
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONObject

internal suspend fun fetchCanonicalLifeCapsule(
    snapshot: NativeAuthSessionSnapshot,
    appMirrorStore: AppMirrorStore,
    apiClient: NativeAuthApiClient,
): String {
    // The ISO yyyy-MM-dd date follows the Shanghai calendar day, not the device's zone.
    val date = LocalDate.now(ZoneId.of("Asia/Shanghai")).toString()
    val segmentId = capturedLifeRelationshipSegmentId(appMirrorStore::read)
    val headers = capturedLifeAuthorityHeaders(appMirrorStore::read)
    val dayJson = apiClient.getAuthorizedJson(
        snapshot,
        LifeFeaturesTransportRepository.canonicalLifeCapsuleDayPath(date, segmentId),
        headers,
    )
    val settingsJson = apiClient.getAuthorizedJson(
        snapshot,
        "/life-capsule/settings",
        headers,
    )
    // Both bodies are parsed here, so a response that is not a JSON object throws.
    return JSONObject()
        .put("canonicalDay", JSONObject(dayJson))
        .put("canonicalSettings", JSONObject(settingsJson))
        .toString()
}
