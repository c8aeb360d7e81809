/*
 * Builds request paths and headers for reading a relationship ring and posting feedback on it. It
 * sends them through an injected suspend call, or through the shared NativeAuthApiClient when no
 * call is injected or the call returns null. Both methods use a path under
 * /relationship-history/{segment} when the surface is HISTORY and a root path otherwise. Each
 * operation needs at least one transport; with neither, the call throws IllegalArgumentException.
 */
package com.pelvania.mobile.relationshipring

import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

class NativeRelationshipRingApiClient(
    private val apiClient: NativeAuthApiClient? = null,
    private val getAuthorizedJsonCall:
        (suspend (session: NativeAuthSessionSnapshot, path: String) -> String?)? = null,
    private val postAuthorizedJsonCall:
        (suspend (
            session: NativeAuthSessionSnapshot,
            path: String,
            requestJson: String,
            headers: Map<String, String>,
        ) -> String?)? = null,
) : RelationshipRingApi {
    override suspend fun getRelationshipRing(
        session: NativeAuthSessionSnapshot,
        query: RelationshipRingQuery,
    ): String {
        val path = buildString {
            if (query.surface == RelationshipRingSurface.HISTORY) {
                append("/relationship-history/")
                // A HISTORY query must carry a segment id; a null id throws
                // IllegalArgumentException before any request is made.
                append(encodePathValue(requireNotNull(query.relationshipSegmentId)))
                append("/relationship-ring")
            } else {
                append("/relationship-ring")
            }
            // viewLevel is always sent, so later parameters can simply start with "&".
            append("?viewLevel=")
            append(encodeQueryValue(query.viewLevel.wireValue))
            // A blank anchorDate is dropped: for " ", the path ends at the viewLevel parameter.
            query.anchorDate?.trim()?.takeIf { it.isNotEmpty() }?.let {
                append("&anchorDate=")
                append(encodeQueryValue(it))
            }
        }
        // Falls back to apiClient when no call is injected or the injected call yields null.
        return getAuthorizedJsonCall?.invoke(session, path)
            ?: requireNotNull(apiClient) {
                "NativeRelationshipRingApiClient requires either apiClient or getAuthorizedJsonCall"
            }.getAuthorizedJson(session, path)
    }

    override suspend fun submitRelationshipRingFeedback(
        session: NativeAuthSessionSnapshot,
        feedback: RelationshipRingFeedback,
    ): String {
        val path = if (feedback.surface == RelationshipRingSurface.HISTORY) {
            "/relationship-history/" +
                encodePathValue(requireNotNull(feedback.relationshipSegmentId)) +
                "/relationship-ring/feedback"
        } else {
            "/relationship-ring/feedback"
        }
        val headers = buildMap {
            // The idempotency key is always sent.
            put("Idempotency-Key", feedback.idempotencyKey)
            // The client-version header is added only when non-blank, and it is sent trimmed.
            feedback.clientVersion?.trim()?.takeIf { it.isNotEmpty() }?.let {
                put("X-Pelvania-Client-Version", it)
            }
        }
        // requestJson() is called again if the injected call returns null and the request falls
        // back to apiClient.
        return postAuthorizedJsonCall?.invoke(
            session,
            path,
            feedback.requestJson(),
            headers,
        ) ?: requireNotNull(apiClient) {
            "NativeRelationshipRingApiClient requires either apiClient or postAuthorizedJsonCall"
        }.postAuthorizedJson(
            session,
            path,
            feedback.requestJson(),
            headers,
        )
    }
}
