package com.pelvania.mobile.auth

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Each public call switches to Dispatchers.IO before issuing its request. The shared parser turns
 * the response body into the returned type.
 */
class NativeAuthApiClient internal constructor(
    private val parser: NativeAuthResponseParser
) {
    /**
     * Records one pet diary feedback action after validating the diary id,
     * the feedback type, the target modules and the idempotency key.
     */
    suspend fun recordPetDiaryFeedback(
        session: NativeAuthSessionSnapshot,
        diaryId: String,
        feedbackType: String,
        targetModules: List<String>,
        idempotencyKey: String
    ): NativePetDiaryFeedback = withContext(Dispatchers.IO) {
        // All validation runs before any request is built. Bad input throws
        // IllegalArgumentException from require and never reaches the network.
        val normalizedDiaryId = requirePetDiaryIdentifier(diaryId, "diaryId")
        // Matching is exact and case-sensitive after trimming, so "Like" is rejected.
        val normalizedFeedbackType = feedbackType.trim().also {
            require(it == "like" || it == "inaccurate") { "feedbackType must be like or inaccurate" }
        }
        val normalizedTargets = targetModules.map { it.trim() }
        // Targets are trimmed before the duplicate check, so " chat" and "chat" count as the same
        // module. An empty list passes. The size and uniqueness check runs before the emptiness
        // and allow-list checks, so five blank entries fail with the "at most four" message.
        require(normalizedTargets.size <= 4 && normalizedTargets.distinct().size == normalizedTargets.size) {
            "targetModules must contain at most four unique values"
        }
        normalizedTargets.forEach {
            require(it.isNotEmpty()) { "targetModules must not contain empty values" }
        }
        normalizedTargets.forEach {
            require(it in PET_DIARY_FEEDBACK_TARGET_MODULES) { "targetModules contains an unsupported module" }
        }
        // Unlike the co-reading calls, this key is mandatory. It is validated and sent through
        // idempotencyHeaders, not the request's idempotencyKey parameter.
        val normalizedIdempotencyKey = requireIdempotencyKey(idempotencyKey)
        val payload = jsonObject(
            "feedbackType" to jsonString(normalizedFeedbackType),
            "targetModules" to jsonStringArray(normalizedTargets)
        )
        val body = request(
            path = "/pet-diaries/${encodePathSegment(normalizedDiaryId)}/feedback",
            method = "POST",
            body = payload,
            accessToken = session.accessToken,
            baseUrl = session.baseUrl,
            headers = idempotencyHeaders(normalizedIdempotencyKey)
        )
        parser.parsePetDiaryFeedback(body)
    }

    /**
     * Lists the device endpoints of the signed-in account.
     */
    suspend fun listDevices(
        session: NativeAuthSessionSnapshot
    ): List<NativeDeviceEndpoint> = withContext(Dispatchers.IO) {
        parser.parseDeviceEndpointList(
            request("/devices", "GET", accessToken = session.accessToken, baseUrl = session.baseUrl)
        )
    }

    /**
     * Always fails: product delivery preferences have no published contract yet,
     * so this throws the PRODUCT_PREFERENCES_CONTRACT_BLOCKED error.
     */
    suspend fun updatePreferences(
        session: NativeAuthSessionSnapshot,
        notificationsEnabled: Boolean,
        callsEnabled: Boolean,
        callRingingTimeoutSec: Int? = null
    ): NativeAccountPreferences = withContext(Dispatchers.IO) {
        throw productPreferencesContractBlocked()
    }

    /**
     * Built locally. No request is sent, so callers get this 501 without a server round trip.
     */
    private fun productPreferencesContractBlocked(): NativeAuthApiException {
        return NativeAuthApiException(
            statusCode = 501,
            message = "Product delivery preferences require a published BFF/Core contract before Android can read or update them.",
            errorCode = "PRODUCT_PREFERENCES_CONTRACT_BLOCKED"
        )
    }

    /**
     * Opens a call in a space. The body carries the space contract version alongside the media
     * mode and the derived activity type.
     */
    suspend fun createCallSession(
        session: NativeAuthSessionSnapshot,
        spaceId: String,
        mediaMode: String,
        activityType: String? = null,
        coReadingSessionId: String? = null,
        headers: Map<String, String> = emptyMap()
    ): NativeCallSession = withContext(Dispatchers.IO) {
        // An explicit non-blank activityType wins. Otherwise a non-blank coReadingSessionId gives
        // "co_reading" and anything else gives "other". For example, (null, " s1 ") gives
        // "co_reading", and ("  ", null) gives "other".
        val normalizedActivityType = activityType?.trim()?.takeIf { it.isNotEmpty() }
            ?: if (coReadingSessionId?.trim()?.isNotEmpty() == true) "co_reading" else "other"
        val body = jsonObject(
            "contractVersion" to jsonString(SPACE_VERSION),
            "mediaMode" to jsonString(mediaMode),
            "activityType" to jsonString(normalizedActivityType),
            "coReadingSessionId" to (coReadingSessionId?.let { jsonString(it) } ?: "null")
        )
        val response = request(
            path = "/spaces/${encodePathSegment(spaceId)}/call-sessions",
            method = "POST",
            body = body,
            accessToken = session.accessToken,
            baseUrl = session.baseUrl,
            headers = headers
        )
        parser.parseCallSession(response)
    }

    suspend fun acceptCallSession(
        session: NativeAuthSessionSnapshot,
        callSessionId: String,
        headers: Map<String, String> = emptyMap()
    ): NativeCallSession = withContext(Dispatchers.IO) {
        // Accept, reject, cancel, join and leave differ only in the path verb. Each sends just the
        // contract version and parses the same call-session shape.
        val response = request(
            path = "/call-sessions/${encodePathSegment(callSessionId)}/accept",
            method = "POST",
            body = jsonObject("contractVersion" to jsonString(SPACE_VERSION)),
            accessToken = session.accessToken,
            baseUrl = session.baseUrl,
            headers = headers
        )
        parser.parseCallSession(response)
    }

    suspend fun rejectCallSession(
        session: NativeAuthSessionSnapshot,
        callSessionId: String,
        headers: Map<String, String> = emptyMap()
    ): NativeCallSession = withContext(Dispatchers.IO) {
        val response = request(
            path = "/call-sessions/${encodePathSegment(callSessionId)}/reject",
            method = "POST",
            body = jsonObject("contractVersion" to jsonString(SPACE_VERSION)),
            accessToken = session.accessToken,
            baseUrl = session.baseUrl,
            headers = headers
        )
        parser.parseCallSession(response)
    }

    suspend fun cancelCallSession(
        session: NativeAuthSessionSnapshot,
        callSessionId: String,
        headers: Map<String, String> = emptyMap()
    ): NativeCallSession = withContext(Dispatchers.IO) {
        val response = request(
            path = "/call-sessions/${encodePathSegment(callSessionId)}/cancel",
            method = "POST",
            body = jsonObject("contractVersion" to jsonString(SPACE_VERSION)),
            accessToken = session.accessToken,
            baseUrl = session.baseUrl,
            headers = headers
        )
        parser.parseCallSession(response)
    }

    suspend fun joinCallSession(
        session: NativeAuthSessionSnapshot,
        callSessionId: String,
        headers: Map<String, String> = emptyMap()
    ): NativeCallSession = withContext(Dispatchers.IO) {
        val response = request(
            path = "/call-sessions/${encodePathSegment(callSessionId)}/join",
            method = "POST",
            body = jsonObject("contractVersion" to jsonString(SPACE_VERSION)),
            accessToken = session.accessToken,
            baseUrl = session.baseUrl,
            headers = headers
        )
        parser.parseCallSession(response)
    }

    suspend fun leaveCallSession(
        session: NativeAuthSessionSnapshot,
        callSessionId: String,
        headers: Map<String, String> = emptyMap()
    ): NativeCallSession = withContext(Dispatchers.IO) {
        val response = request(
            path = "/call-sessions/${encodePathSegment(callSessionId)}/leave",
            method = "POST",
            body = jsonObject("contractVersion" to jsonString(SPACE_VERSION)),
            accessToken = session.accessToken,
            baseUrl = session.baseUrl,
            headers = headers
        )
        parser.parseCallSession(response)
    }

    suspend fun createCoReadingCard(
        session: NativeAuthSessionSnapshot,
        spaceId: String,
        entrySource: String,
        contentId: String? = null,
        headers: Map<String, String> = emptyMap(),
        idempotencyKey: String? = null
    ): NativeCoReadingCanonicalCardMutationResponse = withContext(Dispatchers.IO) {
        // contentId is optional. When absent it is sent as JSON null, not left out of the body.
        val body = jsonObject(
            "contentVersion" to jsonString(CO_READING_CONTENT_VERSION),
            "entrySource" to jsonString(entrySource),
            "contentId" to (contentId?.let { jsonString(it) } ?: "null")
        )
        val response = request(
            path = "/co-reading/cards",
            method = "POST",
            body = body,
            accessToken = session.accessToken,
            baseUrl = session.baseUrl,
            headers = headers,
            idempotencyKey = idempotencyKey
        )
        parser.parseCoReadingCanonicalCardMutationResponse(response)
    }

    suspend fun refreshCoReadingCard(
        session: NativeAuthSessionSnapshot,
        cardId: String,
        excludeContentIds: List<String> = emptyList(),
        headers: Map<String, String> = emptyMap(),
        expectedRevision: Int = 0,
        idempotencyKey: String? = null
    ): NativeCoReadingCanonicalCardMutationResponse = withContext(Dispatchers.IO) {
        val body = jsonObject(
            "targetModules" to jsonStringArray(listOf("co_reading")),
            "expectedUpdatedAt" to "null",
            "expectedRevision" to expectedRevision.toString(),
            "excludeContentIds" to jsonStringArray(excludeContentIds)
        )
        val response = request(
            path = "/co-reading/cards/${encodePathSegment(cardId)}/refresh",
            method = "POST",
            body = body,
            accessToken = session.accessToken,
            baseUrl = session.baseUrl,
            headers = headers,
            idempotencyKey = idempotencyKey
        )
        parser.parseCoReadingCanonicalCardMutationResponse(response)
    }

    suspend fun createCoReadingSession(
        session: NativeAuthSessionSnapshot,
        cardId: String,
        mode: String,
        headers: Map<String, String> = emptyMap(),
        idempotencyKey: String? = null
    ): NativeCoReadingCanonicalSessionMutationResponse = withContext(Dispatchers.IO) {
        // Sessions carry their own content version, separate from the one used when creating a
        // card.
        val body = jsonObject(
            "contentVersion" to jsonString(CO_READING_SESSION_VERSION),
            "mode" to jsonString(mode)
        )
        val response = request(
            path = "/co-reading/cards/${encodePathSegment(cardId)}/sessions",
            method = "POST",
            body = body,
            accessToken = session.accessToken,
            baseUrl = session.baseUrl,
            headers = headers,
            idempotencyKey = idempotencyKey
        )
        parser.parseCoReadingCanonicalSessionMutationResponse(response)
    }

    suspend fun getCoReadingSessionContent(
        session: NativeAuthSessionSnapshot,
        sessionId: String,
        headers: Map<String, String> = emptyMap()
    ): NativeCoReadingCanonicalSessionContentResponse = withContext(Dispatchers.IO) {
        val response = request(
            path = "/co-reading/sessions/${encodePathSegment(sessionId.trim())}/content",
            method = "GET",
            accessToken = session.accessToken,
            baseUrl = session.baseUrl,
            headers = headers
        )
        parser.parseCoReadingCanonicalSessionContentResponse(response)
    }

}
