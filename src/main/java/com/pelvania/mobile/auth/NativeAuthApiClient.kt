/*
 * Sends the app's authorized HTTP calls for accounts, spaces, pet diaries, call sessions,
 * co-reading, device pairing and relationship setup, and hands each response body to
 * NativeAuthResponseParser. Every network call funnels into request, or requestBytes for binary
 * reads, which first offers the call to the debug mock backend and then resolves a base URL and
 * builds headers. It then opens an HttpURLConnection with TLS adjustments for IPv4-literal hosts
 * and a bundled CA, turns non-2xx replies into NativeAuthApiException, and wraps other transport
 * failures in IllegalStateException with a readable message. Relationship BFF paths use their own
 * base URL and TLS authority host, and carry an app attestation header. Top-level helpers build
 * header-name lists for logs, TLS socket factories and trust managers, an OkHttp client, error
 * text and canonical co-reading request bodies.
 */
package com.pelvania.mobile.auth

import android.util.Log
import com.pelvania.mobile.debug.NativeDebugMockBackend
import com.pelvania.mobile.json.simpleJsonObject
import com.pelvania.mobile.json.simpleJsonString
import com.pelvania.mobile.network.MobileCoreApiTransport
import com.platform.sdk.core.PlatformAppAttestationProvider
import com.platform.sdk.core.PlatformAppAttestationRequest
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.io.OutputStreamWriter
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.Socket
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import java.net.UnknownHostException
import java.nio.charset.StandardCharsets
import java.security.KeyStore
import java.security.MessageDigest
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.time.LocalDate
import java.util.Locale
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLProtocolException
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import org.json.JSONObject

/**
 * Each provider lambda is called again on every request, so base URLs, authority hosts, the
 * endpoint id and profile headers can change between calls without rebuilding the client.
 * debugCaPem is read only once, at construction, into debugCaSocketFactory; null or an empty array
 * leaves the connection's own socket factory in place. With the default NONE attestation provider,
 * a relationship BFF request that is not answered by the debug mock fails its check in
 * buildRelationshipBffRequestHeaders.
 */
