/*
 * Turns each companion-probe operation into a CompanionProbeAuthorizedRequest (method, path,
 * optional JSON body, headers), sends it through requestCall and hands the returned string to a
 * matching parse function. Every call runs inside withCurrentSession, which passes
 * currentSessionReader, sessionSaver and refreshSessionCall to withSessionRefreshRetry, so session
 * lookup and refresh handling live in one place. Ids, bodies and paging values are trimmed and
 * range-checked first, so bad input throws IllegalArgumentException before any request is sent.
 * The four constructor functions default to "no session" or to throwing
 * UnsupportedOperationException. fromContext wires them to a session store and a
 * NativeAuthApiClient, sending GET and POST to the matching client calls.
 */
package com.pelvania.mobile.companionprobe

import android.content.Context
import com.pelvania.mobile.auth.EndpointIdStore
import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeAuthSessionStore
import com.pelvania.mobile.auth.withSessionRefreshRetry
import com.pelvania.mobile.json.simpleJsonObject
import com.pelvania.mobile.json.simpleJsonString
import com.pelvania.mobile.runtime.RuntimeConfigProvider
import com.pelvania.mobile.session.SessionMirrorStore
import java.io.FileNotFoundException

/**
 * Keeps no state of its own: every session read, save, refresh and network call goes through the
 * four injected functions. Tests can build it with only the functions they need.
 */
