package com.pelvania.mobile.auth

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Each relationship call invokes relationshipBffAuthorityHostProvider again, so a host change
 * takes effect on the next request without rebuilding the client.
 */
class NativeAuthApiClient(
    private val relationshipBffAuthorityHostProvider: () -> String = { "" },
    private val parser: NativeAuthResponseParser = NativeAuthResponseParser(),
) {

    // Both the request and the response parsing run on the IO dispatcher, so callers may invoke
    // this from the main thread.
    suspend fun createCoReadingTake(
        session: NativeAuthSessionSnapshot,
        sessionId: String,
        segmentId: String,
        mediaKey: String,
        durationMs: Int? = null,
        headers: Map<String, String> = emptyMap(),
        offsetMs: Int = 0,
        expectedRevision: Int = 0,
        captureLeaseToken: String? = null,
        idempotencyKey: String? = null,
    ): NativeCoReadingCanonicalTakeMutationResponse = withContext(Dispatchers.IO) {
        // sessionId is sent twice: encoded in the path, so a slash in it cannot change the route,
        // and raw in the body. offsetMs is always sent, even when it is 0, while null optional
        // fields become null values.
        parser.parseCreateCoReadingTakeResponse(
            request(
                path = "/co-reading-sessions/${sessionId.encodePathSegment()}/takes",
                method = "POST",
                body = jsonObject(
                    "sessionId" to jsonString(sessionId),
                    "segmentId" to jsonString(segmentId),
                    "mediaKey" to jsonString(mediaKey),
                    "offsetMs" to offsetMs.toString(),
                    "captureLeaseToken" to captureLeaseToken?.let(::jsonString),
                    "durationMs" to durationMs?.toString(),
                    "expectedRevision" to expectedRevision.takeIf { it > 0 }?.toString(),
                ),
                accessToken = session.accessToken,
                baseUrl = session.baseUrl,
                extraHeaders = headers + idempotencyHeaders(idempotencyKey),
            ),
        )
    }

    // Any expectedRevision of 0 or below, including the default, becomes null and carries no
    // revision value. The same rule applies to the other co-reading calls.
    suspend fun syncCoReadingSessionControl(
        session: NativeAuthSessionSnapshot,
        sessionId: String,
        action: String,
        cursorLineIndex: Int? = null,
        headers: Map<String, String> = emptyMap(),
        expectedRevision: Int = 0,
        cursorSegmentId: String? = null,
        playbackOffsetMs: Int? = null,
        speed: Double? = null,
        idempotencyKey: String? = null,
    ): NativeCoReadingCanonicalSessionMutationResponse = withContext(Dispatchers.IO) {
        // In headers + idempotencyHeaders, the right-hand map wins on a key clash, so an
        // idempotency header replaces a caller header with the same name.
        parser.parseCoReadingSessionMutationResponse(
            request(
                path = "/co-reading-sessions/${sessionId.encodePathSegment()}/control",
                method = "POST",
                body = jsonObject(
                    "action" to jsonString(action),
                    "cursorSegmentId" to cursorSegmentId?.let(::jsonString),
                    "playbackOffsetMs" to playbackOffsetMs?.toString(),
                    "speed" to speed?.toString(),
                    "expectedRevision" to expectedRevision.takeIf { it > 0 }?.toString(),
                ),
                accessToken = session.accessToken,
                baseUrl = session.baseUrl,
                extraHeaders = headers + idempotencyHeaders(idempotencyKey),
            ),
        )
    }

    // A null mixedMediaKey with no explicit intent id leaves workMediaUploadIntentId null.
    suspend fun completeCoReadingSession(
        session: NativeAuthSessionSnapshot,
        sessionId: String,
        mixedMediaKey: String? = null,
        mixedDurationMs: Int? = null,
        headers: Map<String, String> = emptyMap(),
        decision: String = "publish",
        // The mixed media key doubles as the upload intent id unless one is given.
        workMediaUploadIntentId: String? = mixedMediaKey,
        expectedRevision: Int = 0,
        idempotencyKey: String? = null,
    ): NativeCoReadingCanonicalCompleteResponse = withContext(Dispatchers.IO) {
        // The decision string is sent as given, with no trimming or blank fallback.
        parser.parseCompleteCoReadingSessionResponse(
            request(
                path = "/co-reading-sessions/${sessionId.encodePathSegment()}/complete",
                method = "POST",
                body = jsonObject(
                    "decision" to jsonString(decision),
                    "workMediaUploadIntentId" to workMediaUploadIntentId?.let(::jsonString),
                    "mixedDurationMs" to mixedDurationMs?.toString(),
                    "expectedRevision" to expectedRevision.takeIf { it > 0 }?.toString(),
                ),
                accessToken = session.accessToken,
                baseUrl = session.baseUrl,
                extraHeaders = headers + idempotencyHeaders(idempotencyKey),
            ),
        )
    }

    suspend fun previewDevicePairing(
        session: NativeAuthSessionSnapshot,
        pairingCode: String,
        headers: Map<String, String> = emptyMap(),
    ): NativeDevicePairingPreview = withContext(Dispatchers.IO) {
        // The pairing code is trimmed here and in pairDevice, so surrounding whitespace cannot
        // make preview and pairing disagree.
        parser.parseDevicePairingPreview(
            request(
                path = "/devices/pairing-preview",
                method = "POST",
                body = jsonObject("pairingCode" to jsonString(pairingCode.trim())),
                accessToken = session.accessToken,
                baseUrl = session.baseUrl,
                extraHeaders = headers,
            ),
        )
    }

    // Unlike the preview, this call takes no caller headers; only the idempotency headers are
    // attached.
    suspend fun pairDevice(
        session: NativeAuthSessionSnapshot,
        pairingCode: String,
        initialSpaceId: String? = null,
        alias: String? = null,
        pairingMode: String = "ble",
        idempotencyKey: String? = null,
    ): NativeDevicePairingResponse = withContext(Dispatchers.IO) {
        // A blank pairingMode falls back to "ble". A blank initialSpaceId or alias becomes null,
        // the same as leaving it out.
        parser.parseDevicePairingResponse(
            request(
                path = "/devices/pairings",
                method = "POST",
                body = jsonObject(
                    "pairingCode" to jsonString(pairingCode.trim()),
                    "pairingMode" to jsonString(pairingMode.trim().ifEmpty { "ble" }),
                    "initialSpaceId" to initialSpaceId
                        ?.trim()
                        ?.takeIf { it.isNotEmpty() }
                        ?.let(::jsonString),
                    "alias" to alias
                        ?.trim()
                        ?.takeIf { it.isNotEmpty() }
                        ?.let(::jsonString),
                ),
                accessToken = session.accessToken,
                baseUrl = session.baseUrl,
                extraHeaders = idempotencyHeaders(idempotencyKey),
            ),
        )
    }

    suspend fun createRelationshipInvitation(
        session: NativeAuthSessionSnapshot,
        relationshipType: String = "couple",
        relationshipLabel: String? = null,
        idempotencyKey: String? = null,
    ): NativeRelationshipInvitationCreateResponse = withContext(Dispatchers.IO) {
        // Relationship calls ignore session.baseUrl and reuse only its access token, sending it to
        // the relationship base URL.
        parser.parseRelationshipInvitationCreateResponse(
            request(
                path = relationshipBffPath("/relationships/invitations"),
                method = "POST",
                body = jsonObject(
                    "relationshipType" to jsonString(relationshipType.trim().ifEmpty { "couple" }),
                    "relationshipLabel" to relationshipLabel
                        ?.trim()
                        ?.takeIf { it.isNotEmpty() }
                        ?.let(::jsonString),
                ),
                accessToken = session.accessToken,
                baseUrl = requireRelationshipBffBaseUrl(),
                extraHeaders = idempotencyHeaders(idempotencyKey),
                baseUrlAuthorityHostOverride = relationshipBffAuthorityHostProvider(),
            ),
        )
    }

    suspend fun createRelationshipInvitationByPhone(
        session: NativeAuthSessionSnapshot,
        phoneNumber: String,
        relationshipType: String,
        relationshipLabel: String? = null,
        idempotencyKey: String? = null,
    ): NativeRelationshipInvitationClaimResponse = withContext(Dispatchers.IO) {
        // A blank relationshipType falls back to "partner" here, not to "couple" as in
        // createRelationshipInvitation.
        parser.parseRelationshipInvitationClaimResponse(
            request(
                path = relationshipBffPath("/users/me/relationships/invitations/by-phone"),
                method = "POST",
                body = jsonObject(
                    "phoneNumber" to jsonString(phoneNumber.trim()),
                    "relationshipType" to jsonString(relationshipType.trim().ifEmpty { "partner" }),
                    "relationshipLabel" to relationshipLabel
                        ?.trim()
                        ?.takeIf { it.isNotEmpty() }
                        ?.let(::jsonString),
                ),
                accessToken = session.accessToken,
                baseUrl = requireRelationshipBffBaseUrl(),
                extraHeaders = idempotencyHeaders(idempotencyKey),
                baseUrlAuthorityHostOverride = relationshipBffAuthorityHostProvider(),
            ),
        )
    }

    suspend fun listRelationshipInvitations(
        session: NativeAuthSessionSnapshot,
        status: String = "open",
        role: String = "all",
        limit: Int = 20,
    ): List<NativeRelationshipInvitationParticipant> = withContext(Dispatchers.IO) {
        // A blank status or role falls back to its default before being query-encoded. limit is
        // sent unchecked, so 0 or a negative value reaches the server as is.
        parser.parseRelationshipInvitationListResponse(
            request(
                path = relationshipBffPath("/relationships/invitations") +
                    "?status=${encodeQueryParam(status.trim().ifEmpty { "open" })}" +
                    "&role=${encodeQueryParam(role.trim().ifEmpty { "all" })}" +
                    "&limit=$limit",
                method = "GET",
                accessToken = session.accessToken,
                baseUrl = requireRelationshipBffBaseUrl(),
                baseUrlAuthorityHostOverride = relationshipBffAuthorityHostProvider(),
            ),
        )
    }

    suspend fun previewRelationshipInvitation(
        session: NativeAuthSessionSnapshot,
        code: String,
    ): NativeRelationshipInvitationPreviewResponse = withContext(Dispatchers.IO) {
        // Only the trimmed code is sent. The request carries no idempotency key.
        parser.parseRelationshipInvitationPreviewResponse(
            request(
                path = relationshipBffPath("/relationships/invitations/preview"),
                method = "POST",
                body = jsonObject("code" to jsonString(code.trim())),
                accessToken = session.accessToken,
                baseUrl = requireRelationshipBffBaseUrl(),
                baseUrlAuthorityHostOverride = relationshipBffAuthorityHostProvider(),
            ),
        )
    }

}