class NativeAuthApiClient(
    private val baseUrlProvider: () -> String,
    private val authorityHostProvider: () -> String = { "" },
    private val endpointIdProvider: () -> String,
    internal val parser: NativeAuthResponseParser = NativeAuthResponseParser(),
    debugCaPem: ByteArray? = null,
    private val platformProfileHeadersProvider: () -> Map<String, String> = { emptyMap() },
    private val relationshipBffBaseUrlProvider: () -> String = { "" },
    internal val relationshipBffAuthorityHostProvider: () -> String = { "" },
    private val appAttestationProvider: PlatformAppAttestationProvider = PlatformAppAttestationProvider.NONE,
) {
    // Shares baseUrlProvider with this client; request and requestBytes use it to resolve the
    // default base URL, build the header map and join a path onto a base URL.
    private val coreApiTransport = MobileCoreApiTransport(baseUrlProvider)
    // Built at construction, so a PEM that parses to no X.509 certificate makes loadCertificates
    // throw from the constructor rather than from the first request.
    private val debugCaSocketFactory: SSLSocketFactory? = buildDebugCaSocketFactory(debugCaPem)

    // Gives 410 with code LEGACY_CORE_AUTH_DISABLED and names the calling operation in the
    // message. The Nothing return type lets the stubbed auth methods below use it as their whole
    // body.
    private fun unsupportedCoreAuthTransport(operation: String): Nothing =
        throw NativeAuthApiException(
            statusCode = 410,
            message = "$operation must use Platform Account SDK native auth.",
            code = "LEGACY_CORE_AUTH_DISABLED"
        )

    // Gives 503 with code RELATIONSHIP_BFF_CONTRACT_BLOCKED; it is reached when the relationship
    // BFF base URL comes back blank.
    private fun relationshipBffContractBlocked(operation: String): Nothing =
        throw NativeAuthApiException(
            statusCode = 503,
            message = "$operation requires the published Pelvania relationship BFF contract.",
            code = "RELATIONSHIP_BFF_CONTRACT_BLOCKED"
        )

    // The provider value is trimmed and loses one trailing slash, so "x//" still ends in "/". A
    // blank value throws the 503 blocked error, so no BFF request is sent without a base URL.
    internal fun requireRelationshipBffBaseUrl(): String {
        val baseUrl = relationshipBffBaseUrlProvider().trim().removeSuffix("/")
        if (baseUrl.isEmpty()) {
            relationshipBffContractBlocked("Relationship actions")
        }
        return baseUrl
    }

    // The path must start with "/"; "/relationships/x" yields
    // "/mobile/v1/products/pelvania/relationships/x".
    internal fun relationshipBffPath(path: String): String =
        "/mobile/v1/products/pelvania" + path

    // Only the part before "?" is tested, so a query string does not stop a match. Only the
    // relationships and users/me/relationships prefixes count, and both need the trailing slash:
    // the bare ".../relationships" path is not a BFF path. request uses this test to pick the BFF
    // base URL and to add attestation headers.
    private fun isRelationshipBffPath(path: String): Boolean =
        path.substringBefore('?').let {
            it.startsWith("/mobile/v1/products/pelvania/relationships/") ||
                it.startsWith("/mobile/v1/products/pelvania/users/me/relationships/")
        }

    // This method and the next eight, verifyOtp through revokeSession, never reach the network.
    // Each throws the 410 legacy error naming itself, whatever its arguments. The throw happens on
    // the caller's thread, because none of them switches dispatcher.
    suspend fun sendOtp(
        phoneNumber: String,
        purpose: String = "login"
    ): NativeOtpChallenge {
        unsupportedCoreAuthTransport("sendOtp")
    }

    suspend fun verifyOtp(
        challengeId: String,
        phoneNumber: String,
        code: String
    ): NativeAuthSessionSnapshot {
        unsupportedCoreAuthTransport("verifyOtp")
    }

    suspend fun login(
        phoneNumber: String,
        password: String,
        currentSession: NativeAuthSessionSnapshot? = null
    ): NativePasswordLoginResult {
        unsupportedCoreAuthTransport("login")
    }

    suspend fun verifyPasswordLoginMfa(
        challengeId: String,
        phoneNumber: String,
        code: String,
        currentSession: NativeAuthSessionSnapshot? = null
    ): NativeAuthSessionSnapshot {
        unsupportedCoreAuthTransport("verifyPasswordLoginMfa")
    }

    suspend fun resetPassword(
        challengeId: String,
        phoneNumber: String,
        code: String,
        newPassword: String,
        currentSession: NativeAuthSessionSnapshot? = null
    ): NativeAuthSessionSnapshot {
        unsupportedCoreAuthTransport("resetPassword")
    }

    suspend fun updatePelvaniaProductProfile(
        session: NativeAuthSessionSnapshot,
        displayName: String? = null,
        avatarMediaKey: String? = null,
        sex: String? = null,
        birthDate: String? = null
    ): NativeAuthSessionSnapshot {
        unsupportedCoreAuthTransport("updatePelvaniaProductProfile")
    }

    suspend fun getPelvaniaProductProfile(
        session: NativeAuthSessionSnapshot
    ): NativeAuthSessionSnapshot {
        unsupportedCoreAuthTransport("getPelvaniaProductProfile")
    }

    suspend fun refreshSession(
        session: NativeAuthSessionSnapshot
    ): NativeAuthSessionSnapshot {
        unsupportedCoreAuthTransport("refreshSession")
    }

    suspend fun revokeSession(
        session: NativeAuthSessionSnapshot
    ) {
        unsupportedCoreAuthTransport("revokeSession")
    }

    // session.baseUrl is only a fallback here. resolvePreferredBaseUrl returns the transport's own
    // resolved base URL first whenever that is non-empty.
    suspend fun getActiveSpaceSelection(
        session: NativeAuthSessionSnapshot
    ): NativeActiveSpaceSelection = withContext(Dispatchers.IO) {
        parser.parseActiveSpaceSelection(
            request(
                "/accounts/me/active-space",
                "GET",
                accessToken = session.accessToken,
                baseUrl = session.baseUrl
            )
        )
    }

    // spaceId is trimmed but not checked for emptiness, so a blank id is sent as {"spaceId":""}.
    suspend fun setActiveSpace(
        session: NativeAuthSessionSnapshot,
        spaceId: String
    ): NativeActiveSpaceSelection = withContext(Dispatchers.IO) {
        parser.parseActiveSpaceSelection(
            request(
                "/accounts/me/active-space",
                "PUT",
                jsonObject("spaceId" to jsonString(spaceId.trim())),
                session.accessToken,
                session.baseUrl
            )
        )
    }

    // Reads the account profile with a GET and no body; errors come from request as
    // NativeAuthApiException or IllegalStateException.
    suspend fun getMe(session: NativeAuthSessionSnapshot): NativeAccountProfile = withContext(Dispatchers.IO) {
        parser.parseAccountProfile(
            request(
                "/accounts/me",
                "GET",
                accessToken = session.accessToken,
                baseUrl = session.baseUrl
            )
        )
    }

    // Each field is trimmed and a blank one becomes null, which jsonObject drops. For example,
    // displayName " " with avatarMediaKey "k" sends {"avatarMediaKey":"k"}, and three blank fields
    // send "{}". Fields cannot be cleared this way, because an empty value never reaches the body.
    suspend fun updateAccountProfile(
        session: NativeAuthSessionSnapshot,
        displayName: String? = null,
        avatarMediaKey: String? = null,
        avatarUrl: String? = null
    ): NativeAccountProfile = withContext(Dispatchers.IO) {
        parser.parseAccountProfile(
            request(
                "/accounts/me",
                "PUT",
                jsonObject(
                    "displayName" to displayName?.trim()?.takeIf(String::isNotEmpty)?.let(::jsonString),
                    "avatarMediaKey" to avatarMediaKey?.trim()?.takeIf(String::isNotEmpty)?.let(::jsonString),
                    "avatarUrl" to avatarUrl?.trim()?.takeIf(String::isNotEmpty)?.let(::jsonString)
                ),
                session.accessToken,
                session.baseUrl
            )
        )
    }


  // The preferences contract is blocked, so this call always fails.
  suspend fun getPreferences(
    session: NativeAuthSessionSnapshot,
  ): NativeAccountPreferences = withContext(Dispatchers.IO) {
    // Throws the 501 PRODUCT_PREFERENCES_CONTRACT_BLOCKED error from
    // productPreferencesContractBlocked without reading the session.
    throw productPreferencesContractBlocked()
  }

  suspend fun getCurrentSpace(
    session: NativeAuthSessionSnapshot,
  ): NativeAuthSpace = withContext(Dispatchers.IO) {
    parser.parseCurrentSpace(
      request(
        path = "/spaces/current",
        method = "GET",
        accessToken = session.accessToken,
        baseUrl = session.baseUrl,
      ),
    )
  }

  // spaceId is not trimmed: encodePathSegment turns a leading space into "%20" and a "/" into
  // "%2F", so it stays one path segment.
  suspend fun listSpaceMembers(
    session: NativeAuthSessionSnapshot,
    spaceId: String,
  ): List<NativeAuthSpaceMember> = withContext(Dispatchers.IO) {
    parser.parseSpaceMemberList(
      request(
        path = "/spaces/${encodePathSegment(spaceId)}/members",
        method = "GET",
        accessToken = session.accessToken,
        baseUrl = session.baseUrl,
      ),
    )
  }

  // Only moves the call onto the IO dispatcher; getAgentToolConfirmationBody receives the
  // reference, session and headers unchanged.
  suspend fun getAgentToolConfirmation(
    session: NativeAuthSessionSnapshot,
    confirmationRef: String,
    headers: Map<String, String> = emptyMap(),
  ): NativeAgentToolConfirmationProjection = withContext(Dispatchers.IO) {
    getAgentToolConfirmationBody(confirmationRef, session, headers)
  }

  // decision and idempotencyKey are trimmed before they are handed on, while confirmationRef is
  // passed exactly as given.
  suspend fun decideAgentToolConfirmation(
    session: NativeAuthSessionSnapshot,
    confirmationRef: String,
    decision: String,
    idempotencyKey: String,
    headers: Map<String, String> = emptyMap(),
  ): NativeAgentToolConfirmationDecisionResponse = withContext(Dispatchers.IO) {
    decideAgentToolConfirmationBody(confirmationRef, decision.trim(), idempotencyKey.trim(), session, headers)
  }

  suspend fun getPetDiaryCalendar(
    session: NativeAuthSessionSnapshot,
    month: String,
  ): NativePetDiaryCalendar = withContext(Dispatchers.IO) {
    // The month is checked before any request, so a malformed value throws
    // IllegalArgumentException and nothing is sent.
    val requestedMonth = requirePetDiaryMonth(month)
    parser.parsePetDiaryCalendar(
      request(
        path = "/pet-diaries/calendar?month=${encodeQueryParam(requestedMonth)}",
        method = "GET",
        accessToken = session.accessToken,
        baseUrl = session.baseUrl,
      ),
    )
  }

  suspend fun listPetDiariesForDay(
    session: NativeAuthSessionSnapshot,
    diaryProductDate: String,
  ): NativePetDiaryDay = withContext(Dispatchers.IO) {
    // LocalDate.parse accepts only the ISO year-month-day form. The trimmed input string, not a
    // reformatted date, becomes the path segment.
    val productDate = requirePetDiaryDate(diaryProductDate)
    parser.parsePetDiaryDay(
      request(
        path = "/pet-diaries/day/${encodePathSegment(productDate)}",
        method = "GET",
        accessToken = session.accessToken,
        baseUrl = session.baseUrl,
      ),
    )
  }

  suspend fun getPetDiary(
    session: NativeAuthSessionSnapshot,
    diaryId: String,
  ): NativePetDiaryDetail = withContext(Dispatchers.IO) {
    // Trimmed, between 1 and 128 characters, with no ISO control characters; a failure throws
    // IllegalArgumentException before any request.
    val requestedDiaryId = requirePetDiaryIdentifier(diaryId, "diaryId")
    parser.parsePetDiaryDetail(
      request(
        path = "/pet-diaries/${encodePathSegment(requestedDiaryId)}",
        method = "GET",
        accessToken = session.accessToken,
        baseUrl = session.baseUrl,
      ),
    )
  }

  suspend fun markPetDiaryRead(
    session: NativeAuthSessionSnapshot,
    diaryId: String,
    idempotencyKey: String,
  ): NativePetDiaryReadResponse = withContext(Dispatchers.IO) {
    val requestedDiaryId = requirePetDiaryIdentifier(diaryId, "diaryId")
    // Unlike the optional keys used elsewhere, a blank key here throws instead of quietly omitting
    // the idempotency-key header.
    val requestedIdempotencyKey = requireIdempotencyKey(idempotencyKey)
    // The POST carries no body, so doOutput stays false and only the idempotency header travels
    // with it.
    parser.parsePetDiaryReadResponse(
      request(
        path = "/pet-diaries/${encodePathSegment(requestedDiaryId)}/read",
        method = "POST",
        accessToken = session.accessToken,
        baseUrl = session.baseUrl,
        headers = idempotencyHeaders(requestedIdempotencyKey),
      ),
    )
  }

  suspend fun deletePetDiaryForMe(
    session: NativeAuthSessionSnapshot,
    diaryId: String,
    idempotencyKey: String,
  ): NativePetDiaryDeleteForMeResponse = withContext(Dispatchers.IO) {
    val requestedDiaryId = requirePetDiaryIdentifier(diaryId, "diaryId")
    val requestedIdempotencyKey = requireIdempotencyKey(idempotencyKey)
    // DELETE with no body; the same id and key checks as markPetDiaryRead run first.
    parser.parsePetDiaryDeleteForMeResponse(
      request(
        path = "/pet-diaries/${encodePathSegment(requestedDiaryId)}/delete-for-me",
        method = "DELETE",
        accessToken = session.accessToken,
        baseUrl = session.baseUrl,
        headers = idempotencyHeaders(requestedIdempotencyKey),
      ),
    )
  }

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
        val normalizedDiaryId = requirePetDiaryIdentifier(diaryId, "diaryId")
        // The comparison is exact after trimming, so "Like" is rejected while " like " becomes
        // "like".
        val normalizedFeedbackType = feedbackType.trim().also {
            require(it == "like" || it == "inaccurate") { "feedbackType must be like or inaccurate" }
        }
        // Values are trimmed before the duplicate check, so " a" and "a" count as the same module
        // and fail.
        val normalizedTargets = targetModules.map { it.trim() }
        // The count and duplicate rule runs before the empty-value rule, so five blanks fail on
        // the count. An empty list passes every check and is sent as "[]".
        require(normalizedTargets.size <= 4 && normalizedTargets.distinct().size == normalizedTargets.size) {
            "targetModules must contain at most four unique values"
        }
        normalizedTargets.forEach {
            require(it.isNotEmpty()) { "targetModules must not contain empty values" }
        }
        normalizedTargets.forEach {
            // Every trimmed value must be in PET_DIARY_FEEDBACK_TARGET_MODULES; one unknown value
            // fails the whole call before anything is sent.
            require(it in PET_DIARY_FEEDBACK_TARGET_MODULES) { "targetModules contains an unsupported module" }
        }
        val normalizedIdempotencyKey = requireIdempotencyKey(idempotencyKey)
        // jsonStringArray would drop blank entries, but blanks have already been rejected above,
        // so the array keeps every validated value in input order.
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
        // A GET on "/devices"; the parser turns the body into the endpoint list.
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

    // Only builds the exception; callers throw it. The 501 status is set here, and no HTTP
    // exchange takes place.
    private fun productPreferencesContractBlocked(): NativeAuthApiException {
        return NativeAuthApiException(
            statusCode = 501,
            message = "Product delivery preferences require a published BFF/Core contract before Android can read or update them.",
            code = "PRODUCT_PREFERENCES_CONTRACT_BLOCKED"
        )
    }

    suspend fun createCallSession(
        session: NativeAuthSessionSnapshot,
        spaceId: String,
        mediaMode: String,
        activityType: String? = null,
        coReadingSessionId: String? = null,
        headers: Map<String, String> = emptyMap()
    ): NativeCallSession = withContext(Dispatchers.IO) {
        // A non-blank activityType wins after trimming. Otherwise a non-blank coReadingSessionId
        // selects "co_reading" and anything else selects "other". For example, activityType " "
        // with coReadingSessionId "abc" gives "co_reading".
        val normalizedActivityType = activityType?.trim()?.takeIf { it.isNotEmpty() }
            ?: if (coReadingSessionId?.trim()?.isNotEmpty() == true) "co_reading" else "other"
        // coReadingSessionId is always present as a key: a null id is sent as the JSON literal
        // null, and a non-null id is sent untrimmed. mediaMode is sent untrimmed as well.
        val body = jsonObject(
            "contractVersion" to jsonString(SPACE_VERSION),
            "mediaMode" to jsonString(mediaMode),
            "activityType" to jsonString(normalizedActivityType),
            "coReadingSessionId" to (coReadingSessionId?.let { jsonString(it) } ?: "null")
        )
        // The caller's headers go through unchanged, and no idempotency header is added for
        // call-session creation.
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

    // This call and the reject, cancel, join and leave calls below differ only in the last path
    // segment. Each posts {"contractVersion":"v1"} and parses the reply as a call session.
    suspend fun acceptCallSession(
        session: NativeAuthSessionSnapshot,
        callSessionId: String,
        headers: Map<String, String> = emptyMap()
    ): NativeCallSession = withContext(Dispatchers.IO) {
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
        // contentId becomes the JSON literal null when absent. entrySource is sent as given,
        // without the canonical mapping that buildCoReadingCardRequestBody applies.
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
            headers = headers + idempotencyHeaders(idempotencyKey),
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
        // targetModules is fixed to ["co_reading"] and expectedUpdatedAt is always null.
        // expectedRevision is sent even when it is 0. For excludeContentIds, [" a ", ""] becomes
        // ["a"].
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
            headers = headers + idempotencyHeaders(idempotencyKey),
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
        // mode is sent as given; canonicalCoReadingMode is not applied on this path.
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
            headers = headers + idempotencyHeaders(idempotencyKey),
        )
        parser.parseCoReadingCanonicalSessionMutationResponse(response)
    }

    suspend fun getCoReadingSessionContent(
        session: NativeAuthSessionSnapshot,
        sessionId: String,
        headers: Map<String, String> = emptyMap()
    ): NativeCoReadingCanonicalSessionContentResponse = withContext(Dispatchers.IO) {
        // The session id is trimmed before encoding, unlike the takes, control and complete calls,
        // which encode it untrimmed under "/co-reading-sessions/".
        val response = request(
            path = "/co-reading/sessions/${encodePathSegment(sessionId.trim())}/content",
            method = "GET",
            accessToken = session.accessToken,
            baseUrl = session.baseUrl,
            headers = headers
        )
        parser.parseCoReadingCanonicalSessionContentResponse(response)
    }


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
        // Null fields are dropped by jsonObject. expectedRevision is sent only when it is above 0,
        // so 0 or a negative value leaves the key out, while offsetMs is always sent. sessionId
        // appears both in the path and in the body.
        parser.parseCoReadingCanonicalTakeMutationResponse(
            request(
                path = "/co-reading-sessions/${encodePathSegment(sessionId)}/takes",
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
                headers = headers + idempotencyHeaders(idempotencyKey),
            ),
        )
    }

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
        // action is sent unchanged, without canonicalCoReadingControlAction. speed goes through
        // Double.toString, so 1.5 is sent as 1.5 and 1.0 as 1.0. The revision follows the same
        // "above 0 only" rule as takes.
        parser.parseCoReadingCanonicalSessionMutationResponse(
            request(
                path = "/co-reading-sessions/${encodePathSegment(sessionId)}/control",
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
                headers = headers + idempotencyHeaders(idempotencyKey),
            ),
        )
    }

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
        // decision is not validated here, and a null workMediaUploadIntentId, after the default
        // has used mixedMediaKey, leaves the key out. mixedDurationMs is sent as given, even when
        // it is 0.
        parser.parseCoReadingCanonicalCompleteResponse(
            request(
                path = "/co-reading-sessions/${encodePathSegment(sessionId)}/complete",
                method = "POST",
                body = jsonObject(
                    "decision" to jsonString(decision),
                    "workMediaUploadIntentId" to workMediaUploadIntentId?.let(::jsonString),
                    "mixedDurationMs" to mixedDurationMs?.toString(),
                    "expectedRevision" to expectedRevision.takeIf { it > 0 }?.toString(),
                ),
                accessToken = session.accessToken,
                baseUrl = session.baseUrl,
                headers = headers + idempotencyHeaders(idempotencyKey),
            ),
        )
    }

    suspend fun previewDevicePairing(
        session: NativeAuthSessionSnapshot,
        pairingCode: String,
        headers: Map<String, String> = emptyMap(),
    ): NativeDevicePairingPreview = withContext(Dispatchers.IO) {
        // The pairing code is trimmed and sent as the only field; the caller's headers pass
        // through with no idempotency header.
        parser.parseDevicePairingPreview(
            request(
                path = "/devices/pairing-preview",
                method = "POST",
                body = jsonObject("pairingCode" to jsonString(pairingCode.trim())),
                accessToken = session.accessToken,
                baseUrl = session.baseUrl,
                headers = headers,
            ),
        )
    }

    suspend fun pairDevice(
        session: NativeAuthSessionSnapshot,
        pairingCode: String,
        initialSpaceId: String? = null,
        alias: String? = null,
        pairingMode: String = "ble",
        idempotencyKey: String? = null,
    ): NativeDevicePairingResponse = withContext(Dispatchers.IO) {
        // A blank pairingMode falls back to "ble". Blank initialSpaceId or alias values are left
        // out. Only the idempotency header is sent, because this method takes no caller headers.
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
                headers = idempotencyHeaders(idempotencyKey),
            ),
        )
    }

    suspend fun createRelationshipInvitation(
        session: NativeAuthSessionSnapshot,
        relationshipType: String = "couple",
        relationshipLabel: String? = null,
        idempotencyKey: String? = null,
    ): NativeRelationshipInvitationCreateResponse = withContext(Dispatchers.IO) {
        // A blank relationshipType becomes "couple". requireRelationshipBffBaseUrl runs while the
        // arguments are evaluated, so a blank BFF URL throws the 503 error before request can
        // consult the debug mock.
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
                headers = idempotencyHeaders(idempotencyKey),
                tlsAuthorityHost = relationshipBffAuthorityHostProvider(),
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
        // The phone number is only trimmed; normalizePhoneNumberForApi is not applied here. A
        // blank relationshipType defaults to "partner", not "couple" as in the code-based
        // invitation.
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
                headers = idempotencyHeaders(idempotencyKey),
                tlsAuthorityHost = relationshipBffAuthorityHostProvider(),
            ),
        )
    }

    suspend fun listRelationshipInvitations(
        session: NativeAuthSessionSnapshot,
        status: String = "open",
        role: String = "all",
        limit: Int = 20,
    ): List<NativeRelationshipInvitationParticipant> = withContext(Dispatchers.IO) {
        // Blank status and role fall back to "open" and "all". limit is appended as a raw integer,
        // giving "?status=open&role=all&limit=20" with the defaults. The query does not stop
        // isRelationshipBffPath from matching.
        parser.parseRelationshipInvitationListResponse(
            request(
                path = relationshipBffPath("/relationships/invitations") +
                    "?status=${encodeQueryParam(status.trim().ifEmpty { "open" })}" +
                    "&role=${encodeQueryParam(role.trim().ifEmpty { "all" })}" +
                    "&limit=$limit",
                method = "GET",
                accessToken = session.accessToken,
                baseUrl = requireRelationshipBffBaseUrl(),
                tlsAuthorityHost = relationshipBffAuthorityHostProvider(),
            ),
        )
    }

    suspend fun previewRelationshipInvitation(
        session: NativeAuthSessionSnapshot,
        code: String,
    ): NativeRelationshipInvitationPreviewResponse = withContext(Dispatchers.IO) {
        // A read-style POST: the trimmed code is the only body field, and no idempotency header is
        // sent.
        parser.parseRelationshipInvitationPreviewResponse(
            request(
                path = relationshipBffPath("/relationships/invitations/preview"),
                method = "POST",
                body = jsonObject("code" to jsonString(code.trim())),
                accessToken = session.accessToken,
                baseUrl = requireRelationshipBffBaseUrl(),
                tlsAuthorityHost = relationshipBffAuthorityHostProvider(),
            ),
        )
    }

    // The code is trimmed before it is sent.
    suspend fun claimRelationshipInvitation(
        session: NativeAuthSessionSnapshot,
        code: String,
        relationshipType: String,
        relationshipLabel: String,
        idempotencyKey: String?,
    ): NativeRelationshipInvitationClaimResponse = withContext(Dispatchers.IO) {
        val path = relationshipBffPath("/relationships/invitations/claims")
        // The positional arguments follow request's parameter order: body, accessToken, baseUrl,
        // headers, tlsAuthorityHost. Only the code goes into the body.
        parser.parseRelationshipInvitationClaimResponse(
            request(
                path,
                "POST",
                jsonObject("code" to jsonString(code.trim())),
                session.accessToken,
                requireRelationshipBffBaseUrl(),
                idempotencyHeaders(idempotencyKey),
                relationshipBffAuthorityHostProvider(),
            ),
        )
    }

    suspend fun getRelationshipInvitation(
        session: NativeAuthSessionSnapshot,
        invitationId: String,
    ): NativeRelationshipInvitationDetail = withContext(Dispatchers.IO) {
        // The id is trimmed and then path-encoded, so a "/" inside it cannot add a path level.
        parser.parseRelationshipInvitationDetailResponse(
            request(
                relationshipBffPath("/relationships/invitations/" + encodePathSegment(invitationId.trim())),
                "GET",
                accessToken = session.accessToken,
                baseUrl = requireRelationshipBffBaseUrl(),
                tlsAuthorityHost = relationshipBffAuthorityHostProvider(),
            ),
        )
    }

    suspend fun confirmRelationshipInvitation(
        session: NativeAuthSessionSnapshot,
        invitationId: String,
        decision: String,
        idempotencyKey: String? = null,
    ): NativeRelationshipInvitationConfirmResponse = withContext(Dispatchers.IO) {
        // decision is trimmed but not checked against any set of values; the server decides what
        // it accepts.
        parser.parseRelationshipInvitationConfirmResponse(
            request(
                relationshipBffPath(
                    "/relationships/invitations/" + encodePathSegment(invitationId.trim()) + "/confirmations",
                ),
                "POST",
                jsonObject("decision" to jsonString(decision.trim())),
                session.accessToken,
                requireRelationshipBffBaseUrl(),
                idempotencyHeaders(idempotencyKey),
                relationshipBffAuthorityHostProvider(),
            ),
        )
    }

    suspend fun decideRelationshipInvitation(
        session: NativeAuthSessionSnapshot,
        invitationId: String,
        decision: String,
        idempotencyKey: String? = null,
    ): NativeRelationshipInvitationDecisionResponse = withContext(Dispatchers.IO) {
        // Same shape as the confirmation call, but posted to "/decisions" and parsed as a decision
        // response.
        parser.parseRelationshipInvitationDecisionResponse(
            request(
                relationshipBffPath(
                    "/relationships/invitations/" + encodePathSegment(invitationId.trim()) + "/decisions",
                ),
                "POST",
                jsonObject("decision" to jsonString(decision.trim())),
                session.accessToken,
                requireRelationshipBffBaseUrl(),
                idempotencyHeaders(idempotencyKey),
                relationshipBffAuthorityHostProvider(),
            ),
        )
    }

    suspend fun revokeRelationshipInvitation(
        session: NativeAuthSessionSnapshot,
        invitationId: String,
        idempotencyKey: String? = null,
    ): NativeRelationshipInvitationActionResponse = withContext(Dispatchers.IO) {
        // POST with no body, so nothing is written to the connection; only the idempotency header,
        // when non-blank, goes with it.
        parser.parseRelationshipInvitationActionResponse(
            request(
                relationshipBffPath(
                    "/relationships/invitations/" + encodePathSegment(invitationId.trim()) + "/revoke",
                ),
                "POST",
                accessToken = session.accessToken,
                baseUrl = requireRelationshipBffBaseUrl(),
                headers = idempotencyHeaders(idempotencyKey),
                tlsAuthorityHost = relationshipBffAuthorityHostProvider(),
            ),
        )
    }

    suspend fun cancelRelationshipInvitation(
        session: NativeAuthSessionSnapshot,
        invitationId: String,
        idempotencyKey: String? = null,
    ): NativeRelationshipInvitationActionResponse = withContext(Dispatchers.IO) {
        // Same as revoke except for the "/cancel" segment.
        parser.parseRelationshipInvitationActionResponse(
            request(
                relationshipBffPath(
                    "/relationships/invitations/" + encodePathSegment(invitationId.trim()) + "/cancel",
                ),
                "POST",
                accessToken = session.accessToken,
                baseUrl = requireRelationshipBffBaseUrl(),
                headers = idempotencyHeaders(idempotencyKey),
                tlsAuthorityHost = relationshipBffAuthorityHostProvider(),
            ),
        )
    }

    suspend fun unpairRelationship(
        session: NativeAuthSessionSnapshot,
        spaceId: String,
        idempotencyKey: String? = null,
        headers: Map<String, String> = emptyMap(),
    ): NativeRelationshipUnpairResponse = withContext(Dispatchers.IO) {
        // The order of "+" is the reverse of the co-reading calls: here the caller's headers win
        // over the idempotency header on an equal key. No body is sent.
        parser.parseRelationshipUnpairResponse(
            request(
                relationshipBffPath("/relationships/spaces/" + encodePathSegment(spaceId.trim()) + "/unpair"),
                "POST",
                accessToken = session.accessToken,
                baseUrl = requireRelationshipBffBaseUrl(),
                headers = idempotencyHeaders(idempotencyKey) + headers,
                tlsAuthorityHost = relationshipBffAuthorityHostProvider(),
            ),
        )
    }

    suspend fun getCurrentRelationshipBindingSetup(
        session: NativeAuthSessionSnapshot,
    ): NativeRelationshipBindingSetupResponse? = withContext(Dispatchers.IO) {
        // The return type is nullable; whether an absent setup yields null is decided by the
        // parser.
        parser.parseRelationshipBindingSetupResponse(
            request(
                relationshipBffPath("/relationships/binding-setups/current"),
                "GET",
                accessToken = session.accessToken,
                baseUrl = requireRelationshipBffBaseUrl(),
                tlsAuthorityHost = relationshipBffAuthorityHostProvider(),
            ),
        )
    }

    suspend fun getRelationshipBindingSetup(
        session: NativeAuthSessionSnapshot,
        setupId: String,
    ): NativeRelationshipBindingSetupResponse = withContext(Dispatchers.IO) {
        parser.parseRelationshipBindingSetupResponse(
            request(
                relationshipBffPath("/relationships/binding-setups/" + encodePathSegment(setupId.trim())),
                "GET",
                accessToken = session.accessToken,
                baseUrl = requireRelationshipBffBaseUrl(),
                tlsAuthorityHost = relationshipBffAuthorityHostProvider(),
            ),
        )
    }

    suspend fun createRelationshipPetProposalVersion(
        session: NativeAuthSessionSnapshot,
        setupId: String,
        formationMode: String,
        coreIdentityDisplayName: String?,
        coreIdentitySpecies: String?,
        coreIdentityVisualPresetId: String?,
        recoveryManifestRevision: String? = null,
        recoveryChoice: String? = null,
        idempotencyKey: String?,
    ): NativeRelationshipPetProposalVersion = withContext(Dispatchers.IO) {
        // Optional fields are only sent when they are present.
        val entries = mutableListOf("mode" to jsonString(formationMode.trim()))
        // jsonObject keeps insertion order, so keys appear as mode, recoveryManifestRevision,
        // recoveryChoice and then the three identity fields. A present but blank value is still
        // sent, as "".
        recoveryManifestRevision?.let { entries += "recoveryManifestRevision" to jsonString(it.trim()) }
        recoveryChoice?.let { entries += "recoveryChoice" to jsonString(it.trim()) }
        coreIdentityDisplayName?.let { entries += "coreIdentityDisplayName" to jsonString(it.trim()) }
        coreIdentitySpecies?.let { entries += "coreIdentitySpecies" to jsonString(it.trim()) }
        coreIdentityVisualPresetId?.let { entries += "coreIdentityVisualPresetId" to jsonString(it.trim()) }
        parser.parseRelationshipPetProposalVersion(
            request(
                relationshipBffPath(
                    "/relationships/binding-setups/" + encodePathSegment(setupId.trim()) + "/proposals",
                ),
                "POST",
                jsonObject(*entries.toTypedArray()),
                session.accessToken,
                requireRelationshipBffBaseUrl(),
                idempotencyHeaders(idempotencyKey),
                relationshipBffAuthorityHostProvider(),
            ),
        )
    }

    suspend fun confirmRelationshipPetProposal(
        session: NativeAuthSessionSnapshot,
        setupId: String,
        proposalVersion: Int,
        idempotencyKey: String?,
    ): NativeRelationshipPetProposalVersion = withContext(Dispatchers.IO) {
        // proposalVersion is written as a bare JSON number, for example {"proposalVersion":3}.
        parser.parseRelationshipPetProposalVersion(
            request(
                relationshipBffPath(
                    "/relationships/binding-setups/" + encodePathSegment(setupId.trim()) + "/confirmations",
                ),
                "POST",
                jsonObject("proposalVersion" to proposalVersion.toString()),
                session.accessToken,
                requireRelationshipBffBaseUrl(),
                idempotencyHeaders(idempotencyKey),
                relationshipBffAuthorityHostProvider(),
            ),
        )
    }

    suspend fun setRelationshipPetSourceDisposition(
        session: NativeAuthSessionSnapshot,
        setupId: String,
        action: String,
        idempotencyKey: String?,
    ): NativeRelationshipPetSourceDisposition = withContext(Dispatchers.IO) {
        val path = relationshipBffPath(
            "/relationships/binding-setups/" + encodePathSegment(setupId.trim()) + "/source-disposition",
        )
        // Uses PUT rather than POST; the trimmed action is the only body field.
        parser.parseRelationshipPetSourceDisposition(
            request(
                path,
                "PUT",
                jsonObject("action" to jsonString(action.trim())),
                session.accessToken,
                requireRelationshipBffBaseUrl(),
                idempotencyHeaders(idempotencyKey),
                relationshipBffAuthorityHostProvider(),
            ),
        )
    }

    suspend fun activateRelationshipBinding(
        session: NativeAuthSessionSnapshot,
        setupId: String,
        idempotencyKey: String,
    ): NativeRelationshipBindingActivationResponse = withContext(Dispatchers.IO) {
        // ":activate" is appended after encoding, so the colon stays literal while a colon inside
        // setupId would be encoded. jsonObject() with no entries gives "{}". A blank
        // idempotencyKey still leads to no header.
        parser.parseRelationshipBindingActivationResponse(
            request(
                path = relationshipBffPath("/relationships/binding-setups/${encodePathSegment(setupId.trim())}:activate"),
                method = "POST",
                body = jsonObject(),
                accessToken = session.accessToken,
                baseUrl = requireRelationshipBffBaseUrl(),
                headers = idempotencyHeaders(idempotencyKey),
                tlsAuthorityHost = relationshipBffAuthorityHostProvider(),
            ),
        )
    }

    suspend fun cancelRelationshipBindingSetup(
        session: NativeAuthSessionSnapshot,
        setupId: String,
        idempotencyKey: String,
    ): NativeRelationshipBindingSetupResponse = withContext(Dispatchers.IO) {
        // Same ":cancel" pattern and empty "{}" body as activation, parsed as a binding setup.
        parser.parseRelationshipBindingSetupResponse(
            request(
                path = relationshipBffPath("/relationships/binding-setups/${encodePathSegment(setupId.trim())}:cancel"),
                method = "POST",
                body = jsonObject(),
                accessToken = session.accessToken,
                baseUrl = requireRelationshipBffBaseUrl(),
                headers = idempotencyHeaders(idempotencyKey),
                tlsAuthorityHost = relationshipBffAuthorityHostProvider(),
            ),
        )
    }

    suspend fun getCurrentRelationshipCapabilities(
        session: NativeAuthSessionSnapshot,
    ): NativeRelationshipCapabilitySnapshot = withContext(Dispatchers.IO) {
        parser.parseRelationshipCapabilitySnapshot(
            request(
                path = relationshipBffPath("/relationships/current-capabilities"),
                method = "GET",
                accessToken = session.accessToken,
                baseUrl = requireRelationshipBffBaseUrl(),
                tlsAuthorityHost = relationshipBffAuthorityHostProvider(),
            ),
        )
    }

    internal fun buildRelationshipBffRequestHeaders(
        method: String,
        path: String,
        headers: Map<String, String> = emptyMap(),
    ): Map<String, String> {
        // A non-BFF path throws IllegalArgumentException, and a missing provider throws
        // IllegalStateException from check. In request these run before its try block, so they
        // reach the caller unwrapped and unlogged.
        require(isRelationshipBffPath(path)) { "Path is not a Pelvania relationship BFF path" }
        check(appAttestationProvider != PlatformAppAttestationProvider.NONE) {
            "Pelvania app attestation provider is required"
        }
        val normalizedMethod = method.trim().uppercase()
        require(normalizedMethod.isNotEmpty()) { "HTTP method is required" }
        // Reads and mutations are attested under different scopes.
        val scope = if (normalizedMethod == "GET") {
            "relationship.read"
        } else {
            "relationship.mutate"
        }
        // A null or blank attestation fails through error(), so no BFF request is sent without the
        // header. endpointIdProvider is called again for each request.
        val attestation = appAttestationProvider.attestationFor(
            PlatformAppAttestationRequest(
                "pelvania",
                "pelvania-android",
                "pelvania-android",
                endpointIdProvider(),
                scope,
            ),
        )?.trim().orEmpty().ifEmpty {
            error("Pelvania app attestation is required")
        }
        // Later puts replace earlier ones with the exact same key. The caller's headers override
        // profile headers, and the attestation header overrides any caller entry with that exact
        // name.
        return buildMap {
            putAll(platformProfileHeadersProvider())
            putAll(headers)
            put("X-Platform-App-Attestation", attestation)
        }
    }

    suspend fun getAuthorizedJson(
        session: NativeAuthSessionSnapshot,
        path: String,
        headers: Map<String, String> = emptyMap(),
    ): String = withContext(Dispatchers.IO) {
        // The path is checked first. A path under "/mobile/.../relationships/" still passes, and
        // request then routes it to the BFF with attestation, falling back to
        // authorityHostProvider for TLS because tlsAuthorityHost is null.
        requireAppFacingAuthorizedPath(path)
        request(path, "GET", accessToken = session.accessToken, baseUrl = session.baseUrl, headers = headers)
    }

    suspend fun getAuthorizedBytes(
        session: NativeAuthSessionSnapshot,
        path: String,
        headers: Map<String, String> = emptyMap(),
    ): ByteArray = withContext(Dispatchers.IO) {
        requireAppFacingAuthorizedPath(path)
        // requestBytes has no BFF routing, so the base URL comes from resolvePreferredBaseUrl and
        // no attestation header is added, whatever the path.
        requestBytes(path, "GET", body = null, accessToken = session.accessToken, baseUrl = session.baseUrl, headers = headers)
    }

    suspend fun postAuthorizedJson(
        session: NativeAuthSessionSnapshot,
        path: String,
        body: String,
        headers: Map<String, String> = emptyMap(),
    ): String = withContext(Dispatchers.IO) {
        requireAppFacingAuthorizedPath(path)
        // The caller's body is sent as a pre-built JSON string; request does no validation or
        // re-encoding of it.
        request(path, "POST", body, session.accessToken, session.baseUrl, headers)
    }

    suspend fun patchAuthorizedJson(
        session: NativeAuthSessionSnapshot,
        path: String,
        body: String,
        headers: Map<String, String> = emptyMap(),
    ): String = withContext(Dispatchers.IO) {
        requireAppFacingAuthorizedPath(path)
        // PATCH is passed straight to HttpURLConnection.requestMethod, which accepts only the
        // methods it knows, so support depends on the platform's HTTP implementation.
        request(path, "PATCH", body, session.accessToken, session.baseUrl, headers)
    }

    suspend fun putAuthorizedJson(
        session: NativeAuthSessionSnapshot,
        path: String,
        body: String?,
        headers: Map<String, String> = emptyMap(),
    ): String = withContext(Dispatchers.IO) {
        requireAppFacingAuthorizedPath(path)
        // A null body sends a PUT with no content, while an empty string still sets doOutput and
        // writes zero bytes.
        request(
            path = path,
            method = "PUT",
            body = body,
            accessToken = session.accessToken,
            baseUrl = session.baseUrl,
            headers = headers,
        )
    }

    suspend fun deleteAuthorizedJson(
        session: NativeAuthSessionSnapshot,
        path: String,
        headers: Map<String, String> = emptyMap(),
        body: String? = null,
    ): String = withContext(Dispatchers.IO) {
        requireAppFacingAuthorizedPath(path)
        // The body defaults to null, so a plain DELETE writes nothing.
        request(
            path = path,
            method = "DELETE",
            body = body,
            accessToken = session.accessToken,
            baseUrl = session.baseUrl,
            headers = headers,
        )
    }

    /** Rejects paths outside the app-facing API surface (internal, admin, unpublished agent routes). */
    internal fun requireAppFacingAuthorizedPath(path: String) {
        val normalizedPath = path.trim()
        // A leading "/" is required after trimming, so "admin/x" fails here rather than reaching
        // the segment check.
        require(normalizedPath.startsWith("/")) { "Authorized API path must start with /." }
        // Segments are lowercased, trimmed and stripped of empties, so "//Admin/x?y" becomes
        // ["admin", "x"] and is rejected. The path "/" gives no segments and a null first segment,
        // which passes.
        val segments = normalizedPath
            .removePrefix("/")
            .substringBefore('?')
            .split('/')
            .map { it.trim().lowercase(Locale.ROOT) }
            .filter { it.isNotEmpty() }
        val firstSegment = segments.firstOrNull()
        require(firstSegment !in setOf("internal", "admin", "ai", "debug", "oauth", "oidc", "phone-broker")) {
            "Authorized API path must be app-facing."
        }
        // A bare "/agent" has no second segment, so null fails the set check. "/agent/hardware/x"
        // passes, while "/agent/chat" is rejected.
        if (firstSegment == "agent") {
            val productSegment = segments.getOrNull(1)
            require(productSegment in setOf("hardware", "observer-signals", "tool-confirmations")) {
                "Authorized API path must use a published product surface."
            }
        }
    }

    private fun requireBaseUrl(): String {
        // Any exception from the transport is swallowed, and an empty result falls through to the
        // provider.
        runCatching { coreApiTransport.resolveBaseUrl() }.getOrNull()?.takeIf { it.isNotEmpty() }?.let { return it }
        // The provider value is trimmed and loses one trailing slash. If it is blank, an
        // IllegalStateException names PELVANIA_PUBLIC_API_URL.
        return baseUrlProvider()
            .trim()
            .removeSuffix("/")
            .ifEmpty {
                throw IllegalStateException("PELVANIA_PUBLIC_API_URL 未配置，原生登录暂不可用")
            }
    }

    internal fun resolvePreferredBaseUrl(baseUrl: String? = null): String {
        // The transport's default wins over the caller's baseUrl whenever it resolves to a
        // non-empty value, so session.baseUrl only matters when that default is empty or fails.
        runCatching { coreApiTransport.resolveBaseUrl() }.getOrNull()?.takeIf { it.isNotEmpty() }?.let { return it }
        // A non-blank caller value goes through the transport's single-argument resolveBaseUrl.
        // That call is not wrapped in runCatching, so its exceptions reach the caller.
        val preferred = baseUrl
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?.let { coreApiTransport.resolveBaseUrl(it) }
        if (!preferred.isNullOrEmpty()) {
            return preferred
        }
        // Repeats the transport attempt and then falls back to the provider, throwing if both are
        // empty.
        return requireBaseUrl()
    }

    internal fun resolveRequestBaseUrl(path: String, baseUrl: String? = null): String {
        // For BFF paths the baseUrl argument is ignored and the relationship BFF base URL is
        // required instead.
        return if (isRelationshipBffPath(path)) {
            requireRelationshipBffBaseUrl()
        } else {
            resolvePreferredBaseUrl(baseUrl)
        }
    }

    internal fun request(
        path: String,
        method: String,
        body: String? = null,
        accessToken: String? = null,
        baseUrl: String? = null,
        headers: Map<String, String> = emptyMap(),
        tlsAuthorityHost: String? = null,
    ): String {
        // The mock is asked before anything else, so a mocked call needs no base URL, attestation
        // or network. A non-2xx mock status becomes NativeAuthApiException with the mock body as
        // rawJson but no parsed code. A 2xx body is returned without the HTML check.
        NativeDebugMockBackend.respondIfDebug(
            method = method,
            path = path,
            body = body,
            accessToken = accessToken,
            endpointId = endpointIdProvider(),
            headers = headers,
        )?.let { mockResponse ->
            if (mockResponse.statusCode !in 200..299) {
                throw NativeAuthApiException(
                    statusCode = mockResponse.statusCode,
                    message = "Debug mock request failed (${mockResponse.statusCode})",
                    rawJson = mockResponse.body,
                )
            }
            return mockResponse.body
        }

        // Base URL resolution can throw the 503 BFF error or an IllegalStateException. Both happen
        // before the try block, so they are neither logged nor wrapped.
        val effectiveBaseUrl = resolveRequestBaseUrl(path, baseUrl)
        // Only BFF paths get the merged profile, caller and attestation headers; other paths send
        // the caller's headers as given.
        val requestHeaders = if (isRelationshipBffPath(path)) {
            buildRelationshipBffRequestHeaders(method, path, headers)
        } else {
            headers
        }
        val requestHeadersMap = coreApiTransport.buildHeaders(accessToken, body, requestHeaders)
        val url = URL(coreApiTransport.buildUrl(path, effectiveBaseUrl))
        // Looks for the exact lowercase key "authorization" in the map that buildHeaders returned;
        // the result is used only for logging.
        val authorizationPresent = requestHeadersMap.containsKey("authorization")
        val jsonBodyAttached = body != null
        // A null tlsAuthorityHost falls back to authorityHostProvider, but an empty string does
        // not. The override exists only for HTTPS URLs on an IPv4 literal with a non-IP authority
        // host.
        val tlsAuthorityHostOverride = resolveNativeAuthTlsAuthorityOverride(
            url = url,
            authorityHost = tlsAuthorityHost ?: authorityHostProvider(),
        )
        // Only header names are collected, for the log lines; header values and the body never
        // reach the log.
        val headerNames = buildRequestHeaderNames(
            headers = requestHeadersMap,
            hasBody = jsonBodyAttached,
            hasAuth = authorizationPresent,
            authorityOverride = tlsAuthorityHostOverride,
        )
        // openConnection does not connect yet. For a scheme that is not HTTP, the cast throws
        // here, outside the try block, unlogged and unwrapped.
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = method
            // Connect and read are each limited to 15,000 ms; there is no overall limit, so a slow
            // body can take longer in total.
            connectTimeout = 15_000
            readTimeout = 15_000
            // The override Host is set before the header map, so a "host" entry in
            // requestHeadersMap, set later with setRequestProperty, replaces it.
            tlsAuthorityHostOverride?.let { override ->
                setRequestProperty("host", override.hostHeaderValue)
            }
            requestHeadersMap.forEach { (name, value) ->
                setRequestProperty(name, value)
            }
            // doOutput is set only when there is a body, so a null body never opens the output
            // stream.
            if (body != null) {
                doOutput = true
            }
        }
        // Must run before the connection connects, which happens at the first outputStream or
        // responseCode access below. Socket factory and hostname verifier changes made after
        // connecting would not apply. The returned label is only logged.
        val tlsSocketFactory = configureTlsCompat(
            connection = connection,
            url = url,
            authorityOverride = tlsAuthorityHostOverride,
            debugCaSocketFactory = debugCaSocketFactory,
        )
        logRequestStart(
            method = method,
            url = url,
            hasBody = jsonBodyAttached,
            hasAuth = authorizationPresent,
            headerNames = headerNames,
            tlsCompatMode = tlsSocketFactory,
        )

        // The try covers writing, reading the status and body, and the success log; everything
        // above it runs unguarded.
        return try {
            if (body != null) {
                OutputStreamWriter(connection.outputStream, StandardCharsets.UTF_8).use { writer ->
                    writer.write(body)
                }
            }
            // Reading responseCode sends the request if nothing was written yet and blocks until
            // the status line arrives; failures here count as transport errors.
            val statusCode = connection.responseCode
            // Non-2xx bodies come from errorStream, which may be null; readStream then returns
            // "{}". For example, a 502 with no body gets the fallback message with the status and
            // no code.
            val payload = readStream(if (statusCode in 200..299) connection.inputStream else connection.errorStream)
            val contentType = connection.contentType
            val tlsSummary = buildTlsSummary(connection)

            if (statusCode !in 200..299) {
                logRequestHttpError(
                    method = method,
                    url = url,
                    statusCode = statusCode,
                    contentType = contentType,
                    responseText = payload,
                    tlsCompatMode = tlsSocketFactory,
                    tlsSummary = tlsSummary,
                )
                throw NativeAuthApiException(
                    statusCode = statusCode,
                    message = parseErrorMessage(payload, statusCode),
                    code = parseErrorCode(payload),
                    rawJson = payload,
                )
            }
            // The HTML check applies only to 2xx bodies and matches only a few leading tags. Its
            // IllegalStateException names the effective base URL and is rethrown unchanged by the
            // catch below.
            if (looksLikeHtml(payload)) {
                safeLogWarn(
                    "request_invalid_response ${describeUrl(url)} " +
                        "status=$statusCode contentType=${contentType.orEmpty()} bodyLength=${payload.length} tls=${tlsSummary.orEmpty()}",
                )
                throw IllegalStateException(
                    "当前登录地址 $effectiveBaseUrl 返回的不是 Core API JSON，而是网页内容。请检查公网入口是否被拦截、跳转，或反向代理未正确落到 Core API。",
                )
            }
            logRequestSuccess(
                method = method,
                url = url,
                statusCode = statusCode,
                contentType = contentType,
                responseText = payload,
                tlsCompatMode = tlsSocketFactory,
                tlsSummary = tlsSummary,
            )
            payload
        } catch (error: Exception) {
            // API errors and the HTML error pass through as they are. Other exceptions, including
            // IOExceptions from writing or reading, are logged and wrapped.
            if (error is NativeAuthApiException || error is IllegalStateException) {
                throw error
            }
            logRequestTransportError(
                method = method,
                url = url,
                hasBody = jsonBodyAttached,
                hasAuth = authorizationPresent,
                headerNames = headerNames,
                error = error,
                tlsCompatMode = tlsSocketFactory,
                tlsSummary = buildTlsSummary(connection),
            )
            // The original exception is kept as the cause, and formatTransportFailure chooses the
            // message from its type.
            throw IllegalStateException(formatTransportFailure(effectiveBaseUrl, error), error)
        } finally {
            // Runs on every path, including after a mock-free failure, so the connection is
            // released before returning or throwing.
            connection.disconnect()
        }
    }

    private fun requestBytes(
        path: String,
        method: String,
        body: String?,
        accessToken: String?,
        baseUrl: String,
        headers: Map<String, String>,
    ): ByteArray {
        // Unlike request, the mock gets no caller headers here. A 2xx mock body is returned as its
        // UTF-8 bytes.
        NativeDebugMockBackend.respondIfDebug(
            method = method,
            path = path,
            body = body,
            accessToken = accessToken,
            endpointId = endpointIdProvider(),
        )?.let { response ->
            if (response.statusCode !in 200..299) {
                throw NativeAuthApiException(
                    statusCode = response.statusCode,
                    message = "Debug mock request failed (${response.statusCode})",
                    rawJson = response.body,
                )
            }
            return response.body.toByteArray(StandardCharsets.UTF_8)
        }
        // Always uses the preferred base URL; BFF paths get no BFF routing or attestation in this
        // byte path.
        val resolvedBaseUrl = resolvePreferredBaseUrl(baseUrl)
        val requestHeaders = coreApiTransport.buildHeaders(
            accessToken = accessToken,
            body = body,
            headers = headers,
        )
        val url = URL(coreApiTransport.buildUrl(path, resolvedBaseUrl))
        val hasAuthorizationHeader = requestHeaders.containsKey("authorization")
        val hasRequestBody = body != null
        val tlsAuthorityOverride = resolveNativeAuthTlsAuthorityOverride(
            url = url,
            authorityHost = authorityHostProvider(),
        )
        val requestHeaderNames = buildRequestHeaderNames(
            requestHeaders,
            hasRequestBody,
            hasAuthorizationHeader,
            tlsAuthorityOverride,
        )
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 15_000
            readTimeout = 15_000
            if (tlsAuthorityOverride != null) {
                setRequestProperty("host", tlsAuthorityOverride.hostHeaderValue)
            }
            requestHeaders.forEach { (name, value) ->
                setRequestProperty(name, value)
            }
            if (body != null) {
                doOutput = true
            }
        }
        val tlsPlan = configureTlsCompat(
            connection = connection,
            url = url,
            authorityOverride = tlsAuthorityOverride,
            debugCaSocketFactory = debugCaSocketFactory,
        )
        logRequestStart(
            method = method,
            url = url,
            hasBody = hasRequestBody,
            hasAuth = hasAuthorizationHeader,
            headerNames = requestHeaderNames,
            tlsCompatMode = tlsPlan,
        )

        try {
            if (body != null) {
                OutputStreamWriter(connection.outputStream, StandardCharsets.UTF_8).use { writer ->
                    writer.write(body)
                }
            }

            val statusCode = connection.responseCode
            val responseContentType = connection.contentType
            val tlsSummary = buildTlsSummary(connection)
            if (statusCode !in 200..299) {
                // Only failures read a text body, from errorStream, so error messages and codes
                // are parsed the same way as in request.
                val responseBody = readStream(connection.errorStream)
                logRequestHttpError(
                    method = method,
                    url = url,
                    statusCode = statusCode,
                    contentType = responseContentType,
                    responseText = responseBody,
                    tlsCompatMode = tlsPlan,
                    tlsSummary = tlsSummary,
                )
                throw NativeAuthApiException(
                    statusCode = statusCode,
                    message = parseErrorMessage(responseBody, statusCode),
                    code = parseErrorCode(responseBody),
                    rawJson = responseBody,
                )
            }

            // A null inputStream gives an empty array. The whole body is read into memory, with no
            // size limit.
            val responseBytes = connection.inputStream?.use { it.readBytes() } ?: ByteArray(0)
            logRequestSuccess(
                method = method,
                url = url,
                statusCode = statusCode,
                contentType = responseContentType,
                responseText = "<${responseBytes.size} bytes>",
                tlsCompatMode = tlsPlan,
                tlsSummary = tlsSummary,
            )
            return responseBytes
        } catch (error: NativeAuthApiException) {
            throw error
        } catch (error: IllegalStateException) {
            throw error
        } catch (error: Exception) {
            logRequestTransportError(
                method = method,
                url = url,
                hasBody = hasRequestBody,
                hasAuth = hasAuthorizationHeader,
                headerNames = requestHeaderNames,
                error = error,
                tlsCompatMode = tlsPlan,
                tlsSummary = buildTlsSummary(connection),
            )
            throw IllegalStateException(formatTransportFailure(resolvedBaseUrl, error), error)
        } finally {
            connection.disconnect()
        }
    }

    // A null stream and a blank body both become "{}", so the error parsers find no field and fall
    // back to status-based text.
    private fun readStream(stream: InputStream?): String {
        if (stream == null) {
            return "{}"
        }
        val body = stream.bufferedReader(StandardCharsets.UTF_8).use { it.readText() }
        return if (body.isBlank()) "{}" else body
    }

    // Uses the "message" field at the top level or under "error"; otherwise a Chinese fallback
    // naming the status code.
    private fun parseErrorMessage(rawJson: String, statusCode: Int): String {
        return parseErrorField(rawJson, "message")
            ?: "请求失败（$statusCode）"
    }

    private fun parseErrorCode(rawJson: String): String? {
        return parseErrorField(rawJson, "code")
    }

    // Values must already be JSON fragments, such as jsonString output, numbers or "null". A null
    // value drops the pair, while the string "null" keeps the key. For example, ("a" to "1", "b"
    // to null) gives {"a":1}. Duplicate keys are both written.
    internal fun jsonObject(vararg entries: Pair<String, String?>): String {
        return entries
            .filter { it.second != null }
            .joinToString(prefix = "{", postfix = "}") { (key, value) ->
                "${jsonString(key)}:$value"
            }
    }

    // Entries are trimmed and blank ones dropped, so [" x ", " "] becomes ["x"] and an all-blank
    // list becomes [].
    private fun jsonStringArray(values: List<String>): String {
        return values
            .mapNotNull { value -> value.trim().takeIf(String::isNotEmpty) }
            .joinToString(prefix = "[", postfix = "]") { value -> jsonString(value) }
    }

    private fun requirePetDiaryIdentifier(value: String, fieldName: String): String {
        val normalized = value.trim()
        // Length is counted in UTF-16 chars after trimming, so 128 is the maximum count of chars,
        // not of code points.
        require(normalized.isNotEmpty() && normalized.length <= 128) {
            "$fieldName must be a non-empty identifier no longer than 128 characters"
        }
        require(normalized.none(Char::isISOControl)) { "$fieldName must not contain control characters" }
        return normalized
    }

    private fun requirePetDiaryDate(value: String): String {
        val normalized = value.trim()
        // The parse result is discarded; it only proves that the trimmed text is a valid ISO date.
        runCatching { LocalDate.parse(normalized) }
            .getOrElse { throw IllegalArgumentException("diaryProductDate must be an ISO-8601 date") }
        return normalized
    }

    private fun requirePetDiaryMonth(value: String): String {
        val normalized = value.trim()
        // Needs exactly four digits, a dash and two digits after trimming. A one-digit month fails
        // here, and a month part of 00 or 13 fails the range check below.
        require(Regex("""\d{4}-\d{2}""").matches(normalized)) { "month must be YYYY-MM" }
        val month = normalized.substringAfter('-').toInt()
        require(month in 1..12) { "month must contain a valid month" }
        return normalized
    }

    private fun requireIdempotencyKey(value: String): String {
        val normalized = value.trim()
        require(normalized.isNotEmpty()) { "idempotencyKey is required" }
        return normalized
    }

    // A null or blank key yields an empty map, so "+" with it is a no-op. A non-blank key is
    // trimmed and sent under the lowercase name "idempotency-key".
    internal fun idempotencyHeaders(idempotencyKey: String?): Map<String, String> {
        val normalized = idempotencyKey?.trim().orEmpty()
        return if (normalized.isNotEmpty()) {
            mapOf("idempotency-key" to normalized)
        } else {
            emptyMap()
        }
    }

    internal fun encodePathSegment(value: String): String {
        // URLEncoder uses form encoding, so spaces become "+", which is then swapped for "%20". A
        // literal "+" was already encoded as "%2B", so it is untouched. For example, "a b/c"
        // becomes "a%20b%2Fc".
        return URLEncoder.encode(value, StandardCharsets.UTF_8.toString()).replace("+", "%20")
    }

    private fun encodeQueryParam(value: String): String {
        // Form encoding is kept here, so a space in a query value becomes "+".
        return URLEncoder.encode(value, StandardCharsets.UTF_8.toString())
    }

    internal fun jsonString(value: String): String {
        // Escapes only backslash, double quote, newline, carriage return and tab; every other
        // character is copied unchanged. For example, a"b becomes "a\"b" and a newline becomes \n.
        // The +8 is only an initial capacity.
        buildString(value.length + 8) {
            append('"')
            value.forEach { character ->
                when (character) {
                    '\\' -> append("\\\\")
                    '"' -> append("\\\"")
                    '\n' -> append("\\n")
                    '\r' -> append("\\r")
                    '\t' -> append("\\t")
                    else -> append(character)
                }
            }
            append('"')
        }.let { return it }
    }
}