class CompanionProbeRepository(
    private val currentSessionReader: () -> NativeAuthSessionSnapshot? = { null },
    private val sessionSaver: (NativeAuthSessionSnapshot) -> Unit = {},
    private val refreshSessionCall: suspend (NativeAuthSessionSnapshot) -> NativeAuthSessionSnapshot = {
        unsupported("refreshSession")
    },
    private val requestCall: suspend (NativeAuthSessionSnapshot, CompanionProbeAuthorizedRequest) -> String = { _, _ ->
        unsupported("request")
    },
) : CompanionProbeDataSource {
    // The space id travels only in the JSON body; the path is fixed. The reply, send, resend, turn
    // and reflection calls below put their ids in both the path and the body.
    override suspend fun createCandidate(
        spaceId: String,
        body: String,
        idempotencyKey: String,
    ): CompanionProbeCandidateResponse {
        // Validation runs before withCurrentSession, so an empty or over-long id fails without
        // touching the session; for example " s1 " becomes "s1".
        val normalizedSpaceId = spaceId.normalizeRequiredId("spaceId")
        val normalizedBody = normalizeCompanionProbeBody(body)
        // The request is built inside the operation, so idempotencyHeader checks the key only once
        // the operation runs, unlike the ids and body checked above, and the request is rebuilt
        // each time the operation is invoked.
        return withCurrentSession { snapshot ->
            val request = CompanionProbeAuthorizedRequest(
                method = "POST",
                path = "/companion-probe-candidates",
                body = simpleJsonObject(
                    "spaceId" to simpleJsonString(normalizedSpaceId),
                    "body" to simpleJsonString(normalizedBody),
                ),
                headers = idempotencyHeader(idempotencyKey),
            )
            // The raw response string goes straight to the parser, and whatever the parser returns
            // or throws is what the caller sees.
            parseCompanionProbeCandidateResponse(requestCall(snapshot, request))
        }
    }

    // The request is built outside the session block, so the id check and path encoding happen
    // first; for example "a b/c" becomes "/companion-probe-candidates/a%20b%2Fc".
    override suspend fun getCandidate(candidateId: String): CompanionProbeCandidateViewResponse {
        val request = CompanionProbeAuthorizedRequest(
            method = "GET",
            path = "/companion-probe-candidates/${candidateId.normalizeRequiredId("candidateId").encodePathSegment()}",
        )
        return withCurrentSession { snapshot ->
            parseCompanionProbeCandidateViewResponse(requestCall(snapshot, request))
        }
    }

    // The thread id is path-encoded in the URL but sent unencoded (only trimmed) in the JSON body.
    override suspend fun createReplyCandidate(
        probeThreadId: String,
        body: String,
        idempotencyKey: String,
    ): CompanionProbeCandidateResponse {
        val normalizedProbeThreadId = probeThreadId.normalizeRequiredId("probeThreadId")
        val normalizedBody = normalizeCompanionProbeBody(body)
        return withCurrentSession { snapshot ->
            val request = CompanionProbeAuthorizedRequest(
                method = "POST",
                path = "/companion-probes/${normalizedProbeThreadId.encodePathSegment()}/reply-candidates",
                body = simpleJsonObject(
                    "probeThreadId" to simpleJsonString(normalizedProbeThreadId),
                    "body" to simpleJsonString(normalizedBody),
                ),
                headers = idempotencyHeader(idempotencyKey),
            )
            parseCompanionProbeCandidateResponse(requestCall(snapshot, request))
        }
    }

    // The body repeats the candidate id already in the path; no text is sent, only the id and the
    // idempotency header.
    override suspend fun sendCandidate(
        candidateId: String,
        idempotencyKey: String,
    ): CompanionProbeSendResponse {
        val normalizedCandidateId = candidateId.normalizeRequiredId("candidateId")
        return withCurrentSession { snapshot ->
            val request = CompanionProbeAuthorizedRequest(
                method = "POST",
                path = "/companion-probe-candidates/${normalizedCandidateId.encodePathSegment()}/send",
                body = simpleJsonObject(
                    "candidateId" to simpleJsonString(normalizedCandidateId),
                ),
                headers = idempotencyHeader(idempotencyKey),
            )
            parseCompanionProbeSendResponse(requestCall(snapshot, request))
        }
    }

    // A read-only GET with no body or idempotency header; the id is validated and encoded before
    // the session is read.
    override suspend fun getSendIntent(sendIntentId: String): CompanionProbeSendIntentViewResponse {
        val request = CompanionProbeAuthorizedRequest(
            method = "GET",
            path = "/companion-probe-send-intents/${sendIntentId.normalizeRequiredId("sendIntentId").encodePathSegment()}",
        )
        return withCurrentSession { snapshot ->
            parseCompanionProbeSendIntentViewResponse(requestCall(snapshot, request))
        }
    }

    // Same request shape as sendCandidate, but aimed at an existing send intent and parsed with
    // the same send-response parser.
    override suspend fun resendSendIntent(
        sendIntentId: String,
        idempotencyKey: String,
    ): CompanionProbeSendResponse {
        val normalizedSendIntentId = sendIntentId.normalizeRequiredId("sendIntentId")
        return withCurrentSession { snapshot ->
            val request = CompanionProbeAuthorizedRequest(
                method = "POST",
                path = "/companion-probe-send-intents/${normalizedSendIntentId.encodePathSegment()}/resend",
                body = simpleJsonObject(
                    "sendIntentId" to simpleJsonString(normalizedSendIntentId),
                ),
                headers = idempotencyHeader(idempotencyKey),
            )
            parseCompanionProbeSendResponse(requestCall(snapshot, request))
        }
    }

    // Query parameters are added in a fixed order: spaceId, status, limit, cursor. Example:
    // spaceId " s1 ", no status, limit 20, cursor " abc " gives
    // "/companion-probes?spaceId=s1&limit=20&cursor=abc".
    override suspend fun listThreads(
        spaceId: String,
        status: CompanionProbeThreadStatus?,
        limit: Int?,
        cursor: String?,
    ): CompanionProbeThreadPage {
        val queryParams = buildList {
            add("spaceId=${spaceId.normalizeRequiredId("spaceId").encodeQueryParam()}")
            status?.let {
                add("status=${it.wireValue.encodeQueryParam()}")
            }
            if (limit != null) {
                // Throws before the request exists, so limit 0 or 101 never reaches the session; a
                // null limit leaves the parameter out and lets the server choose.
                require(limit in 1..100) { "limit must be between 1 and 100." }
                add("limit=$limit")
            }
            // A blank cursor such as "   " is dropped entirely rather than sent empty; a non-blank
            // one is trimmed before encoding.
            cursor?.takeIf { it.isNotBlank() }?.let {
                add("cursor=${it.trim().encodeQueryParam()}")
            }
        }

        val request = CompanionProbeAuthorizedRequest(
            method = "GET",
            path = "/companion-probes?${queryParams.joinToString("&")}",
        )
        return withCurrentSession { snapshot ->
            parseCompanionProbeThreadPage(requestCall(snapshot, request))
        }
    }

    // The thread id is validated and path-encoded before any session access, like the other GET
    // calls.
    override suspend fun getThread(probeThreadId: String): CompanionProbeThreadDetail {
        val request = CompanionProbeAuthorizedRequest(
            method = "GET",
            path = "/companion-probes/${probeThreadId.normalizeRequiredId("probeThreadId").encodePathSegment()}",
        )
        return withCurrentSession { snapshot ->
            parseCompanionProbeThreadDetail(requestCall(snapshot, request))
        }
    }

    // Both ids are checked before the session is read; an empty turn id fails even if the thread
    // id is valid.
    override suspend fun openTurn(
        probeThreadId: String,
        probeTurnId: String,
        idempotencyKey: String,
    ): CompanionProbeTurnOpenResponse {
        val normalizedProbeThreadId = probeThreadId.normalizeRequiredId("probeThreadId")
        val normalizedProbeTurnId = probeTurnId.normalizeRequiredId("probeTurnId")
        return withCurrentSession { snapshot ->
            val request = CompanionProbeAuthorizedRequest(
                method = "POST",
                path = "/companion-probes/${normalizedProbeThreadId.encodePathSegment()}" +
                    "/turns/${normalizedProbeTurnId.encodePathSegment()}/open",
                body = simpleJsonObject(
                    "probeThreadId" to simpleJsonString(normalizedProbeThreadId),
                    "probeTurnId" to simpleJsonString(normalizedProbeTurnId),
                ),
                headers = idempotencyHeader(idempotencyKey),
            )
            parseCompanionProbeTurnOpenResponse(requestCall(snapshot, request))
        }
    }

    // The action goes into the body only as its wireValue string; the turn path itself does not
    // name the action.
    override suspend fun actOnTurn(
        probeThreadId: String,
        probeTurnId: String,
        action: CompanionProbeTurnAction,
        idempotencyKey: String,
    ): CompanionProbeTurnActionResponse {
        val normalizedProbeThreadId = probeThreadId.normalizeRequiredId("probeThreadId")
        val normalizedProbeTurnId = probeTurnId.normalizeRequiredId("probeTurnId")
        return withCurrentSession { snapshot ->
            val request = CompanionProbeAuthorizedRequest(
                method = "POST",
                path = "/companion-probes/${normalizedProbeThreadId.encodePathSegment()}" +
                    "/turns/${normalizedProbeTurnId.encodePathSegment()}/actions",
                body = simpleJsonObject(
                    "probeThreadId" to simpleJsonString(normalizedProbeThreadId),
                    "probeTurnId" to simpleJsonString(normalizedProbeTurnId),
                    "action" to simpleJsonString(action.wireValue),
                ),
                headers = idempotencyHeader(idempotencyKey),
            )
            parseCompanionProbeTurnActionResponse(requestCall(snapshot, request))
        }
    }

    // Shares its path with openReflectionSession; only GET versus POST tells the server whether to
    // read or open.
    override suspend fun getReflectionSession(probeThreadId: String): CompanionProbeReflectionSessionResponse {
        val request = CompanionProbeAuthorizedRequest(
            method = "GET",
            path = "/companion-probes/${probeThreadId.normalizeRequiredId("probeThreadId").encodePathSegment()}/reflection-session",
        )
        return withCurrentSession { snapshot ->
            parseCompanionProbeReflectionSessionResponse(requestCall(snapshot, request))
        }
    }

    override suspend fun openReflectionSession(
        probeThreadId: String,
        idempotencyKey: String,
    ): CompanionProbeReflectionSessionResponse {
        val normalizedProbeThreadId = probeThreadId.normalizeRequiredId("probeThreadId")
        return withCurrentSession { snapshot ->
            val request = CompanionProbeAuthorizedRequest(
                method = "POST",
                path = "/companion-probes/${normalizedProbeThreadId.encodePathSegment()}/reflection-session",
                body = simpleJsonObject(
                    "probeThreadId" to simpleJsonString(normalizedProbeThreadId),
                ),
                headers = idempotencyHeader(idempotencyKey),
            )
            parseCompanionProbeReflectionSessionResponse(requestCall(snapshot, request))
        }
    }

    // Here the cursor comes before the limit, the reverse of listThreads; the limit range is the
    // same 1..100.
    override suspend fun getReflectionTimeline(
        probeThreadId: String,
        cursor: String?,
        limit: Int?,
    ): CompanionProbeReflectionTimelineResponse {
        val normalizedProbeThreadId = probeThreadId.normalizeRequiredId("probeThreadId")
        val queryParams = buildList {
            cursor?.takeIf { it.isNotBlank() }?.let {
                add("cursor=${it.trim().encodeQueryParam()}")
            }
            if (limit != null) {
                require(limit in 1..100) { "limit must be between 1 and 100." }
                add("limit=$limit")
            }
        }
        // With neither cursor nor limit the query is empty and no "?" is added; limit 10 alone
        // gives ".../reflection-timeline?limit=10".
        val query = queryParams.joinToString("&")
        val request = CompanionProbeAuthorizedRequest(
            method = "GET",
            path = "/companion-probes/${normalizedProbeThreadId.encodePathSegment()}" +
                "/reflection-timeline${if (query.isEmpty()) "" else "?$query"}",
        )
        return withCurrentSession { snapshot ->
            parseCompanionProbeReflectionTimelineResponse(requestCall(snapshot, request))
        }
    }

    // The thread id and text are normalized before the session block, so a rejected text fails
    // without any session access.
    override suspend fun sendReflectionMessage(
        probeThreadId: String,
        text: String,
        idempotencyKey: String,
    ): CompanionProbeReflectionMessageResponse {
        val normalizedProbeThreadId = probeThreadId.normalizeRequiredId("probeThreadId")
        val normalizedText = normalizeCompanionProbeReflectionText(text)
        return withCurrentSession { snapshot ->
            val request = CompanionProbeAuthorizedRequest(
                method = "POST",
                path = "/companion-probes/${normalizedProbeThreadId.encodePathSegment()}" +
                    "/reflection-session/messages",
                body = simpleJsonObject(
                    "probeThreadId" to simpleJsonString(normalizedProbeThreadId),
                    "text" to simpleJsonString(normalizedText),
                ),
                headers = idempotencyHeader(idempotencyKey),
            )
            parseCompanionProbeReflectionMessageResponse(requestCall(snapshot, request))
        }
    }

    // Passes the reader and saver positionally and the rest by name; the fixed string is the
    // message used when no current session exists.
    private suspend fun <T> withCurrentSession(
        operation: suspend (NativeAuthSessionSnapshot) -> T,
    ): T =
        withSessionRefreshRetry(
            currentSessionReader,
            sessionSaver,
            refreshSessionCall = refreshSessionCall,
            missingSessionMessage = "请先登录后再使用探探。",
            operation = operation,
        )

    companion object {
        // Builds the stores and HTTP client from the application context rather than from the
        // context passed in.
        fun fromContext(context: Context): CompanionProbeRepository {
            val appContext = context.applicationContext
            // Base URL and authority host are read through lambdas, so the client calls read()
            // again each time it needs them instead of keeping the values from construction time.
            val runtimeConfigProvider = com.pelvania.mobile.pelvaniaRuntimeConfigProvider()
            val endpointIdStore = EndpointIdStore.fromContext(appContext)
            val sessionStore = NativeAuthSessionStore(SessionMirrorStore.fromContext(appContext))
            // The debug CA bytes are loaded once here; a null value means the bundled asset was
            // not found.
            val nativeHttpClient = NativeAuthApiClient(
                baseUrlProvider = { runtimeConfigProvider.read().apiUrl },
                authorityHostProvider = { runtimeConfigProvider.read().apiAuthorityHost },
                endpointIdProvider = endpointIdStore::ensure,
                debugCaPem = loadBundledDebugCaPem(appContext),
            )
            // GET requests ignore any body. A POST with a null body gets an empty
            // simpleJsonObject(). Any other method throws IllegalStateException through error(),
            // though every request built in this class uses GET or POST.
            return CompanionProbeRepository(
                currentSessionReader = sessionStore::read,
                sessionSaver = sessionStore::save,
                refreshSessionCall = nativeHttpClient::refreshSession,
                requestCall = { snapshot, request ->
                    when (request.method) {
                        "GET" -> nativeHttpClient.getAuthorizedJson(
                            session = snapshot,
                            path = request.path,
                            headers = request.headers,
                        )
                        "POST" -> nativeHttpClient.postAuthorizedJson(
                            session = snapshot,
                            path = request.path,
                            body = request.body ?: simpleJsonObject(),
                            headers = request.headers,
                        )
                        else -> error("Unsupported Companion Probe HTTP method: ${request.method}")
                    }
                },
            )
        }

        // Only FileNotFoundException is turned into null; other I/O errors propagate out of
        // fromContext. use closes the asset stream whether or not reading succeeds.
        private fun loadBundledDebugCaPem(context: Context): ByteArray? =
            try {
                context.assets.open("pelvania_caddy_root_ca.pem").use { it.readBytes() }
            } catch (e: FileNotFoundException) {
                null
            }
    }
}

