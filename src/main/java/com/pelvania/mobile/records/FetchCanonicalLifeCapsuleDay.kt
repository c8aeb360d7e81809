/*
 * Fetches one day's canonical life capsule as raw JSON text. It uses the given date or, by
 * default, today's date in Asia/Shanghai. The path is built from the date and the segment id read
 * from the app mirror store.
 */
package com.pelvania.mobile.records

import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.mirror.AppMirrorStore
import java.time.LocalDate
import java.time.ZoneId

internal suspend fun fetchCanonicalLifeCapsuleDay(
    snapshot: NativeAuthSessionSnapshot,
    apiClient: NativeAuthApiClient,
    appMirrorStore: AppMirrorStore,
    date: String = LocalDate.now(ZoneId.of("Asia/Shanghai")).toString(),
): String {
    val segmentId = capturedLifeRelationshipSegmentId(appMirrorStore::read)
    val path = LifeFeaturesTransportRepository.canonicalLifeCapsuleDayPath(date, segmentId)
    val headers = capturedLifeAuthorityHeaders(appMirrorStore::read)
    // The response text is returned unparsed.
    return apiClient.getAuthorizedJson(
        snapshot,
        path,
        headers,
    )
}