// Relationship invitation, binding setup and pet proposal calls. Each runs on the IO
// dispatcher, sends its request to the relationship BFF and parses the response.

private const val TAG = "PelvaniaNativeAuth"
/**
 * Sent as contractVersion in every call-session body.
 */
private const val SPACE_VERSION = "v1"
/**
 * Sent as contentVersion when a co-reading card is created.
 */
private const val CO_READING_CONTENT_VERSION = "v1"
/**
 * Sent as contentVersion when a co-reading session is created.
 */
private const val CO_READING_SESSION_VERSION = "v1"

/**
 * Builds the ordered, de-duplicated list of header names shown in logs, not the headers
 * themselves. The order is accept, host (with an override), the caller's keys, authorization,
 * content-type. A key already present keeps its first position: keys {authorization, x-a} with
 * auth and a body give [accept, authorization, x-a, content-type].
 */
fun buildRequestHeaderNames(
    headers: Map<String, String>,
    hasBody: Boolean,
    hasAuth: Boolean,
    authorityOverride: TlsAuthorityOverride? = null,
): List<String> {
    val normalizedHeaders = linkedSetOf("accept")
    if (authorityOverride != null) {
        normalizedHeaders.add("host")
    }
    normalizedHeaders.addAll(headers.keys)
    if (hasAuth) {
        normalizedHeaders.add("authorization")
    }
    if (hasBody) {
        normalizedHeaders.add("content-type")
    }
    return normalizedHeaders.toList()
}