/**
 * Returning Nothing lets this one helper fill each function default above, whatever result type
 * that function declares.
 */
private fun unsupported(methodName: String): Nothing =
    throw UnsupportedOperationException("CompanionProbeRepository.$methodName is not configured.")

/**
 * Trims the id and requires 1..255 chars.
 */
private fun String.normalizeRequiredId(fieldName: String): String {
    // The length check runs after trimming, so "   " fails with "is required" and padding does not
    // count toward the 255 limit, which is measured in UTF-16 chars.
    val normalized = trim()
    require(normalized.isNotEmpty()) { "$fieldName is required." }
    require(normalized.length <= 255) { "$fieldName cannot exceed 255 characters." }
    return normalized
}

/**
 * Unlike ids, the key has no length cap. Only surrounding whitespace is removed, and it is sent
 * under the lowercase header name.
 */
private fun idempotencyHeader(idempotencyKey: String): Map<String, String> {
    val normalized = idempotencyKey.trim()
    require(normalized.isNotEmpty()) { "idempotencyKey is required." }
    return mapOf("idempotency-key" to normalized)
}

/**
 * URLEncoder form-encodes a space as "+", so each "+" is swapped for "%20". A literal "+" in the
 * input was already encoded as "%2B", so the swap leaves it alone: "a+b c" becomes "a%2Bb%20c".
 */
private fun String.encodeQueryParam(): String =
    java.net.URLEncoder.encode(this, Charsets.UTF_8.name()).replace("+", "%20")

/**
 * Same encoding as encodeQueryParam. A "/" inside an id becomes "%2F", so an id stays a single
 * path segment instead of adding new ones.
 */
private fun String.encodePathSegment(): String =
    java.net.URLEncoder.encode(this, Charsets.UTF_8.name()).replace("+", "%20")
