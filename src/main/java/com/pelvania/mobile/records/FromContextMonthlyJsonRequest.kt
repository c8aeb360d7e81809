package com.pelvania.mobile.records

import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.mirror.AppMirrorStore

/**
 * Authorized GET of the life-capsule monthly view for a space: the relationship segment id is
 * captured from the current mirror snapshot, the path is built through
 * canonicalLifeCapsuleMonthlyViewPath, and the authority headers are captured for
 * apiClient.getAuthorizedJson.
 */
internal class FromContextMonthlyJsonRequest(
    private val appMirrorStore: AppMirrorStore,
    private val apiClient: NativeAuthApiClient,
) : suspend (NativeAuthSessionSnapshot, String, Int) -> String {
    /**
     * productMonth and weekday go to the path builder as given; it checks the month format.
     */
    override suspend operator fun invoke(
        snapshot: NativeAuthSessionSnapshot,
        productMonth: String,
        weekday: Int,
    ): String {
        // A new read source per call keeps the segment id in step with the mirror at invocation
        // time.
        val relationshipReadSource = MonthlyRelationshipReadSource(
            store = appMirrorStore,
        )
        val relationshipSegmentId = capturedLifeRelationshipSegmentId(source = relationshipReadSource)
        val requestPath = LifeFeaturesTransportRepository.canonicalLifeCapsuleMonthlyViewPath(
            productMonth = productMonth,
            weekday = weekday,
            relationshipSegmentId = relationshipSegmentId,
        )
        // Headers are captured after the path, from a separate read source over the same store.
        val requiredHeaders = capturedLifeAuthorityHeaders(
            source = MonthlyAuthorityReadSource(
                store = appMirrorStore,
            ),
        )
        return apiClient.getAuthorizedJson(
            session = snapshot,
            path = requestPath,
            headers = requiredHeaders,
        )
    }
}