/**
 * True only for the https scheme, in any case, with a dotted IPv4 host; hostnames, IPv6 hosts and
 * plain http all return false.
 */
fun shouldUseIpLiteralTlsCompat(url: URL): Boolean {
    return url.protocol.equals("https", ignoreCase = true) && isIpv4LiteralHost(url.host)
}

/**
 * Normalizes a phone number for API use. For a value starting with "+" or "00", spaces, dashes and
 * parentheses are stripped, every non-digit is dropped and "+" is prefixed: "00 12 345" gives
 * "+12345". Otherwise 11 digits starting with "1" get "+86", and 11 or more digits starting with
 * "86" get "+". Everything else returns the stripped raw text, letters included, so "12-3" gives
 * "123".
 */
fun normalizePhoneNumberForApi(value: String): String {
    val trimmed = value.trim()
    if (trimmed.isEmpty()) {
        return trimmed
    }
    val raw = trimmed
        .replace(" ", "")
        .replace("-", "")
        .replace("(", "")
        .replace(")", "")
    if (raw.startsWith("+")) {
        val digits = raw.drop(1).filter(Char::isDigit)
        // If nothing but punctuation follows the "+", the trimmed input is returned unchanged
        // rather than a bare "+".
        return if (digits.isEmpty()) trimmed else "+$digits"
    }
    if (raw.startsWith("00")) {
        val digits = raw.drop(2).filter(Char::isDigit)
        return if (digits.isEmpty()) trimmed else "+$digits"
    }

    val digits = raw.filter(Char::isDigit)
    return when {
        // The 11-digit "1" rule is checked first, so an 11-digit value starting with "1" never
        // reaches the "86" rule. The fallback returns raw, not digits, so other characters
        // survive.
        digits.length == 11 && digits.startsWith("1") -> "+86$digits"
        digits.length >= 11 && digits.startsWith("86") -> "+$digits"
        else -> raw
    }
}

