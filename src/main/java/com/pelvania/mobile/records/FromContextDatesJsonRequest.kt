package com.pelvania.mobile.records

/**
 * Authorized GET of the life-capsule dates for a space: the relationship segment id and the
 * authority headers are captured from the current mirror snapshot at invocation time.
 */
internal class FromContextDatesJsonRequest(
    private val appMirrorStore: com.pelvania.mobile.mirror.AppMirrorStore,
    private val apiClient: com.pelvania.mobile.auth.NativeAuthApiClient,
) : suspend (com.pelvania.mobile.auth.NativeAuthSessionSnapshot, String) -> String {
    override suspend operator fun invoke(
        snapshot: com.pelvania.mobile.auth.NativeAuthSessionSnapshot,
        spaceSegmentId: String,
    ): String {
        // Built on each call so the segment id comes from the mirror as it is now, not as it was
        // when this request object was created.
        val relationshipReadSource = DatesRelationshipSegmentIdMirrorReader(
            appMirrorStore = appMirrorStore,
        )
        val relationshipSegmentId = capturedLifeRelationshipSegmentId(source = relationshipReadSource)
        val requestPath = LifeFeaturesTransportRepository.canonicalLifeCapsuleDatesPath(
            month = spaceSegmentId,
            relationshipSegmentId = relationshipSegmentId,
        )
        // Authority headers are also captured on each call, after the path, from their own read
        // source.
        val requiredHeaders = capturedLifeAuthorityHeaders(
            source = DatesHeadersMirrorReader(
                appMirrorStore = appMirrorStore,
            ),
        )
        return apiClient.getAuthorizedJson(
            session = snapshot,
            path = requestPath,
            headers = requiredHeaders,
        )
    }
}