fun resolveNativeAuthTlsAuthorityOverride(
    url: URL,
    authorityHost: String?,
    certificateHost: String? = null,
): TlsAuthorityOverride? {
    // Passes the arguments straight through unchanged to buildTlsAuthorityOverride.
    return buildTlsAuthorityOverride(
        url = url,
        authorityHost = authorityHost,
        certificateHost = certificateHost,
    )
}

fun buildTlsAuthorityOverride(
    url: URL,
    authorityHost: String?,
    certificateHost: String? = null,
): TlsAuthorityOverride? {
    // Without an https IPv4-literal URL there is no override, so hostname URLs keep their normal
    // SNI and verification.
    if (!shouldUseIpLiteralTlsCompat(url)) {
        return null
    }

    val normalizedAuthorityHost = normalizeAuthorityHost(authorityHost)
    // The authority must be a real hostname. A blank value, an IPv4 value or a bracketed IPv6
    // value (normalized to "") gives no override.
    if (normalizedAuthorityHost.isEmpty() || isIpv4LiteralHost(normalizedAuthorityHost)) {
        return null
    }

    // A fallback verification host is kept only if it is non-empty and differs from the authority
    // host, and then only when the URL host is loopback or is that same host. For any other IP, a
    // different certificate host is dropped.
    val normalizedCertificateHost = normalizeAuthorityHost(certificateHost)
        .takeIf { it.isNotEmpty() && it != normalizedAuthorityHost }
        ?.takeIf { isLoopbackHost(url.host) || it == url.host }
    // A URL with no explicit port uses the scheme default, so an https URL without a port counts
    // as 443.
    val requestPort = if (url.port >= 0) url.port else url.defaultPort
    // Only a non-default port is appended: an IPv4 URL on port 8443 with authority host H gives
    // Host "H:8443", while port 443 gives just "H". SNI and hostname verification always use the
    // bare host.
    val hostHeader = if (requestPort > 0 && requestPort != url.defaultPort) {
        "$normalizedAuthorityHost:$requestPort"
    } else {
        normalizedAuthorityHost
    }

    return TlsAuthorityOverride(
        hostHeaderValue = hostHeader,
        tlsServerName = normalizedAuthorityHost,
        hostnameVerificationHost = normalizedAuthorityHost,
        hostnameVerificationFallbackHost = normalizedCertificateHost,
    )
}

private fun isLoopbackHost(host: String): Boolean {
    // Plain string comparison; "::1" can only match an unbracketed host string.
    return host == "127.0.0.1" || host == "localhost" || host == "::1"
}

/**
 * Requires four dot-separated parts of one to three digits, each 0 to 255. A part of 256 fails,
 * and a part such as "007" passes, because only length and range are checked. Surrounding
 * whitespace is trimmed first.
 */
internal fun isIpv4LiteralHost(host: String): Boolean {
    val parts = host.trim().split('.')
    if (parts.size != 4) {
        return false
    }

    return parts.all { part ->
        if (part.isEmpty() || part.length > 3 || !part.all(Char::isDigit)) {
            return@all false
        }

        val value = part.toIntOrNull() ?: return@all false
        value in 0..255
    }
}

private fun normalizeAuthorityHost(value: String?): String {
    val rawValue = value?.trim().orEmpty()
    if (rawValue.isEmpty()) {
        return ""
    }

    val withoutScheme = rawValue.substringAfter("://", rawValue)
    val authority = withoutScheme
        .substringBefore('/')
        .substringBefore('?')
        .substringBefore('#')
        .trim()
    if (authority.isEmpty()) {
        return ""
    }

    val hostAndMaybePort = authority.substringAfterLast('@').trim()
    if (hostAndMaybePort.isEmpty() || hostAndMaybePort.startsWith("[")) {
        return ""
    }
    return hostAndMaybePort.substringBefore(':').trim()
}

/**
 * Configures TLS on the connection and returns a label describing what was done, used only in
 * logs. A plain http connection is left alone and reported as "default". The base factory is the
 * bundled-CA one when present, otherwise the connection's existing factory, which the SNI wrapper
 * then delegates to. The order of the when branches means an authority override takes precedence
 * over the bare IP-literal handling.
 */
fun configureTlsCompat(
    connection: HttpURLConnection,
    url: URL,
    authorityOverride: TlsAuthorityOverride?,
    debugCaSocketFactory: SSLSocketFactory?,
): String {
    val httpsConnection = connection as? HttpsURLConnection ?: return "default"
    val baseSocketFactory = debugCaSocketFactory ?: httpsConnection.sslSocketFactory
    return when {
        authorityOverride != null -> {
            // SNI carries the authority hostname even though the socket connects to the IP, and
            // hostname verification is done against the override's hosts instead of the IP.
            httpsConnection.sslSocketFactory = IpLiteralSniSocketFactory(
                delegate = baseSocketFactory,
                sniHost = authorityOverride.tlsServerName,
            )
            httpsConnection.hostnameVerifier = OverrideHostnameVerifier(
                hostname = authorityOverride.hostnameVerificationHost,
                fallbackHostname = authorityOverride.hostnameVerificationFallbackHost,
            )
            if (debugCaSocketFactory != null) {
                "ip-literal-sni-authority-host+bundled-ca"
            } else {
                "ip-literal-sni-authority-host"
            }
        }

        // Hostname URLs keep the default hostname verifier; only the socket factory changes, and
        // only when a bundled CA exists.
        !shouldUseIpLiteralTlsCompat(url) -> {
            if (debugCaSocketFactory == null) {
                "default"
            } else {
                httpsConnection.sslSocketFactory = debugCaSocketFactory
                "bundled-ca"
            }
        }

        else -> {
            // With no usable authority host, the IP literal itself is used as the SNI value and
            // handed to IpLiteralHostnameVerifier for verification.
            httpsConnection.sslSocketFactory = IpLiteralSniSocketFactory(
                delegate = baseSocketFactory,
                sniHost = url.host,
            )
            httpsConnection.hostnameVerifier = IpLiteralHostnameVerifier(url.host)
            if (debugCaSocketFactory != null) {
                "ip-literal-sni+ip-hostname+bundled-ca"
            } else {
                "ip-literal-sni+ip-hostname"
            }
        }
    }
}

/**
 * Null or an empty array returns null, and the connection keeps its own factory. Otherwise the
 * factory trusts the system store together with the bundled certificates.
 */
fun buildDebugCaSocketFactory(debugCaPem: ByteArray?): SSLSocketFactory? {
    if (debugCaPem == null || debugCaPem.isEmpty()) {
        return null
    }

    return buildTlsSocketFactoryBundle(debugCaPem).socketFactory
}

/**
 * Builds an OkHttp client with the same TLS rules as configureTlsCompat. With no override, a null
 * PEM and a hostname URL, it returns a plain client with only the timeouts and an optional Host
 * rewrite. A non-null but empty PEM skips that path, but buildTlsSocketFactoryBundle then falls
 * back to system trust.
 */
fun buildTlsCompatOkHttpClient(
    url: URL,
    authorityOverride: TlsAuthorityOverride?,
    debugCaPem: ByteArray?,
    retryOnConnectionFailure: Boolean = true,
    hostHeaderOverride: String? = null,
    connectTimeoutMs: Long? = null,
    writeTimeoutMs: Long? = null,
    readTimeoutMs: Long? = null,
    callTimeoutMs: Long? = null,
): OkHttpClient {
    val useIpLiteralTlsCompat = shouldUseIpLiteralTlsCompat(url)
    if (authorityOverride == null && debugCaPem == null && !useIpLiteralTlsCompat) {
        val builder = applyTimeouts(
            OkHttpClient.Builder().retryOnConnectionFailure(retryOnConnectionFailure),
            connectTimeoutMs = connectTimeoutMs,
            writeTimeoutMs = writeTimeoutMs,
            readTimeoutMs = readTimeoutMs,
            callTimeoutMs = callTimeoutMs,
        )
        // A network interceptor replaces the Host header on the request actually written to the
        // wire; a blank override adds no interceptor.
        hostHeaderOverride
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?.let { hostHeader ->
                builder.addNetworkInterceptor(
                    Interceptor { chain ->
                        chain.proceed(
                            chain.request().newBuilder()
                                .header("Host", hostHeader)
                                .build(),
                        )
                    },
                )
            }
        return builder.build()
    }

    val tlsBundle = buildTlsSocketFactoryBundle(debugCaPem)
    val baseSocketFactory = tlsBundle.socketFactory
    // Chooses the SNI wrapper around the bundle's factory: the authority host first, then the IP
    // literal. Otherwise the bundle factory is used directly, which happens when only a PEM was
    // given.
    val socketFactory = when {
        authorityOverride != null -> {
            IpLiteralSniSocketFactory(
                delegate = baseSocketFactory,
                sniHost = authorityOverride.tlsServerName,
            )
        }

        useIpLiteralTlsCompat -> {
            IpLiteralSniSocketFactory(
                delegate = baseSocketFactory,
                sniHost = url.host,
            )
        }

        else -> {
            baseSocketFactory
        }
    }
    // sslSocketFactory is given the bundle's trust manager together with the factory, as OkHttp
    // requires, so certificate checks match the factory.
    val builder = applyTimeouts(
        OkHttpClient.Builder().retryOnConnectionFailure(retryOnConnectionFailure),
        connectTimeoutMs = connectTimeoutMs,
        writeTimeoutMs = writeTimeoutMs,
        readTimeoutMs = readTimeoutMs,
        callTimeoutMs = callTimeoutMs,
    )
        .sslSocketFactory(socketFactory, tlsBundle.trustManager)
    // Hostname URLs with only a PEM keep OkHttp's default hostname verifier; only IP-literal
    // connections get a replacement.
    when {
        authorityOverride != null -> {
            builder.hostnameVerifier(
                OverrideHostnameVerifier(
                    hostname = authorityOverride.hostnameVerificationHost,
                    fallbackHostname = authorityOverride.hostnameVerificationFallbackHost,
                ),
            )
        }

        useIpLiteralTlsCompat -> {
            builder.hostnameVerifier(IpLiteralHostnameVerifier(url.host))
        }
    }
    hostHeaderOverride
        ?.trim()
        ?.takeIf { it.isNotEmpty() }
        ?.let { hostHeader ->
            builder.addNetworkInterceptor(
                Interceptor { chain ->
                    chain.proceed(
                        chain.request().newBuilder()
                            .header("Host", hostHeader)
                            .build(),
                    )
                },
            )
        }
    return builder.build()
}

/**
 * Only positive values are applied. Null, 0 or a negative value leaves OkHttp's own default for
 * that timeout, so 0 does not mean "no timeout" here.
 */
private fun applyTimeouts(
    builder: OkHttpClient.Builder,
    connectTimeoutMs: Long?,
    writeTimeoutMs: Long?,
    readTimeoutMs: Long?,
    callTimeoutMs: Long?,
): OkHttpClient.Builder {
    connectTimeoutMs
        ?.takeIf { it > 0L }
        ?.let { builder.connectTimeout(it, TimeUnit.MILLISECONDS) }
    writeTimeoutMs
        ?.takeIf { it > 0L }
        ?.let { builder.writeTimeout(it, TimeUnit.MILLISECONDS) }
    readTimeoutMs
        ?.takeIf { it > 0L }
        ?.let { builder.readTimeout(it, TimeUnit.MILLISECONDS) }
    callTimeoutMs
        ?.takeIf { it > 0L }
        ?.let { builder.callTimeout(it, TimeUnit.MILLISECONDS) }
    return builder
}

/**
 * Without a PEM, system trust only. With one, a CompositeTrustManager takes the system manager as
 * primary and a manager trusting only the bundled certificates as secondary, and both the socket
 * factory and OkHttp share that single composite.
 */
fun buildTlsSocketFactoryBundle(
    debugCaPem: ByteArray?,
): TlsSocketFactoryBundle {
    if (debugCaPem == null || debugCaPem.isEmpty()) {
        return buildSystemTlsSocketFactoryBundle()
    }

    // Throws IllegalStateException when the PEM holds no X.509 certificate; a malformed PEM throws
    // from CertificateFactory first.
    val debugCertificates = loadCertificates(debugCaPem)
    val systemTrustManager = buildTrustManager()
    val debugTrustManager = buildTrustManager(certificates = debugCertificates)
    val trustManager = CompositeTrustManager(
        primary = systemTrustManager,
        secondary = debugTrustManager,
        bundledCertificates = debugCertificates,
    )

    val sslContext = SSLContext.getInstance("TLS").apply {
        init(null, arrayOf(trustManager), null)
    }
    return TlsSocketFactoryBundle(
        socketFactory = sslContext.socketFactory,
        trustManager = trustManager,
    )
}

/**
 * The context is initialized with the platform-default trust manager and no key managers, so no
 * client certificate is offered.
 */
fun buildSystemTlsSocketFactoryBundle(): TlsSocketFactoryBundle {
    val trustManager = buildTrustManager()
    val sslContext = SSLContext.getInstance("TLS").apply {
        init(null, arrayOf(trustManager), null)
    }
    return TlsSocketFactoryBundle(
        socketFactory = sslContext.socketFactory,
        trustManager = trustManager,
    )
}

/**
 * With PEM bytes, the anchors come only from those certificates. Without them, init with a null
 * KeyStore loads the platform's default trust store.
 */
fun buildTrustManager(pemBytes: ByteArray? = null): X509TrustManager {
    if (pemBytes != null) {
        return buildTrustManager(certificates = loadCertificates(pemBytes))
    }

    val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
    trustManagerFactory.init(null as KeyStore?)
    return trustManagerFactory.trustManagers
        .filterIsInstance<X509TrustManager>()
        .firstOrNull()
        ?: throw IllegalStateException("No X509TrustManager available for Android auth TLS")
}

/**
 * An empty in-memory keystore receives each certificate under "pelvania-debug-ca-0", "-1" and so
 * on, so the manager trusts exactly these anchors and nothing from the system store.
 */
fun buildTrustManager(certificates: List<X509Certificate>): X509TrustManager {
    val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
    val keyStore = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
        load(null, null)
        certificates.forEachIndexed { index, certificate ->
            setCertificateEntry("pelvania-debug-ca-$index", certificate)
        }
    }
    trustManagerFactory.init(keyStore)
    return trustManagerFactory.trustManagers
        .filterIsInstance<X509TrustManager>()
        .firstOrNull()
        ?: throw IllegalStateException("No X509TrustManager available for Android auth TLS")
}

/**
 * generateCertificates reads every certificate in the stream, so a PEM holding several
 * certificates yields all of them in order.
 */
private fun loadCertificates(pemBytes: ByteArray): List<X509Certificate> {
    val certificateFactory = CertificateFactory.getInstance("X.509")
    val certificates = ByteArrayInputStream(pemBytes).use { inputStream ->
        certificateFactory.generateCertificates(inputStream)
    }.filterIsInstance<X509Certificate>()
    if (certificates.isEmpty()) {
        throw IllegalStateException("Bundled Android debug CA did not contain an X509 certificate")
    }
    return certificates
}

/**
 * Logs the URL parts, method, flags and header names at info level; header values and body content
 * are left out.
 */
internal fun logRequestStart(
    method: String,
    url: URL,
    hasBody: Boolean,
    hasAuth: Boolean,
    headerNames: List<String>,
    tlsCompatMode: String,
) {
    safeLogInfo(
        buildString {
            append("request_start ")
            append(describeUrl(url))
            append(" method=").append(method)
            append(" hasBody=").append(hasBody)
            append(" hasAuth=").append(hasAuth)
            append(" headers=").append(headerNames.joinToString(prefix = "[", postfix = "]"))
            append(" tlsCompat=").append(tlsCompatMode)
        },
    )
}

/**
 * Only the length of the response text is logged, not its content.
 */
internal fun logRequestSuccess(
    method: String,
    url: URL,
    statusCode: Int,
    contentType: String?,
    responseText: String,
    tlsCompatMode: String,
    tlsSummary: String?,
) {
    safeLogInfo(
        buildString {
            append("request_success ")
            append(describeUrl(url))
            append(" method=").append(method)
            append(" status=").append(statusCode)
            append(" contentType=").append(contentType.orEmpty())
            append(" bodyLength=").append(responseText.length)
            append(" tlsCompat=").append(tlsCompatMode)
            append(" tls=").append(tlsSummary.orEmpty())
        },
    )
}

/**
 * Logs the code and message parsed from the error body, with newlines replaced by spaces so the
 * entry stays on one line.
 */
internal fun logRequestHttpError(
    method: String,
    url: URL,
    statusCode: Int,
    contentType: String?,
    responseText: String,
    tlsCompatMode: String,
    tlsSummary: String?,
) {
    safeLogWarn(
        buildString {
            append("request_http_error ")
            append(describeUrl(url))
            append(" method=").append(method)
            append(" status=").append(statusCode)
            append(" code=").append(parseErrorCodeForLog(responseText).orEmpty())
            append(" message=").append(parseErrorMessageForLog(responseText, statusCode).replace('\n', ' '))
            append(" contentType=").append(contentType.orEmpty())
            append(" bodyLength=").append(responseText.length)
            append(" tlsCompat=").append(tlsCompatMode)
            append(" tls=").append(tlsSummary.orEmpty())
        },
    )
}

/**
 * Uses an English fallback, "request_failed_<status>", unlike the user-facing message built in the
 * client.
 */
private fun parseErrorMessageForLog(rawJson: String, statusCode: Int): String {
    return parseErrorField(rawJson, "message") ?: "request_failed_$statusCode"
}

private fun parseErrorCodeForLog(rawJson: String): String? {
    return parseErrorField(rawJson, "code")
}

/**
 * Looks for a non-blank top-level field first, then the same field inside an "error" object.
 * {"code":" ","error":{"code":"X"}} gives "X". Invalid JSON or a missing field gives null.
 * org.json's optString turns non-string values into text, so {"code":42} gives "42".
 */
internal fun parseErrorField(rawJson: String, field: String): String? {
    return runCatching {
        val json = JSONObject(rawJson)
        json.optString(field, "")
            .trim()
            .takeIf { it.isNotEmpty() }
            ?: json.optJSONObject("error")
                ?.optString(field, "")
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
    }.getOrNull()
}

/**
 * Logged at error level with the exception attached, so the stack trace goes to the log as well as
 * the summary of causes.
 */
internal fun logRequestTransportError(
    method: String,
    url: URL,
    hasBody: Boolean,
    hasAuth: Boolean,
    headerNames: List<String>,
    error: Exception,
    tlsCompatMode: String,
    tlsSummary: String?,
) {
    safeLogError(
        buildString {
            append("request_transport_error ")
            append(describeUrl(url))
            append(" method=").append(method)
            append(" hasBody=").append(hasBody)
            append(" hasAuth=").append(hasAuth)
            append(" headers=").append(headerNames.joinToString(prefix = "[", postfix = "]"))
            append(" tlsCompat=").append(tlsCompatMode)
            append(" error=").append(error.javaClass.simpleName).append(':').append(error.message.orEmpty())
            append(" causes=").append(buildCauseSummary(error))
            append(" tls=").append(tlsSummary.orEmpty())
        },
        error = error,
    )
}

/**
 * Any exception thrown by Log is swallowed, so logging can never fail a request.
 */
private fun safeLogInfo(message: String) {
    runCatching { Log.i(TAG, message) }
}

internal fun safeLogWarn(message: String) {
    runCatching { Log.w(TAG, message) }
}

private fun safeLogError(message: String, error: Throwable? = null) {
    runCatching {
        if (error == null) {
            Log.e(TAG, message)
        } else {
            Log.e(TAG, message, error)
        }
    }
}

/**
 * SHA-256 over the certificate's DER encoding, written as 64 lowercase hex characters with no
 * separators.
 */
internal fun certificateFingerprint(certificate: X509Certificate): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(certificate.encoded)
    return digest.joinToString(separator = "") { byte -> "%02x".format(byte) }
}

/**
 * Non-TLS sockets are returned untouched. The server name list is replaced by the single given
 * host. The parameters are read, changed and written back because getSSLParameters returns a copy.
 */
internal fun configureIpLiteralSni(socket: Socket, sniHost: String): Socket {
    val sslSocket = socket as? SSLSocket ?: return socket
    val sslParameters = sslSocket.sslParameters
    sslParameters.serverNames = listOf(SNIHostName(sniHost))
    sslSocket.sslParameters = sslParameters
    return sslSocket
}

/**
 * True when an IPv4 host appears in the certificate as an iPAddress (type 7) or dNSName (type 2)
 * subject alternative name, compared case-insensitively. Failing that, the first CN in the subject
 * must equal it. A host that is not IPv4 returns false at once, and SAN parsing errors count as no
 * SANs.
 */
fun certificateMatchesIpLiteralHost(
    certificate: X509Certificate,
    ipLiteralHost: String,
): Boolean {
    val normalizedHost = ipLiteralHost.trim()
    if (!isIpv4LiteralHost(normalizedHost)) {
        return false
    }

    val subjectAlternativeNames = runCatching {
        certificate.subjectAlternativeNames
    }.getOrNull().orEmpty()

    subjectAlternativeNames.forEach { entry ->
        val type = entry.getOrNull(0) as? Int ?: return@forEach
        val value = entry.getOrNull(1)?.toString()?.trim().orEmpty()
        if (
            (type == 7 || type == 2) &&
            value.equals(normalizedHost, ignoreCase = true)
        ) {
            return true
        }
    }

    // The subject is split on commas without handling escaped commas; the first "CN=" part is
    // taken and everything after its first "=" is compared.
    val commonName = certificate.subjectX500Principal.name
        .split(',')
        .map { it.trim() }
        .firstOrNull { it.startsWith("CN=", ignoreCase = true) }
        ?.substringAfter('=')
        ?.trim()
        .orEmpty()
    return commonName.equals(normalizedHost, ignoreCase = true)
}

/**
 * The query string is left out of logs, and a missing port is shown as the scheme default, such as
 * 443 for https.
 */
internal fun describeUrl(url: URL): String {
    val port = if (url.port >= 0) url.port else url.defaultPort
    return "scheme=${url.protocol} host=${url.host} port=$port path=${url.path}"
}

/**
 * Each TLS getter is wrapped because HttpsURLConnection throws when no session exists yet, for
 * example after a failed connect. Null is returned for plain HTTP or when neither cipher nor peer
 * is known.
 */
internal fun buildTlsSummary(connection: HttpURLConnection): String? {
    val httpsConnection = connection as? HttpsURLConnection ?: return null
    val cipherSuite = runCatching { httpsConnection.cipherSuite }.getOrNull().orEmpty()
    val peerPrincipal = runCatching { httpsConnection.peerPrincipal?.name.orEmpty() }.getOrDefault("")
    return listOf(
        cipherSuite.takeIf { it.isNotEmpty() }?.let { "cipher=$it" },
        peerPrincipal.takeIf { it.isNotEmpty() }?.let { "peer=$it" },
    )
        .filterNotNull()
        .joinToString(",")
        .ifBlank { null }
}

/**
 * Starts at error.cause, not at the error itself, and lists at most four causes joined by " -> ",
 * or "none" when there is no cause.
 */
private fun buildCauseSummary(error: Throwable): String {
    val causes = mutableListOf<String>()
    var currentCause = error.cause
    while (currentCause != null && causes.size < 4) {
        causes += "${currentCause.javaClass.simpleName}:${currentCause.message.orEmpty()}"
        currentCause = currentCause.cause
    }
    return causes.takeIf { it.isNotEmpty() }?.joinToString(" -> ") ?: "none"
}

/**
 * Maps a transport exception to a Chinese user-facing message, most of which name the base URL.
 * The type order matters: ConnectException is a SocketException, so it must be matched before the
 * generic SocketException branch. Any unmatched exception returns its own trimmed message, or a
 * generic fallback when that is empty.
 */
fun formatTransportFailure(baseUrl: String, error: Exception): String {
    val message = error.message?.trim().orEmpty()
    return when (error) {
        is SSLProtocolException -> {
            when {
                message.contains("Unable to parse TLS packet header", ignoreCase = true) -> {
                    "当前登录地址 $baseUrl 的 TLS 响应头无法被 Android 解析，请检查 18446 端口是否始终返回 HTTPS、前置代理是否混入明文响应，并结合 logcat 里的 request_transport_error 继续排查。"
                }

                else -> "与 $baseUrl 建立安全连接失败，请检查服务器 TLS 配置后重试。"
            }
        }

        is SSLHandshakeException -> {
            if (
                message.contains("Trust anchor", ignoreCase = true) ||
                message.contains("CertPath", ignoreCase = true) ||
                message.contains("unable to verify the first certificate", ignoreCase = true) ||
                message.contains("unable to get local issuer certificate", ignoreCase = true) ||
                message.contains("certificate", ignoreCase = true)
            ) {
                "当前登录链路的证书校验失败，可能是打包进 App 的调试证书已过期、与当前服务端证书不匹配，或服务端证书链不完整。请更新调试证书后重装，或检查服务器证书配置。"
            } else {
                "与 $baseUrl 的证书握手失败，请检查当前调试证书和服务器证书配置。"
            }
        }

        is UnknownHostException -> {
            "无法解析 $baseUrl，请确认当前登录地址和 DNS 配置。"
        }

        is ConnectException -> {
            "无法连接到 $baseUrl，请确认手机网络可访问该服务。"
        }

        is SocketException -> {
            when {
                message.contains("Connection reset", ignoreCase = true) ||
                    message.contains("broken pipe", ignoreCase = true) ||
                    message.contains("Software caused connection abort", ignoreCase = true) -> {
                    "与 $baseUrl 的 TLS 连接在握手或首个请求后被对端重置，请检查 18446 的证书链、SNI/default_sni 和反向代理转发配置。"
                }

                else -> "与 $baseUrl 的网络连接被中途断开，请检查公网链路并结合 logcat 继续排查。"
            }
        }

        is SocketTimeoutException -> "连接 $baseUrl 超时，请稍后重试。"
        else -> message.ifEmpty { "请求失败，请稍后再试" }
    }
}

/**
 * Leading whitespace is ignored and the prefixes are matched case-insensitively. Only these four
 * openings count, so an HTML page starting with a comment or another tag is not detected.
 */
internal fun looksLikeHtml(value: String): Boolean {
    val normalized = value.trimStart()
    return normalized.startsWith("<!DOCTYPE html", ignoreCase = true) ||
        normalized.startsWith("<html", ignoreCase = true) ||
        normalized.startsWith("<h1", ignoreCase = true) ||
        normalized.startsWith("<h2", ignoreCase = true)
}

/**
 * Returns the trimmed key; null or blank throws IllegalArgumentException.
 */
internal fun String?.requireCoReadingIdempotencyKey(): String {
    return this?.trim()?.takeIf { it.isNotEmpty() }
        ?: throw IllegalArgumentException("Co-reading Idempotency-Key is required")
}

/**
 * Both confirmation flags are passed to simpleJsonObject as the text true, not through
 * simpleJsonString.
 */
fun buildRelationshipUnpairRequestBody(): String = simpleJsonObject(
    "confirmRelationshipEnd" to "true",
    "confirmImmediateSharedRevocation" to "true",
)

/**
 * entrySource is mapped through canonicalCoReadingEntrySource, which throws for unknown values. A
 * blank contentId is passed as null. The idempotency key goes in the body, not in a header.
 */
fun buildCoReadingCardRequestBody(
    entrySource: String,
    contentId: String?,
    idempotencyKey: String,
): String {
    return simpleJsonObject(
        "entrySource" to simpleJsonString(canonicalCoReadingEntrySource(entrySource)),
        "contentId" to contentId?.trim()?.takeIf { it.isNotEmpty() }?.let(::simpleJsonString),
        "idempotencyKey" to simpleJsonString(idempotencyKey),
    )
}

fun buildCoReadingCardRefreshRequestBody(
    excludeContentIds: List<String>,
    expectedRevision: Int,
    idempotencyKey: String,
): String {
    // Trims and drops blank ids. If none remain, null is passed instead of an empty array: [" ",
    // ""] gives null, and [" a "] gives ["a"].
    val excludedIds = excludeContentIds
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .takeIf { it.isNotEmpty() }
        ?.joinToString(prefix = "[", postfix = "]", transform = ::simpleJsonString)
    return simpleJsonObject(
        "excludeContentIds" to excludedIds,
        "expectedRevision" to expectedRevision.toString(),
        "idempotencyKey" to simpleJsonString(idempotencyKey),
    )
}

fun buildCoReadingSessionRequestBody(
    mode: String,
    idempotencyKey: String,
): String {
    // An unknown mode throws IllegalArgumentException from canonicalCoReadingMode before any JSON
    // is built.
    return simpleJsonObject(
        "mode" to simpleJsonString(canonicalCoReadingMode(mode)),
        "idempotencyKey" to simpleJsonString(idempotencyKey),
    )
}

fun buildCoReadingTakeRequestBody(
    segmentId: String,
    mediaUploadIntentId: String,
    durationMs: Int,
    offsetMs: Int,
    expectedRevision: Int,
    captureLeaseToken: String?,
    idempotencyKey: String,
): String {
    // durationMs is required here and is always written, even when it is 0. A blank lease token is
    // passed as null.
    return simpleJsonObject(
        "segmentId" to simpleJsonString(segmentId.trim()),
        "mediaUploadIntentId" to simpleJsonString(mediaUploadIntentId.trim()),
        "durationMs" to durationMs.toString(),
        "offsetMs" to offsetMs.toString(),
        "expectedRevision" to expectedRevision.toString(),
        "captureLeaseToken" to captureLeaseToken?.trim()?.takeIf { it.isNotEmpty() }?.let(::simpleJsonString),
        "idempotencyKey" to simpleJsonString(idempotencyKey),
    )
}

fun buildCoReadingControlRequestBody(
    action: String,
    expectedRevision: Int,
    cursorSegmentId: String?,
    playbackOffsetMs: Int?,
    speed: Double?,
    idempotencyKey: String,
): String {
    // The action is canonicalized first, so an alias such as "pause" is sent as "pause_recording",
    // and an unknown action throws.
    return simpleJsonObject(
        "action" to simpleJsonString(canonicalCoReadingControlAction(action)),
        "expectedRevision" to expectedRevision.toString(),
        "cursorSegmentId" to cursorSegmentId?.trim()?.takeIf { it.isNotEmpty() }?.let(::simpleJsonString),
        "playbackOffsetMs" to playbackOffsetMs?.toString(),
        "speed" to speed?.toString(),
        "idempotencyKey" to simpleJsonString(idempotencyKey),
    )
}

fun buildCoReadingCompleteRequestBody(
    decision: String,
    workMediaUploadIntentId: String?,
    durationMs: Int?,
    expectedRevision: Int,
    idempotencyKey: String,
): String {
    // The decision is lowercased before the check, so "Discard" is accepted, while anything other
    // than publish or discard throws.
    val normalizedDecision = decision.trim().lowercase(Locale.ROOT)
    require(normalizedDecision == "publish" || normalizedDecision == "discard") {
        "decision must be publish or discard"
    }
    // The upload intent and duration are kept only for "publish", and the duration only when above
    // 0. "discard" with an intent id and a duration of 500 sends neither of them.
    return simpleJsonObject(
        "decision" to simpleJsonString(normalizedDecision),
        "workMediaUploadIntentId" to workMediaUploadIntentId
            ?.takeIf { normalizedDecision == "publish" }
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?.let(::simpleJsonString),
        "durationMs" to durationMs
            ?.takeIf { normalizedDecision == "publish" && it > 0 }
            ?.toString(),
        "expectedRevision" to expectedRevision.toString(),
        "idempotencyKey" to simpleJsonString(idempotencyKey),
    )
}

/**
 * Each of the two canonical names has an alias: "private_ai_chat_function" and
 * "dual_chat_function". Matching happens after trimming and lowercasing, and anything else throws.
 */
private fun canonicalCoReadingEntrySource(value: String): String {
    return when (value.trim().lowercase(Locale.ROOT)) {
        "private_ai_chat_function",
        "single_companion_chat_button",
        -> "single_companion_chat_button"
        "dual_chat_function",
        "dual_chat_button",
        -> "dual_chat_button"
        else -> throw IllegalArgumentException("Unsupported canonical co-reading entry source")
    }
}

/**
 * Several aliases collapse into three canonical modes; for example "solo" and "read_for_self" both
 * give "self_read". Unknown values throw.
 */
private fun canonicalCoReadingMode(value: String): String {
    return when (value.trim().lowercase(Locale.ROOT)) {
        "pair_read",
        "together",
        "read_together",
        "together_read",
        -> "together_read"
        "solo",
        "read_for_self",
        "self_read",
        -> "self_read"
        "read_for_partner",
        "read_to_partner",
        -> "read_to_partner"
        else -> throw IllegalArgumentException("Unsupported canonical co-reading mode")
    }
}

/**
 * Canonical action names pass through unchanged and a few short aliases are mapped, such as "sent"
 * to "finish_recording" and "discard" to "fail". "switch_content" is refused with a message
 * pointing to the selection card, and any other value throws.
 */
internal fun canonicalCoReadingControlAction(value: String): String {
    val normalizedAction = value.trim().lowercase(Locale.ROOT)
    return when (normalizedAction) {
        "switch_content" -> throw IllegalArgumentException(
            "Content refresh belongs to the selection card",
        )
        "start_countdown", "begin_reconnect", "resume_after_reconnect", "set_scroll_speed",
        "start_recording", "pause_recording", "resume_recording", "finish_recording",
        "restart_take", "play_preview", "pause_preview",
        "seek_preview", "rewind_to_segment", "send_invitation", "accept_invitation",
        "decline_invitation", "cancel_countdown", "fail",
        -> normalizedAction
        "resume" -> "resume_recording"
        "pause" -> "pause_recording"
        "sent" -> "finish_recording"
        "rewind" -> "rewind_to_segment"
        "preview" -> "play_preview"
        "discard" -> "fail"
        else -> throw IllegalArgumentException(
            "Unsupported canonical co-reading control action",
        )
    }
}
