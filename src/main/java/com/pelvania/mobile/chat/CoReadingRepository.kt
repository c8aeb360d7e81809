package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeCoReadingCanonicalCardMutationResponse
import com.pelvania.mobile.auth.NativeCoReadingCanonicalCompleteResponse
import com.pelvania.mobile.auth.NativeCoReadingCanonicalSessionContentResponse
import com.pelvania.mobile.auth.NativeCoReadingCanonicalSessionMutationResponse
import com.pelvania.mobile.auth.NativeCoReadingCanonicalTakeMutationResponse
import com.pelvania.mobile.auth.NativeCoReadingSession
import com.pelvania.mobile.auth.NativeCoReadingSnapshot
import java.util.concurrent.ConcurrentHashMap
import com.pelvania.mobile.auth.nativeSessionScope
import java.util.UUID
import kotlin.math.abs
import kotlin.math.round
import com.pelvania.mobile.auth.NativeCoReadingSegment
import java.util.Base64
import com.pelvania.mobile.auth.NativeCoReadingRecordedClip
import com.pelvania.mobile.auth.NativeCoReadingCallLink
import com.pelvania.mobile.auth.NativeCoReadingCanonicalCard
import com.pelvania.mobile.auth.NativeCoReadingCanonicalFullContent
import com.pelvania.mobile.auth.NativeCoReadingCanonicalSession
import java.util.LinkedHashMap
import com.pelvania.mobile.auth.NativeCoReadingCanonicalSegment
import com.pelvania.mobile.auth.NativeCoReadingDraftCard
import android.content.Context
import com.pelvania.mobile.auth.withSessionRefreshRetry
import java.security.MessageDigest
import com.pelvania.mobile.auth.EndpointIdStore
import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionScopeBinding
import com.pelvania.mobile.auth.NativeAuthSessionStore
import com.pelvania.mobile.mirror.AppMirrorSnapshot
import com.pelvania.mobile.mirror.AppMirrorStore
import com.pelvania.mobile.pelvaniaRuntimeConfigProvider
import com.pelvania.mobile.session.SessionMirrorStore
import java.io.FileNotFoundException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.sync.Mutex
import com.pelvania.mobile.auth.TlsAuthorityOverride
import com.pelvania.mobile.auth.buildTlsAuthorityOverride
import com.pelvania.mobile.auth.buildTlsCompatOkHttpClient
import java.io.IOException
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import kotlin.text.Charsets
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Content fetching is injected as a suspend function taking the auth snapshot and session id.
 */
// This file shows part 5 of a larger class that syncs shared co-reading sessions.
// This part covers cancelling a countdown and the preview playback actions.
// Members used here that are declared in other parts:
//   suspend fun syncPassiveControlSession(coReadingSessionId: String, action: String, lineIndex: Int): NativeCoReadingSession
//   suspend fun invokeSyncControl(snapshot: NativeAuthSessionSnapshot, session: CachedSession, action: String, ...optional control arguments): NativeCoReadingCanonicalSessionMutationResponse
//   suspend fun ensureSessionCached(session: NativeAuthSessionSnapshot, sessionId: String): CachedSession
//   fun mapCanonicalSession(session: NativeCoReadingCanonicalSession, content: NativeCoReadingCanonicalFullContent?, session1: NativeCoReadingSession, ...optional list): NativeCoReadingSession
//   fun rememberSession(snapshot: NativeAuthSessionSnapshot, session: NativeCoReadingSession, canonicalSession: NativeCoReadingCanonicalSession, content: NativeCoReadingCanonicalFullContent?, ...optional argument)
//   suspend fun <T> withAuthenticatedSession(operation: suspend (NativeAuthSessionSnapshot) -> T): T
//   fun normalizeRequiredId(value: String, fieldName: String): String
//   class CachedSession
internal fun normalizeCoReadingSessionCategory(rawMode: String?): CoReadingSessionCategory =
    when (rawMode?.trim()?.lowercase(Locale.ROOT)) {
        "self_read" -> CoReadingSessionCategory.SELF_READ
        "together_read" -> CoReadingSessionCategory.TOGETHER_READ
        "read_to_partner" -> CoReadingSessionCategory.READ_TO_PARTNER
        else -> CoReadingSessionCategory.UNKNOWN
    }

/**
 * Both self_read and read_to_partner count as solo, while together_read and any unrecognised or
 * null mode do not; the mode is trimmed and lowercased first, so " Self_Read " is solo.
 */
fun isSoloCoReadingSessionMode(rawMode: String?): Boolean =
    when (normalizeCoReadingSessionCategory(rawMode)) {
        CoReadingSessionCategory.SELF_READ,
        CoReadingSessionCategory.READ_TO_PARTNER -> true
        CoReadingSessionCategory.TOGETHER_READ,
        CoReadingSessionCategory.UNKNOWN -> false
    }

/**
 * True only when the trimmed, lowercased mode is together_read; null, blank or any other value
 * gives false.
 */
fun isTogetherCoReadingSessionMode(rawMode: String?): Boolean =
    normalizeCoReadingSessionCategory(rawMode) == CoReadingSessionCategory.TOGETHER_READ

/**
 * Always yields a category's raw value: a recognised mode such as " TOGETHER_READ " maps to
 * TOGETHER_READ's raw value, and anything else maps to UNKNOWN's raw value.
 */
fun canonicalCoReadingSessionMode(rawMode: String?): String =
    normalizeCoReadingSessionCategory(rawMode).takeUnless {
        it == CoReadingSessionCategory.UNKNOWN
    }?.rawValue ?: CoReadingSessionCategory.UNKNOWN.rawValue

/**
 * Upload timeouts handed to buildTlsCompatOkHttpClient: the whole call may take up to 240 s,
 * connecting up to 30 s, and reads and writes up to 180 s each.
 */
private const val CO_READING_MEDIA_UPLOAD_CALL_TIMEOUT_MS = 240_000L
private const val CO_READING_MEDIA_UPLOAD_CONNECT_TIMEOUT_MS = 30_000L
private const val CO_READING_MEDIA_UPLOAD_READ_TIMEOUT_MS = 180_000L
private const val CO_READING_MEDIA_UPLOAD_WRITE_TIMEOUT_MS = 180_000L
/**
 * A non-2xx upload response with one of these statuses is reported as a retryable
 * MediaUploadTransportException; any other failing status is reported as not retryable.
 */
private val CO_READING_RETRYABLE_MEDIA_UPLOAD_STATUS_CODES = setOf(408, 429, 500, 502, 503, 504)

/**
 * Builds the upload-intent request JSON: purpose and mimeType are always written after trimming,
 * even when empty, while fileName and spaceId are written only when non-blank after trimming, so a
 * fileName of " clip.m4a " is sent as "clip.m4a" and a blank one is omitted.
 */
internal fun buildCoReadingUploadIntentBody(
    purpose: String,
    mimeType: String,
    fileName: String?,
    sizeBytes: Long,
    spaceId: String?,
): String {
    return JSONObject()
        .put("purpose", purpose.trim())
        .put("mimeType", mimeType.trim())
        .apply {
            val normalized = fileName?.trim().orEmpty()
            if (normalized.isNotEmpty()) {
                put("fileName", normalized)
            }
            // A negative sizeBytes, such as -1 for an unknown length, leaves the field out of the
            // body instead of sending a negative size.
            if (sizeBytes >= 0) {
                put("sizeBytes", sizeBytes)
            }
            val normalizedSpaceId = spaceId?.trim().orEmpty()
            if (normalizedSpaceId.isNotEmpty()) {
                put("spaceId", normalizedSpaceId)
            }
        }
        .toString()
}

/**
 * Parses the server's upload intent; JSONObject throws on malformed JSON, and optString returns an
 * empty string for missing keys, so each required field fails its require check with an
 * IllegalArgumentException naming the field.
 */
internal fun parseCoReadingUploadIntent(rawJson: String): ChatMediaUploadIntent {
    val json = JSONObject(rawJson)
    val mediaKey = json.optString("mediaKey").trim()
    val uploadUrl = json.optString("uploadUrl").trim()
    val expiresAt = json.optString("expiresAt").trim()
    require(mediaKey.isNotEmpty()) { "mediaKey is required" }
    require(uploadUrl.isNotEmpty()) { "uploadUrl is required" }
    require(expiresAt.isNotEmpty()) { "expiresAt is required" }
    // Any failure of the URL constructor is rethrown as IllegalArgumentException with the original
    // as cause, so callers see one exception type for every invalid intent.
    val parsedUploadUrl = try {
        URL(uploadUrl)
    } catch (error: Throwable) {
        throw IllegalArgumentException("uploadUrl must be a valid URL", error)
    }
    // The protocol is compared case-insensitively, so an "HTTPS" URL passes and an "http" URL is
    // rejected; a URL with an empty host is rejected on the next line.
    require(parsedUploadUrl.protocol.equals("https", ignoreCase = true)) { "uploadUrl must use HTTPS" }
    require(parsedUploadUrl.host.isNotBlank()) { "uploadUrl host is required" }
    // A blank completeUrl becomes null, and required headers keep only entries with non-empty
    // values.
    return ChatMediaUploadIntent(
        mediaKey = mediaKey,
        uploadUrl = uploadUrl,
        completeUrl = json.optString("completeUrl").trim().ifEmpty { null },
        requiredHeaders = parseCoReadingRequiredHeaders(json.optJSONObject("requiredHeaders")),
        expiresAt = expiresAt,
    )
}

/**
 * Copies the header object into an insertion-ordered map in the JSON's key order, trimming each
 * value and dropping empty ones; keys are kept untrimmed here and are trimmed later by
 * normalizedCoReadingMediaUploadHeaders.
 */
private fun parseCoReadingRequiredHeaders(headersJson: JSONObject?): Map<String, String> {
    if (headersJson == null) return emptyMap()
    val result = linkedMapOf<String, String>()
    val keys = headersJson.keys()
    while (keys.hasNext()) {
        val key = keys.next()
        val value = headersJson.optString(key).trim()
        if (value.isNotEmpty()) {
            result[key] = value
        }
    }
    return result
}

/**
 * Performs the media PUT: validates the URL and MIME type, derives the TLS authority override and
 * the Host header, merges the required headers, and sends the bytes over an HTTP/1.1-only client.
 * Validation failures throw IllegalArgumentException before any network work, non-2xx responses
 * and IOExceptions become MediaUploadTransportException, and any other exception propagates
 * unchanged.
 */
internal fun uploadCoReadingMediaBytes(
    uploadUrl: String,
    bytes: ByteArray,
    requiredHeaders: Map<String, String>,
    mimeType: String,
    authorityHost: String? = null,
    debugCaPem: ByteArray? = null,
) {
    // The same URL checks as parseCoReadingUploadIntent are repeated here, because the URL reaches
    // this function as a plain string.
    val resolvedUploadUrl = uploadUrl.trim()
    require(resolvedUploadUrl.isNotEmpty()) { "uploadUrl is required" }
    val resolvedMimeType = mimeType.trim()
    require(resolvedMimeType.isNotEmpty()) { "mimeType is required" }
    val resolvedUploadEndpoint = try {
        URL(resolvedUploadUrl)
    } catch (error: Throwable) {
        throw IllegalArgumentException("uploadUrl must be a valid URL", error)
    }
    require(resolvedUploadEndpoint.protocol.equals("https", ignoreCase = true)) {
        "uploadUrl must use HTTPS"
    }
    require(resolvedUploadEndpoint.host.isNotBlank()) { "uploadUrl host is required" }

    // The override is computed once from the optional authorityHost and shared by header
    // normalization and client construction, so both see the same authority.
    val authorityOverride = buildTlsAuthorityOverride(
        url = resolvedUploadEndpoint,
        authorityHost = authorityHost,
    )
    // This value configures the client; normalizedCoReadingMediaUploadHeaders resolves it again
    // with the same inputs when deciding whether to add a Host header to the request.
    val hostHeaderValue = resolveCoReadingMediaUploadHostHeaderOverride(
        uploadUrl = resolvedUploadUrl,
        requiredHeaders = requiredHeaders,
        authorityOverride = authorityOverride,
    )
    // The body's media type comes from the trimmed mimeType; toMediaType throws
    // IllegalArgumentException for a value it cannot parse.
    val requestBuilder = Request.Builder()
        .url(resolvedUploadEndpoint)
        .put(bytes.toRequestBody(resolvedMimeType.toMediaType()))

    // Request.Builder.header replaces any earlier header with the same name, so each normalized
    // entry ends up as one header value on the request.
    normalizedCoReadingMediaUploadHeaders(
        uploadUrl = resolvedUploadUrl,
        requiredHeaders = requiredHeaders,
        mimeType = resolvedMimeType,
        authorityOverride = authorityOverride,
    ).forEach { (name, value) ->
        requestBuilder.header(name, value)
    }

    // Each upload builds its own client, with the long upload timeouts and the same Host override
    // the headers were built with.
    val client = buildCoReadingMediaUploadHttpClient(
        uploadEndpoint = resolvedUploadEndpoint,
        authorityOverride = authorityOverride,
        debugCaPem = debugCaPem,
        hostHeaderOverride = hostHeaderValue,
    )

    try {
        // use closes the response on every path; isSuccessful covers status codes 200 through 299.
        client.newCall(requestBuilder.build()).execute().use { response ->
            if (!response.isSuccessful) {
                // Reading the error body may itself fail, and runCatching turns that into an empty
                // detail so the status is still reported; for example, a 503 with body "busy"
                // gives the message "Media upload failed with status 503. busy" and retryable
                // true.
                val responseBody = runCatching {
                    response.body?.string()?.trim().orEmpty()
                }.getOrDefault("")
                val detail = if (responseBody.isEmpty()) "" else " $responseBody"
                throw MediaUploadTransportException(
                    retryable = response.code in CO_READING_RETRYABLE_MEDIA_UPLOAD_STATUS_CODES,
                    message = "Media upload failed with status ${response.code}.$detail".trim(),
                )
            }
        }
    } catch (error: MediaUploadTransportException) {
        // Caught first so that the transport exception raised inside the call passes out unchanged
        // and is never rewrapped by the IOException branch below.
        throw error
    } catch (error: IOException) {
        // Connection failures and timeouts are always marked retryable; a blank exception message
        // is replaced with a generic one.
        throw MediaUploadTransportException(
            retryable = true,
            message = error.message?.trim()?.takeIf { it.isNotEmpty() }
                ?: "Media upload request failed.",
            cause = error,
        )
    }
}

/**
 * Builds the final request headers: required headers are trimmed and empty names or values
 * dropped, a required Host is kept only when it names the upload URL's authority, Content-Type
 * falls back to mimeType, and a missing Host may be filled from the authority override.
 */
private fun normalizedCoReadingMediaUploadHeaders(
    uploadUrl: String,
    requiredHeaders: Map<String, String>,
    mimeType: String,
    authorityOverride: TlsAuthorityOverride? = null,
): Map<String, String> {
    val headers = linkedMapOf<String, String>()
    // Only the first entry whose trimmed name equals host in any case and whose value is non-blank
    // decides whether Host is forwarded; later host entries follow the same decision.
    val requestedHostHeader = requiredHeaders.entries
        .firstOrNull { entry -> entry.key.trim().equals("host", ignoreCase = true) && entry.value.trim().isNotEmpty() }
        ?.value
        ?.trim()
        ?.takeIf { it.isNotEmpty() }
    // Comparing with true turns the no-Host case, where the let yields null, into false.
    val shouldForwardHostHeader = requestedHostHeader?.let {
        shouldForwardCoReadingMediaUploadHostHeader(
            uploadUrl = uploadUrl,
            hostHeader = it,
        )
    } == true
    requiredHeaders.forEach { (name, value) ->
        val normalizedName = name.trim()
        val normalizedValue = value.trim()
        // A rejected Host entry is skipped, while an accepted one is stored below under its
        // trimmed name with its original casing.
        if (normalizedName.equals("host", ignoreCase = true) && !shouldForwardHostHeader) {
            return@forEach
        }
        if (normalizedName.isEmpty() || normalizedValue.isEmpty()) {
            return@forEach
        }
        headers[normalizedName] = normalizedValue
    }
    // The check ignores case, so a required "content-type" header wins over the mimeType argument.
    if (headers.keys.none { it.equals("content-type", ignoreCase = true) }) {
        headers["Content-Type"] = mimeType
    }
    // When a required Host was present but rejected, the resolver also returns null, so the
    // authority override's Host value is used only when no non-blank Host was required at all.
    if (headers.keys.none { it.equals("host", ignoreCase = true) }) {
        resolveCoReadingMediaUploadHostHeaderOverride(
            uploadUrl = uploadUrl,
            requiredHeaders = requiredHeaders,
            authorityOverride = authorityOverride,
        )?.let { hostHeader ->
            headers["Host"] = hostHeader
        }
    }
    return headers
}

/**
 * A non-blank required Host decides alone: it is returned when it matches the upload URL's
 * authority and null otherwise; only when none is required does the override's trimmed, non-empty
 * hostHeaderValue apply.
 */
private fun resolveCoReadingMediaUploadHostHeaderOverride(
    uploadUrl: String,
    requiredHeaders: Map<String, String>,
    authorityOverride: TlsAuthorityOverride? = null,
): String? {
    val requestedHostHeader = requiredHeaders.entries
        .firstOrNull { entry -> entry.key.trim().equals("host", ignoreCase = true) && entry.value.trim().isNotEmpty() }
        ?.value
        ?.trim()
        ?.takeIf { it.isNotEmpty() }
    // The override is not consulted here once a Host was required, even if that Host fails the
    // match.
    if (requestedHostHeader != null) {
        return requestedHostHeader.takeIf {
            shouldForwardCoReadingMediaUploadHostHeader(
                uploadUrl = uploadUrl,
                hostHeader = it,
            )
        }
    }
    // Without a required Host and without an override, or with a blank override value, no Host
    // override is used.
    return authorityOverride?.hostHeaderValue?.trim()?.takeIf { it.isNotEmpty() }
}

// A required Host header is only forwarded when it names the same authority (host and non-default port) as the upload URL.
private fun shouldForwardCoReadingMediaUploadHostHeader(
    uploadUrl: String,
    hostHeader: String,
): Boolean {
    // An upload URL that cannot be parsed never lets a Host header through.
    val parsedUploadUrl = runCatching { URL(uploadUrl.trim()) }.getOrNull() ?: return false
    val host = parsedUploadUrl.host
        .trim()
        .lowercase(Locale.ROOT)
    // URL.port is -1 when the URL names no port, so the protocol's default port is used in its
    // place.
    val port = parsedUploadUrl.port.takeIf { it >= 0 } ?: parsedUploadUrl.defaultPort
    // For protocols other than http and https the default equals the port itself, so the port is
    // never appended to the expected host.
    val defaultPort = when (parsedUploadUrl.protocol.lowercase(Locale.ROOT)) {
        "https" -> 443
        "http" -> 80
        else -> port
    }
    // The expected authority is the bare lowercase host on the default port and host:port
    // otherwise; for a URL on port 8443 it is host:8443, and with no port it is just the host.
    val expectedHost = if (port <= 0 || port == defaultPort) host else "$host:$port"

    // The header value is lowercased and cut at the first '/', '?' or '#', so a value carrying a
    // path such as host:8443/x compares as host:8443.
    val normalizedHostValue = hostHeader
        .trim()
        .lowercase(Locale.ROOT)
        .substringBefore('/')
        .substringBefore('?')
        .substringBefore('#')
    val hostValueLabel = normalizedHostValue.substringBefore(':').trim()
    // A port that is not a number yields null, and the value is then treated as a bare host label.
    val explicitPort = normalizedHostValue.substringAfter(':', "").trim().takeIf { it.isNotEmpty() }?.toIntOrNull()
    val normalizedForwardedHost = when {
        hostValueLabel.isEmpty() -> ""
        explicitPort != null -> "$hostValueLabel:$explicitPort"
        // A bare label takes the URL's non-default port, so "h" matches an upload URL on h:8443;
        // an explicit default port does not, since "h:443" is compared against the expected "h"
        // and fails.
        port > 0 && port != defaultPort -> "$hostValueLabel:$port"
        else -> hostValueLabel
    }

    // The match is an exact string comparison after lowercasing, and an empty host label never
    // matches.
    return normalizedForwardedHost.isNotEmpty() && normalizedForwardedHost == expectedHost
}

private fun buildCoReadingMediaUploadHttpClient(
    uploadEndpoint: URL,
    authorityOverride: TlsAuthorityOverride?,
    debugCaPem: ByteArray?,
    hostHeaderOverride: String?,
): OkHttpClient {
    // newBuilder keeps the base client's TLS, Host and timeout settings while protocols restricts
    // connections to HTTP/1.1.
    return buildTlsCompatOkHttpClient(
        url = uploadEndpoint,
        authorityOverride = authorityOverride,
        debugCaPem = debugCaPem,
        hostHeaderOverride = hostHeaderOverride,
        connectTimeoutMs = CO_READING_MEDIA_UPLOAD_CONNECT_TIMEOUT_MS,
        readTimeoutMs = CO_READING_MEDIA_UPLOAD_READ_TIMEOUT_MS,
        writeTimeoutMs = CO_READING_MEDIA_UPLOAD_WRITE_TIMEOUT_MS,
        callTimeoutMs = CO_READING_MEDIA_UPLOAD_CALL_TIMEOUT_MS,
    ).newBuilder()
        .protocols(listOf(Protocol.HTTP_1_1))
        .build()
}

/**
 * URLEncoder form-encodes, turning spaces into '+', so they are rewritten as %20 for use in a
 * path; a literal '+' is already encoded as %2B and is unaffected, so "a b" becomes "a%20b".
 */
internal fun encodeCoReadingPathSegment(value: String): String =
    URLEncoder.encode(value, Charsets.UTF_8.name()).replace("+", "%20")

/**
 * Null or blank names become null so callers fall back to defaultClipFileName.
 */
private fun normalizeFileName(fileName: String?): String? {
    val normalized = fileName?.trim().orEmpty()
    return normalized.ifEmpty { null }
}

/**
 * The extension comes from the trimmed, lowercased MIME type, so "audio/MPEG" gives
 * co-reading.mp3, while any unlisted or empty type gives co-reading.m4a.
 */
private fun defaultClipFileName(mimeType: String): String {
    val extension = when (mimeType.trim().lowercase(Locale.ROOT)) {
        "audio/mp3", "audio/mpeg" -> "mp3"
        "audio/wav", "audio/x-wav" -> "wav"
        "audio/aac" -> "aac"
        else -> "m4a"
    }
    return "co-reading.$extension"
}

/**
 * All server access is injected as suspend functions, so the repository itself performs no HTTP.
 * The nullable canonical calls gate features: without syncControlCanonicalCall every control
 * action fails in invokeSyncControl, and without createTakeCanonicalCall or
 * completeSessionCanonicalCall the take and completion operations throw. The caches are keyed by
 * the auth scope's stable key, so entries from one signed-in scope are never returned for another.
 * clock supplies the time used to expire pending idempotency keys.
 */
internal class CoReadingRepository internal constructor(
    private val currentSessionReader: () -> NativeAuthSessionSnapshot?,
    private val sessionSaver: (NativeAuthSessionSnapshot) -> Unit,
    private val currentSpaceIdReader: () -> String?,
    private val refreshSessionCall: suspend (NativeAuthSessionSnapshot) -> NativeAuthSessionSnapshot,
    private val refreshCardCall: suspend (
        NativeAuthSessionSnapshot,
        String,
        List<String>
    ) -> NativeCoReadingCanonicalCardMutationResponse,
    internal val createCardCall: suspend (NativeAuthSessionSnapshot, String?, String) -> NativeCoReadingCanonicalCardMutationResponse,
    internal val createSessionCall: suspend (
        NativeAuthSessionSnapshot,
        String,
        String
    ) -> NativeCoReadingCanonicalSessionMutationResponse,
    internal val getSessionContentCall: suspend (
        NativeAuthSessionSnapshot,
        String
    ) -> NativeCoReadingCanonicalSessionContentResponse,
    private val createUploadIntentCall: suspend (
        NativeAuthSessionSnapshot,
        String,
        String,
        String,
        Long,
        String
    ) -> ChatMediaUploadIntent,
    private val createUploadIntentWithIdempotencyCall: (suspend (
        NativeAuthSessionSnapshot,
        String,
        String,
        String,
        Long,
        String,
        String
    ) -> ChatMediaUploadIntent)? = null,
    private val uploadMediaBytesCall: suspend (
        String,
        ByteArray,
        Map<String, String>,
        String
    ) -> Unit,
    private val completeUploadIntentCall: suspend (NativeAuthSessionSnapshot, String) -> Unit,
    private val refreshCardCanonicalCall: (
        suspend (
            NativeAuthSessionSnapshot,
            String,
            List<String>,
            Int,
            String
        ) -> NativeCoReadingCanonicalCardMutationResponse
    )? = null,
    private val createTakeCanonicalCall: (
        suspend (
            NativeAuthSessionSnapshot,
            String,
            String,
            String,
            Int,
            Int,
            Int,
            String?,
            String
        ) -> NativeCoReadingCanonicalTakeMutationResponse
    )? = null,
    private val syncControlCanonicalCall: (
        suspend (
            NativeAuthSessionSnapshot,
            String,
            String,
            String?,
            Int?,
            Double?,
            Int,
            String
        ) -> NativeCoReadingCanonicalSessionMutationResponse
    )? = null,
    internal val completeSessionCanonicalCall: (
        suspend (
            NativeAuthSessionSnapshot,
            String,
            String?,
            String?,
            Int?,
            Int,
            String
        ) -> NativeCoReadingCanonicalCompleteResponse
    )? = null,
    internal val createCardCanonicalCall: (
        suspend (NativeAuthSessionSnapshot, String?, String, String) -> NativeCoReadingCanonicalCardMutationResponse
    )? = null,
    internal val createSessionCanonicalCall: (
        suspend (NativeAuthSessionSnapshot, String, String, String) -> NativeCoReadingCanonicalSessionMutationResponse
    )? = null,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    // Access-ordered so the least recently used snapshot can be evicted first.
    private val snapshotCache = LinkedHashMap<ScopedSnapshotCacheKey, NativeCoReadingSnapshot>(16, 0.75f, true)

    // Hydrated sessions keyed by auth scope and session id; rememberSession is the only writer,
    // while readers access it without taking the object lock.
    private val sessionCache = ConcurrentHashMap<ScopedSessionCacheKey, CachedSession>()

    // Idempotency keys of calls in flight or failed, keyed by "operation|identity"; an entry lives
    // until its call succeeds or it is older than the retention period.
    private val pendingIdempotencyKeys = ConcurrentHashMap<String, PendingIdempotencyKey>()

    // Both capability flags report whether syncControlCanonicalCall was supplied; restart_take is
    // sent through invokeSyncControl like every other control action.
    val supportsCanonicalTakeRestart: Boolean get() = syncControlCanonicalCall != null

    val supportsCanonicalControl: Boolean get() = syncControlCanonicalCall != null

    // The trimmed account id of the current auth snapshot, or null when there is no snapshot or
    // the id is blank.
    val currentAccountId: String?
        get() = currentSessionReader()?.accountId?.trim()?.takeIf { it.isNotEmpty() }

    // The trimmed active relationship space id, or null when none is set or it is blank.
    val currentSpaceId: String?
        get() = currentSpaceIdReader()?.trim()?.takeIf { it.isNotEmpty() }

    // With neither canonical control nor canonical card refresh configured this always returns
    // true. Otherwise it needs a current auth snapshot, refreshCardCanonicalCall, a solo or
    // together mode and a cached card whose state is refreshable; a session never cached here has
    // a null card state and yields false.
    fun supportsContentSwitch(session: NativeCoReadingSession): Boolean {
        // For example, a repository given only syncControlCanonicalCall passes this line and then
        // returns false below, because refreshCardCanonicalCall is null.
        if (syncControlCanonicalCall == null && refreshCardCanonicalCall == null) return true
        val currentSession = currentSessionReader() ?: return false
        // The card state is trimmed and lowercased with the default locale before being compared
        // with the refreshable states.
        val cardState = sessionCache[sessionCacheKey(currentSession, session.id)]?.canonicalCard?.state?.trim()?.lowercase()
        return refreshCardCanonicalCall != null &&
            (isSoloCoReadingSessionMode(session.mode) || isTogetherCoReadingSessionMode(session.mode)) &&
            cardState in CANONICAL_REFRESHABLE_CARD_STATES
    }

    // Needs a space id, either explicit or the active one, and throws IllegalStateException
    // otherwise; returns the cached snapshot for the auth scope and space, or creates, caches and
    // returns an empty one, without contacting the server.
    suspend fun loadSnapshot(spaceId: String? = null): NativeCoReadingSnapshot {
        val resolvedSpaceId = requireSpaceId(spaceId)
        return withAuthenticatedSession { session ->
            cachedSnapshot(session, resolvedSpaceId)
                ?: NativeCoReadingSnapshot(resolvedSpaceId).also { rememberSnapshot(session, it) }
        }
    }

    // Validates the entry source before any auth work, then builds the draft through
    // createDraftSnapshot within the authenticated session.
    suspend fun createDraft(
        spaceId: String? = null,
        entrySource: CoReadingEntrySource = CoReadingEntrySource.DUAL_CHAT_FUNCTION
    ): NativeCoReadingSnapshot {
        // Drafts may not be started from a chat suggestion; this throws IllegalArgumentException
        // before the auth snapshot is read.
        require(entrySource != CoReadingEntrySource.CHAT_SUGGESTION) {
            "\u5171\u8bfb\u53ea\u80fd\u4ece\u804a\u5929\u8f93\u5165\u6846\u53f3\u4fa7\u7684\u52a0\u53f7\u83dc\u5355\u53d1\u8d77\u3002"
        }
        // The card is created on the server (see createDraftSnapshot), so refreshDraft has a draft id.
        return withAuthenticatedSession { session -> createDraftSnapshot(session, entrySource, spaceId) }
    }

    // Shared limits and states, plus the factories that wire a repository to the app's stores and
    // API client.
    companion object {
        private const val DEFAULT_UPLOAD_PURPOSE = "co-reading-take"
        private const val MAX_SCOPED_SNAPSHOTS = 16
        /**
         * Fifteen minutes, that is 900,000 ms; pending idempotency keys older than this are purged
         * before each keyed call.
         */
        private const val PENDING_IDEMPOTENCY_KEY_RETENTION_MS = 15 * 60 * 1000L
        /**
         * Card states in which content may be refreshed or switched, compared after trimming and
         * lowercasing.
         */
        private val CANONICAL_REFRESHABLE_CARD_STATES = setOf("selecting_content", "session_started")

        /** Relationship authority headers from the mirror at call time; throws without a bound space. */
        internal fun contextRelationshipHeaders(
            context: AppMirrorStore,
            explicitRelationshipSpaceId: String? = null,
        ): Map<String, String> = context.read().requireRelationshipAuthorityHeaders(explicitRelationshipSpaceId)

        /** As contextRelationshipHeaders, but empty while no relationship space is active. */
        internal fun contextOptionalRelationshipHeaders(
            context: AppMirrorStore,
            explicitRelationshipSpaceId: String? = null,
        ): Map<String, String> {
            // The mirror is read once so that the active-space check and the header lookup use the
            // same snapshot.
            val snapshot = context.read()
            return if (snapshot.activeRelationshipSpaceIdOrNull() == null) {
                emptyMap()
            } else {
                snapshot.requireRelationshipAuthorityHeaders(explicitRelationshipSpaceId)
            }
        }

        /**
         * Reads and saves auth through the session store directly, unbound to any expected
         * session.
         */
        fun fromContext(context: Context): CoReadingRepository {
            return fromContext(context = context, expectedSession = null, bindToExpectedSession = false)
        }

        /**
         * Binds reads and saves to expectedSession through NativeAuthSessionScopeBinding, even
         * when expectedSession is null.
         */
        fun fromContext(context: Context, expectedSession: NativeAuthSessionSnapshot?): CoReadingRepository {
            return fromContext(context = context, expectedSession = expectedSession, bindToExpectedSession = true)
        }

        /**
         * Builds the stores, the API client and the header helpers, then supplies each injected
         * call of the repository, the canonical ones included.
         */
        private fun fromContext(
            context: Context,
            expectedSession: NativeAuthSessionSnapshot?,
            bindToExpectedSession: Boolean,
        ): CoReadingRepository {
            val appContext = context.applicationContext
            val runtimeConfigProvider = pelvaniaRuntimeConfigProvider()
            val endpointStore = EndpointIdStore.fromContext(appContext)
            val authStore = NativeAuthSessionStore(SessionMirrorStore.fromContext(appContext))
            // Only the binding overload creates a scope binding; the unbound path reads and writes
            // the store directly.
            val binding = if (bindToExpectedSession) {
                NativeAuthSessionScopeBinding(authStore, expectedSession)
            } else {
                null
            }
            // The reader and saver are taken from the same source, so a snapshot saved after a
            // refresh is the one the next read returns.
            val authSnapshotSource: () -> NativeAuthSessionSnapshot? =
                binding?.let { it::read } ?: authStore::read
            val persistAuth: (NativeAuthSessionSnapshot) -> Unit =
                binding?.let { it::save } ?: authStore::save
            val snapshotStore = AppMirrorStore.fromContext(appContext)
            // The debug CA is loaded once and shared by the API client and the media uploader; the
            // uploader receives an empty array when the asset is absent.
            val bundledCaPem = loadBundledDebugCaPem(appContext)
            // The base URL and authority host are passed as lambdas that read the runtime
            // configuration each time they are invoked.
            val apiClient =
                NativeAuthApiClient(
                    baseUrlProvider = { runtimeConfigProvider.read().apiUrl },
                    authorityHostProvider = { runtimeConfigProvider.read().apiAuthorityHost },
                    endpointIdProvider = endpointStore::ensure,
                    debugCaPem = bundledCaPem,
                )

            // Reads the mirror at call time, so headers follow the currently bound relationship
            // space.
            fun relationshipHeaders(spaceId: String? = null): Map<String, String> =
                snapshotStore.read().requireRelationshipAuthorityHeaders(spaceId)

            // Empty when no relationship space is active.
            fun optionalRelationshipHeaders(spaceId: String? = null): Map<String, String> {
                val snapshot = snapshotStore.read()
                return if (snapshot.activeRelationshipSpaceIdOrNull() == null) {
                    emptyMap()
                } else {
                    snapshot.requireRelationshipAuthorityHeaders(spaceId)
                }
            }

            // Reading with a partner needs the relationship headers; other sessions send them when available.
            fun sessionHeaders(mode: String): Map<String, String> =
                if (mode == CoReadingSessionCategory.TOGETHER_READ.rawValue ||
                    mode == CoReadingSessionCategory.READ_TO_PARTNER.rawValue
                ) relationshipHeaders() else optionalRelationshipHeaders()

            // Cards from the dual chat need the relationship headers for their space.
            fun cardHeaders(spaceId: String?, entrySource: String): Map<String, String> =
                if (entrySource == CoReadingEntrySource.DUAL_CHAT_FUNCTION.rawValue) relationshipHeaders(spaceId)
                else optionalRelationshipHeaders(spaceId)

            // The two card and two session creators differ only in the idempotency key they
            // forward; a null space id is sent as an empty string.
            return CoReadingRepository(
                currentSessionReader = authSnapshotSource,
                sessionSaver = persistAuth,
                currentSpaceIdReader = { snapshotStore.read().activeRelationshipSpaceIdOrNull() },
                refreshSessionCall = { session -> apiClient.refreshSession(session) },
                createCardCall = { session, spaceId, entrySource ->
                    apiClient.createCoReadingCard(session, spaceId.orEmpty(), entrySource, headers = cardHeaders(spaceId, entrySource))
                },
                createCardCanonicalCall = { session, spaceId, entrySource, idempotencyKey ->
                    apiClient.createCoReadingCard(
                        session, spaceId.orEmpty(), entrySource, headers = cardHeaders(spaceId, entrySource),
                        idempotencyKey = idempotencyKey,
                    )
                },
                createSessionCall = { session, cardId, mode ->
                    apiClient.createCoReadingSession(session, cardId, mode, sessionHeaders(mode))
                },
                createSessionCanonicalCall = { session, cardId, mode, idempotencyKey ->
                    apiClient.createCoReadingSession(session, cardId, mode, sessionHeaders(mode), idempotencyKey)
                },
                syncControlCanonicalCall = SyncCoReadingSessionControlCall(apiClient, snapshotStore),
                createTakeCanonicalCall = { session, sessionId, segmentId, mediaKey, durationMs, offsetMs,
                        expectedRevision, captureLeaseToken, idempotencyKey ->
                    apiClient.createCoReadingTake(
                        session, sessionId, segmentId, mediaKey, durationMs, optionalRelationshipHeaders(),
                        offsetMs, expectedRevision, captureLeaseToken, idempotencyKey,
                    )
                },
                refreshCardCall = RefreshCoReadingCardCall(apiClient, snapshotStore),
                getSessionContentCall = CoReadingSessionContentLoader(apiClient, snapshotStore),
                createUploadIntentCall = CoReadingUploadIntentLoader(apiClient, snapshotStore),
                createUploadIntentWithIdempotencyCall = CoReadingIdempotentUploadIntentLoader(apiClient, snapshotStore),
                uploadMediaBytesCall = CoReadingMediaUploader(runtimeConfigProvider, bundledCaPem ?: ByteArray(0)),
                completeUploadIntentCall = { session, uploadIntentId ->
                    apiClient.postAuthorizedJson(
                        session = session,
                        path = "/media/upload-intents/${URLEncoder.encode(uploadIntentId, "UTF-8")}/complete",
                        body = "{}",
                        headers = optionalRelationshipHeaders(),
                    )
                },
                refreshCardCanonicalCall = { session, cardId, excludeContentIds, expectedRevision, idempotencyKey ->
                    apiClient.refreshCoReadingCard(
                        session, cardId, excludeContentIds, optionalRelationshipHeaders(), expectedRevision, idempotencyKey,
                    )
                },
                completeSessionCanonicalCall = CompleteCoReadingSessionCall(apiClient, snapshotStore),
            )
        }

        // Returns null when the debug root CA isn't bundled as an asset.
        private fun loadBundledDebugCaPem(context: Context): ByteArray? =
            try {
                // Only a missing asset is caught; any other I/O error while reading it propagates
                // out of fromContext.
                context.assets.open("pelvania_caddy_root_ca.pem").use { it.readBytes() }
            } catch (e: FileNotFoundException) {
                null
            }
    }

    // Refreshes the draft card through the canonical call when available, otherwise through the
    // legacy call, and stores the result as the snapshot for its space.
    suspend fun refreshDraft(
        draftId: String,
        spaceId: String? = null
    ): NativeCoReadingSnapshot {
        val normalizedDraftId = normalizeRequiredId(draftId, "draftId")
        return withAuthenticatedSession { session ->
            val explicitSpaceId = resolveOptionalSpaceId(spaceId)
            // The cached snapshot is looked up under the explicit or active space id, and under an
            // empty space id when neither exists.
            val cachedSnapshot = cachedSnapshot(session, explicitSpaceId)
            // The cached card is used only when it is the same draft; otherwise the revision is
            // sent as 0 and no poem is excluded.
            val card = cachedSnapshot?.draftCard?.takeIf { it.draftId == normalizedDraftId }
            // The current poem, when known, is excluded so the refresh offers different content;
            // the list holds at most one id.
            val importedPoemIds = listOfNotNull(card?.poemId)
            // The idempotency identity covers account, draft, card revision and imported poems,
            // so retries against the same card target reuse one key.
            val identity = "${session.accountId}|$normalizedDraftId|${card?.revision ?: 0}|${importedPoemIds.joinToString(",")}"
            // The key is the readable identity itself: account a1, draft d9, revision 3 and poem
            // p7 give identity "a1|d9|3|p7" and key "refresh-card:a1|d9|3|p7". The legacy call is
            // used only when no canonical refresh call was supplied.
            val refreshedSnapshot = refreshCardCanonicalCall?.let { refreshCardCanonical ->
                withStableCoReadingIdempotencyKey(
                    operation = "refresh-card",
                    identity = identity,
                    idempotencyKeyFactory = { "refresh-card:$identity" }
                ) { key ->
                    refreshCardCanonical(session, normalizedDraftId, importedPoemIds, card?.revision ?: 0, key)
                }
            } ?: refreshCardCall(session, normalizedDraftId, importedPoemIds)
            // The explicit or active space wins; otherwise the cached card's own space id is used.
            val effectiveSpaceId = (explicitSpaceId ?: card?.spaceId?.trim()?.takeIf { it.isNotEmpty() })
            val normalizedSnapshot = refreshedSnapshot.toLegacySnapshot(effectiveSpaceId)
            // The snapshot is cached under its own space id, which toLegacySnapshot takes from the
            // override or from the card.
            rememberSnapshot(session, normalizedSnapshot)
            normalizedSnapshot
        }
    }

    // Each starter validates the draft id and creates a canonical session for it in one fixed
    // mode, using the default idempotency identity "draftId|mode".
    suspend fun startSolo(draftId: String, spaceId: String? = null): NativeCoReadingSession {
        return startCanonicalSession(
            draftId = draftId,
            mode = CoReadingSessionCategory.SELF_READ.rawValue,
            spaceId = spaceId
        )
    }

    suspend fun startReadToPartner(
        draftId: String,
        spaceId: String? = null
    ): NativeCoReadingSession {
        return startCanonicalSession(
            draftId = draftId,
            mode = CoReadingSessionCategory.READ_TO_PARTNER.rawValue,
            spaceId = spaceId
        )
    }

    suspend fun startTogether(
        draftId: String,
        spaceId: String? = null
    ): NativeCoReadingSession {
        return startCanonicalSession(
            draftId = draftId,
            mode = CoReadingSessionCategory.TOGETHER_READ.rawValue,
            spaceId = spaceId
        )
    }

    // Always fetches fresh content from the server, then keeps the cached presentation segments
    // and card, since the content response carries neither.
    suspend fun getSession(coReadingSessionId: String): NativeCoReadingSession {
        val normalizedSessionId = normalizeRequiredId(coReadingSessionId, "coReadingSessionId")
        return withAuthenticatedSession { session ->
            val content = getSessionContentCall(session, normalizedSessionId)
            // The cached entry may be absent; mapping then starts with no previous presentation
            // and no segments.
            val cached = sessionCache[sessionCacheKey(session, normalizedSessionId)]
            val presentationSession = mapCanonicalSession(
                content.session,
                content.content,
                previous = cached?.presentationSession,
                segments = cached?.presentationSession?.segments ?: emptyList()
            )
            rememberSession(
                authSession = session,
                presentationSession = presentationSession,
                canonicalSession = content.session,
                content = content.content,
                canonicalCard = cached?.canonicalCard
            )
            presentationSession
        }
    }

    // Searches only the local session cache of the current auth scope, and throws
    // IllegalStateException when no cached session has that call session id.
    suspend fun getSessionByCallSession(callSessionId: String): NativeCoReadingSession {
        val normalizedCallSessionId = normalizeRequiredId(callSessionId, "callSessionId")
        return withAuthenticatedSession { session ->
            findSessionByCallSessionId(
                session = session,
                callSessionId = normalizedCallSessionId
            ) ?: error("当前 canonical 共读契约未提供按通话会话反查共读会话的接口。")
        }
    }

    // Validates the line range before any auth work, then splits the range into per-segment slices
    // from the content timeline without changing server state.
    suspend fun describeAudioArchivePlan(
        coReadingSessionId: String,
        startLineIndex: Int,
        endLineIndex: Int
    ): CoReadingAudioArchivePlan {
        require(startLineIndex >= 0) { "startLineIndex must be non-negative" }
        require(endLineIndex >= startLineIndex) { "endLineIndex must be >= startLineIndex" }
        val normalizedSessionId = normalizeRequiredId(coReadingSessionId, "coReadingSessionId")
        return withAuthenticatedSession { session ->
            val cachedSession = ensureSessionCached(session, normalizedSessionId)
            // Content cached by ensureSessionCached is used when present; otherwise it is fetched
            // again.
            val content = cachedSession.content ?: getSessionContentCall(session, normalizedSessionId).content
            CoReadingAudioArchivePlan(
                sessionId = normalizedSessionId,
                slices = buildAudioArchiveSlices(content, startLineIndex, endLineIndex)
            )
        }
    }

    // Sends rewind_to_segment with the segment at lineIndex as cursor; a lineIndex past the last
    // segment sends no cursor segment id.
    suspend fun rewindSession(
        coReadingSessionId: String,
        lineIndex: Int,
    ): NativeCoReadingSession {
        require(lineIndex >= 0) { "lineIndex must be non-negative" }
        val normalizedSessionId = normalizeRequiredId(coReadingSessionId, "coReadingSessionId")
        return withAuthenticatedSession { snapshot ->
            val session = ensureSessionCached(snapshot, normalizedSessionId)
            // Throws IllegalStateException before any mutation when the hydrated session has no
            // content.
            val content = checkNotNull(session.content) { "Co-reading content is unavailable." }
            // The positional lineIndex argument resolves to the segment id inside
            // invokeSyncControl.
            val response = invokeSyncControl(snapshot, session, "rewind_to_segment", lineIndex)
            val mapped = mapCanonicalSession(response.session, content, session.presentationSession)
            rememberSession(snapshot, mapped, response.session, content)
            mapped
        }
    }

    // An explicit expectedRevision replaces the revision read from the cached canonical session.
    suspend fun restartTakeSession(
        coReadingSessionId: String,
        expectedRevision: Int? = null,
    ): NativeCoReadingSession {
        val normalizedSessionId = normalizeRequiredId(coReadingSessionId, "coReadingSessionId")
        return withAuthenticatedSession { snapshot ->
            val session = ensureSessionCached(snapshot, normalizedSessionId)
            val response = invokeSyncControl(
                snapshot,
                session,
                "restart_take",
                expectedRevisionOverride = expectedRevision,
            )
            val content = session.content
                ?: getSessionContentCall(snapshot, normalizedSessionId).content
            // Mapping starts with an empty segment list, so previously recorded presentation
            // segments are dropped.
            val mapped = mapCanonicalSession(
                response.session,
                content,
                session.presentationSession,
                emptyList(),
            )
            // A restarted take starts with no recorded segments; without canonical sync the
            // session falls back to a paused state.
            val controlState = if (syncControlCanonicalCall != null) {
                // The mapped control state wins, then the canonical status, and "counting_down"
                // when both are blank.
                mapped.controlState?.takeIf { it.isNotBlank() }
                    ?: response.session.status?.takeIf { it.isNotBlank() }
                    ?: "counting_down"
            } else {
                mapped.controlState?.ifBlank { "paused" } ?: "paused"
            }
            // The cursor always returns to the first line after a restart.
            val restarted = mapped.copy(
                cursorLineIndex = 0,
                segments = emptyList(),
                controlState = controlState,
            )
            rememberSession(snapshot, restarted, response.session, content)
            restarted
        }
    }

    // Starts a new together session on the previous session's card, in the previous session's
    // space and bound to the current auth scope.
    suspend fun startFreshTogetherSession(previousSessionId: String): NativeCoReadingSession {
        val normalizedSessionId = normalizeRequiredId(previousSessionId, "previousSessionId")
        return withAuthenticatedSession { snapshot ->
            val session = ensureSessionCached(snapshot, normalizedSessionId)
            // A missing or blank card id throws IllegalStateException before anything is sent to
            // the server.
            val cardId = session.canonicalSession?.cardId?.trim()?.takeIf { it.isNotEmpty() }
                ?: throw IllegalStateException("\u5f53\u524d\u5171\u8bfb\u4f1a\u8bdd\u7f3a\u5c11\u9009\u6587\u5361\u6807\u8bc6\uff0c\u65e0\u6cd5\u7ee7\u7eed\u5f55\u5236\u3002")
            // The identity "fresh-together|previousId|cardId" keeps retries for the same previous
            // session on one pending key, and the key factory returns the previous session id
            // itself.
            startCanonicalSession(
                cardId,
                CoReadingSessionCategory.TOGETHER_READ.rawValue,
                session.presentationSession.spaceId,
                snapshot.nativeSessionScope().stableKey,
                "fresh-together|$normalizedSessionId|$cardId",
                { normalizeRequiredId(normalizedSessionId, "previousSessionId") },
            )
        }
    }

    // Sends resume_recording with the cursor at lineIndex and stores the mapped result.
    suspend fun resumeSession(
        coReadingSessionId: String,
        lineIndex: Int,
    ): NativeCoReadingSession {
        require(lineIndex >= 0) { "lineIndex must be non-negative" }
        val normalizedSessionId = normalizeRequiredId(coReadingSessionId, "coReadingSessionId")
        return withAuthenticatedSession { snapshot ->
            val session = ensureSessionCached(snapshot, normalizedSessionId)
            val response = invokeSyncControl(snapshot, session, "resume_recording", lineIndex)
            val content = session.content
                ?: getSessionContentCall(snapshot, normalizedSessionId).content
            val mapped = mapCanonicalSession(response.session, content, session.presentationSession)
            rememberSession(snapshot, mapped, response.session, content)
            mapped
        }
    }

    // Moves the session into recording: resumes a paused session, starts recording after a
    // countdown, or runs a countdown first and then starts recording.
    suspend fun startRecordingSession(
        coReadingSessionId: String,
        lineIndex: Int,
    ): NativeCoReadingSession {
        // The line index is validated before any auth work; the session must have content before
        // any control is sent.
        require(lineIndex >= 0) { "lineIndex must be non-negative" }
        val normalizedSessionId = normalizeRequiredId(coReadingSessionId, "coReadingSessionId")
        return withAuthenticatedSession { snapshot ->
            var cached = ensureSessionCached(snapshot, normalizedSessionId)
            val content = cached.content ?: error("Co-reading content is unavailable.")
            // The canonical control state wins, then the presentation state, then the canonical
            // status, all trimmed and lowercased.
            val normalizedState = cached.canonicalSession?.controlState?.trim()?.lowercase()
                ?: cached.presentationSession.controlState?.trim()?.lowercase()
                ?: cached.canonicalSession?.status?.trim()?.lowercase()

            // Recording sends nothing and returns the cached presentation; paused resumes and
            // counting_down starts recording, each in one call.
            val response = when (normalizedState) {
                "recording" -> return@withAuthenticatedSession cached.presentationSession
                "paused" -> invokeSyncControl(
                    session = snapshot,
                    cached = cached,
                    canonicalAction = "resume_recording",
                    lineIndex = lineIndex,
                )
                "counting_down" -> invokeSyncControl(
                    session = snapshot,
                    cached = cached,
                    canonicalAction = "start_recording",
                    lineIndex = lineIndex,
                )
                else -> {
                    // Any other state, including connected_idle and null, first starts a countdown
                    // with no cursor and then starts recording, so two mutations are sent.
                    val countdownResponse = invokeSyncControl(
                        session = snapshot,
                        cached = cached,
                        canonicalAction = "start_countdown",
                        lineIndex = null,
                    )
                    // The countdown result is stored so the second call reads the revision the
                    // countdown produced instead of the stale one.
                    rememberSession(
                        authSession = snapshot,
                        presentationSession = mapCanonicalSession(
                            canonicalSession = countdownResponse.session,
                            content = content,
                            previous = cached.presentationSession,
                        ),
                        canonicalSession = countdownResponse.session,
                        content = content,
                    )
                    // The stored entry now has content, so this returns it from the cache without
                    // a network request, carrying the countdown's canonical session and revision.
                    cached = ensureSessionCached(snapshot, normalizedSessionId)
                    // Guards the start_recording call against an entry whose content is missing
                    // after the reload.
                    if (cached.content == null) {
                        error("Co-reading content is unavailable.")
                    }
                    invokeSyncControl(
                        session = snapshot,
                        cached = cached,
                        canonicalAction = "start_recording",
                        lineIndex = lineIndex,
                    )
                }
            }

            // The reloaded entry's content is preferred so the mapping uses what the second call
            // saw.
            val nextContent = cached.content
            if (nextContent != null) {
                return@withAuthenticatedSession mapCanonicalSession(
                    canonicalSession = response.session,
                    content = nextContent,
                    previous = cached.presentationSession,
                ).also { session ->
                    rememberSession(snapshot, session, response.session, nextContent)
                }
            }

            // Reached only when the cache holds no content; the content is fetched once more for
            // mapping.
            val fetchedContent = getSessionContentCall(snapshot, normalizedSessionId).content
            return@withAuthenticatedSession mapCanonicalSession(
                canonicalSession = response.session,
                content = fetchedContent,
                previous = cached.presentationSession,
            ).also { session ->
                rememberSession(snapshot, session, response.session, fetchedContent)
            }
        }
    }

    // Starts the countdown; only an idle connected session may start one.
    suspend fun startCountdownSession(coReadingSessionId: String): NativeCoReadingSession {
        val normalizedSessionId = normalizeRequiredId(coReadingSessionId, "coReadingSessionId")
        return withAuthenticatedSession { snapshot ->
            val cached = ensureSessionCached(snapshot, normalizedSessionId)
            val normalizedState = cached.canonicalSession?.controlState?.trim()?.lowercase()
                ?: cached.presentationSession.controlState?.trim()?.lowercase()
                ?: cached.canonicalSession?.status?.trim()?.lowercase()

            // Repeating the call while counting down returns the cached session; only
            // connected_idle proceeds, and any other state throws IllegalStateException.
            when (normalizedState) {
                "counting_down" -> return@withAuthenticatedSession cached.presentationSession
                "connected_idle" -> Unit
                else -> throw IllegalStateException("当前共读状态不能开始倒计时。")
            }

            val response = invokeSyncControl(
                session = snapshot,
                cached = cached,
                canonicalAction = "start_countdown",
            )
            // Cached content is preferred, and it is fetched only when missing.
            val contentForMapping = cached.content
                ?: getSessionContentCall(snapshot, normalizedSessionId).content
            return@withAuthenticatedSession mapCanonicalSession(
                canonicalSession = response.session,
                content = contentForMapping,
                previous = cached.presentationSession,
            ).also { session ->
                rememberSession(snapshot, session, response.session, contentForMapping)
            }
        }
    }

    // Cancels a running countdown; in any other state it sends nothing and returns the cached
    // presentation session.
    suspend fun cancelCountdownSession(coReadingSessionId: String): NativeCoReadingSession {
        val sessionId = normalizeRequiredId(coReadingSessionId, fieldName = "coReadingSessionId")
        return withAuthenticatedSession { snapshot ->
            val cachedSession = ensureSessionCached(snapshot, sessionId)
            // Canonical control state wins, then the presentation state, then the canonical status.
            val controlState = cachedSession.canonicalSession
                ?.controlState
                ?.trim()
                ?.lowercase()
                ?: cachedSession.presentationSession
                    .controlState
                    ?.trim()
                    ?.lowercase()
                ?: cachedSession.canonicalSession
                    ?.status
                    ?.trim()
                    ?.lowercase()
            // Only counting_down is cancelled; idle, recording or unknown states return the cached
            // presentation unchanged.
            if (controlState != "counting_down") {
                return@withAuthenticatedSession cachedSession.presentationSession
            }
            // The cancel carries no cursor, offset or speed, so its identity differs from other
            // actions only by action name and revision.
            val response = invokeSyncControl(snapshot, cachedSession, canonicalAction = "cancel_countdown")
            // Cached content is preferred, and it is fetched only when missing.
            val resolvedContent = cachedSession.content
                ?: getSessionContentCall(
                    snapshot,
                    sessionId
                ).content
            mapCanonicalSession(
                response.session,
                resolvedContent,
                cachedSession.presentationSession
            ).also { rememberSession(snapshot, it, response.session, resolvedContent) }
        }
    }

    // Validates lineIndex before auth; the action is synced as finish_recording by
    // syncPassiveControlSession.
    suspend fun previewSession(
        coReadingSessionId: String,
        lineIndex: Int
    ): NativeCoReadingSession {
        require(lineIndex >= 0) { "lineIndex must be non-negative" }
        return syncPassiveControlSession(
            coReadingSessionId = coReadingSessionId,
            action = "preview",
            lineIndex = lineIndex
        )
    }

    // Play and pause send no playback offset, so the server keeps the current position.
    suspend fun playPreviewSession(coReadingSessionId: String): NativeCoReadingSession =
        syncPreviewPlaybackSession(coReadingSessionId = coReadingSessionId, action = "play_preview")

    suspend fun pausePreviewSession(coReadingSessionId: String): NativeCoReadingSession =
        syncPreviewPlaybackSession(coReadingSessionId = coReadingSessionId, action = "pause_preview")

    // Negative offsets are rejected with IllegalArgumentException before the auth snapshot is
    // read.
    suspend fun seekPreviewSession(
        coReadingSessionId: String,
        playbackOffsetMs: Int
    ): NativeCoReadingSession {
        require(playbackOffsetMs >= 0) { "playbackOffsetMs must be non-negative" }
        return syncPreviewPlaybackSession(
            coReadingSessionId = coReadingSessionId,
            action = "seek_preview",
            playbackOffsetMs = playbackOffsetMs
        )
    }

    // Sends one preview playback action, but only while the session is previewing and canonical
    // control is available.
    private suspend fun syncPreviewPlaybackSession(
        coReadingSessionId: String,
        action: String,
        playbackOffsetMs: Int? = null
    ): NativeCoReadingSession {
        val sessionId = normalizeRequiredId(coReadingSessionId, fieldName = "coReadingSessionId")
        return withAuthenticatedSession { snapshot ->
            val cachedSession = ensureSessionCached(snapshot, sessionId)
            // The check runs after hydration, so a missing control call still costs one content
            // fetch before IllegalStateException is thrown.
            check(syncControlCanonicalCall != null) {
                "当前服务端尚未提供共读预览同步契约。"
            }

            // Canonical status wins; the presentation control state is the fallback.
            val status = cachedSession.canonicalSession
                ?.status
                ?.trim()
                ?.lowercase()
                ?: cachedSession.presentationSession
                    .controlState
                    ?.trim()
                    ?.lowercase()
            // Both "previewing" and "preview" count as preview states.
            val isPreviewing = status == "previewing" || status == "preview"

            // Any other state throws IllegalStateException without sending the action.
            check(isPreviewing) { "当前共读尚未进入预览。" }

            // playbackOffsetMs is non-null only for seek_preview and becomes part of the
            // idempotency identity.
            val response = invokeSyncControl(
                session = snapshot,
                cached = cachedSession,
                canonicalAction = action,
                playbackOffsetMs = playbackOffsetMs
            )
            val resolvedContent = cachedSession.content
                ?: getSessionContentCall(
                    snapshot,
                    sessionId
                ).content
            mapCanonicalSession(
                response.session,
                resolvedContent,
                cachedSession.presentationSession
            ).also { rememberSession(snapshot, it, response.session, resolvedContent) }
        }
    }

    // Validates and rounds the speed before any auth work, then syncs it for together sessions
    // only.
    suspend fun setScrollSpeed(coReadingSessionId: String, speed: Double): NativeCoReadingSession {
        val sessionId = normalizeRequiredId(coReadingSessionId, "coReadingSessionId")
        // The speed must lie in 0.5 to 1.5 inclusive and within 1e-6 of a tenth, and is rounded to
        // one decimal: 0.7000000000000001 becomes 0.7, while 1.25 is rejected because 12.5 sits
        // 0.5 from a whole number; NaN fails the range check.
        val normalizedSpeed = speed.takeIf { value ->
            value in 0.5..1.5 && abs((value * 10) - round(value * 10)) < 0.000001
        }?.let { value -> round(value * 10) / 10.0 }
            ?: throw IllegalArgumentException("speed must be between 0.5 and 1.5 in 0.1 steps")

        return withAuthenticatedSession { snapshot ->
            val cachedSession = ensureSessionCached(snapshot, sessionId)
            // Solo sessions throw IllegalStateException here, before the control call is checked.
            check(isTogetherCoReadingSessionMode(cachedSession.presentationSession.mode)) {
                "共读倍速同步仅适用于双人共读。"
            }
            checkNotNull(syncControlCanonicalCall) { "当前服务端尚未提供共读倍速同步契约。" }

            val response = invokeSyncControl(
                session = snapshot,
                cached = cachedSession,
                canonicalAction = "set_scroll_speed",
                speed = normalizedSpeed
            )
            val content = cachedSession.content ?: getSessionContentCall(snapshot, sessionId).content
            mapCanonicalSession(
                canonicalSession = response.session,
                content = content,
                previous = cachedSession.presentationSession
            ).also { updated ->
                rememberSession(
                    authSession = snapshot,
                    presentationSession = updated,
                    canonicalSession = response.session,
                    content = content
                )
            }
        }
    }

    // Switches a session to new content by refreshing its card on the server, excluding the
    // current content, and then starting a new session on the refreshed card in the same mode.
    suspend fun switchContent(coReadingSessionId: String): NativeCoReadingSession {
        val sessionId = normalizeRequiredId(coReadingSessionId, "coReadingSessionId")
        return withAuthenticatedSession { snapshot ->
            val cachedSession = ensureSessionCached(snapshot, sessionId)
            // The cached mode is normalized first, so an unrecognised mode stops the switch with
            // IllegalStateException.
            val mode = canonicalCoReadingSessionMode(cachedSession.presentationSession.mode)
            check(mode != CoReadingSessionCategory.UNKNOWN.rawValue) {
                "更换共读内容需要先返回选文卡并刷新内容。"
            }
            // The cached card's state must be selecting_content or session_started; a missing card
            // also fails this check.
            check(cachedSession.canonicalCard?.state?.trim()?.lowercase() in CANONICAL_REFRESHABLE_CARD_STATES) {
                "当前共读状态暂不能更换内容，请返回选文卡或保持双方在线后重试。"
            }
            val refreshCard = checkNotNull(refreshCardCanonicalCall) {
                "当前服务端尚未提供双人共读换文契约。"
            }
            val currentCard = checkNotNull(cachedSession.canonicalCard) { "当前共读选文卡已失效，请返回聊天后重新发起共读。" }
            // The identity joins account, card id, card revision and the distinct non-blank
            // excluded ids; for excluded [c1] with current content c2 and poem c2 it lists
            // "c1,c2".
            val identity = listOf(
                snapshot.accountId,
                currentCard.id,
                currentCard.revision.toString(),
                (currentCard.excludeContentIds + listOfNotNull(
                    cachedSession.content?.id,
                    cachedSession.presentationSession.poemId
                )).filter { it.isNotBlank() }.distinct().joinToString(",")
            ).joinToString("|")
            // The factory makes a random key, but the pending map hands the same key to retries of
            // a failed refresh with the same identity for up to fifteen minutes.
            val response = withStableCoReadingIdempotencyKey(
                operation = "refresh-card",
                identity = identity,
                idempotencyKeyFactory = { "Refresh-${UUID.randomUUID()}" }
            ) { idempotencyKey ->
                refreshCard(
                    snapshot,
                    currentCard.id,
                    currentCard.excludeContentIds + listOfNotNull(
                        cachedSession.content?.id,
                        cachedSession.presentationSession.poemId
                    ),
                    currentCard.revision,
                    idempotencyKey
                )
            }
            val card = response.card
            // The new session uses the default idempotency identity "cardId|mode" and is bound to
            // the current auth scope.
            val refreshed = startCanonicalSession(
                draftId = card.id,
                mode = mode,
                spaceId = cachedSession.presentationSession.spaceId,
                expectedAuthScopeKey = snapshot.nativeSessionScope().stableKey
            )
            // Any cache entry for the new session is re-read so its canonical session and content
            // are kept, while the refreshed card is attached when the entry has no card of its
            // own.
            val refreshedCached = sessionCache[sessionCacheKey(snapshot, refreshed.id)]
            rememberSession(
                authSession = snapshot,
                presentationSession = refreshed,
                canonicalSession = refreshedCached?.canonicalSession,
                content = refreshedCached?.content,
                canonicalCard = refreshedCached?.canonicalCard ?: card
            )
            refreshed
        }
    }

    // The sent action is synced as finish_recording with the cursor at lineIndex.
    suspend fun sentSession(coReadingSessionId: String, lineIndex: Int): NativeCoReadingSession {
        require(lineIndex >= 0) { "lineIndex must be non-negative" }
        return syncPassiveControlSession(
            coReadingSessionId = coReadingSessionId,
            action = "sent",
            lineIndex = lineIndex
        )
    }

    // Discards the session through the canonical completion call, with no mixed media key or
    // duration, and stores the resulting session.
    suspend fun discardSession(coReadingSessionId: String): NativeCoReadingSession {
        val normalizedSessionId = normalizeRequiredId(coReadingSessionId, "coReadingSessionId")
        return withAuthenticatedSession { session ->
            val currentSession = ensureSessionCached(session, normalizedSessionId)
            val activeCompleteSessionCanonicalCall = completeSessionCanonicalCall
                ?: throw IllegalStateException("当前服务端尚未提供 canonical 共读完成契约。")
            // The expected revision is read from the hydrated cache entry and becomes part of the
            // key.
            val expectedRevision = expectedCanonicalSessionRevision(currentSession.canonicalSession)
            // The key is a hash of account, session and revision, so every attempt at the same
            // revision uses the same key, even in a new repository instance.
            val payload = withStableCoReadingIdempotencyKey(
                operation = "discard",
                identity = "${session.accountId}|${normalizedSessionId}|${expectedRevision}",
                idempotencyKeyFactory = {
                    deterministicCoReadingIdempotencyKey(
                        "discard",
                        "${session.accountId}|${normalizedSessionId}|${expectedRevision}",
                    )
                },
            ) { key ->
                activeCompleteSessionCanonicalCall(
                    session,
                    normalizedSessionId,
                    null,
                    "discard",
                    null,
                    expectedRevision,
                    key,
                )
            }
            val canonicalContent =
                currentSession.content ?: getSessionContentCall(session, normalizedSessionId).content
            val mappedSession = mapCanonicalSession(
                canonicalSession = payload.session,
                content = canonicalContent,
                previous = currentSession.presentationSession,
            )
            rememberSession(
                authSession = session,
                presentationSession = mappedSession,
                canonicalSession = payload.session,
                content = canonicalContent,
            )
            mappedSession
        }
    }

    // Sends the fail action and stores the result with an empty segment list.
    suspend fun failSession(coReadingSessionId: String): NativeCoReadingSession {
        val normalizedSessionId = normalizeRequiredId(coReadingSessionId, "coReadingSessionId")
        return withAuthenticatedSession { session ->
            val currentSession = ensureSessionCached(session, normalizedSessionId)
            val response =
                invokeSyncControl(session = session, cached = currentSession, canonicalAction = "fail")
            val canonicalContent =
                currentSession.content ?: getSessionContentCall(session, normalizedSessionId).content
            // Recorded presentation segments are dropped once the session has failed.
            val mappedSession = mapCanonicalSession(
                canonicalSession = response.session,
                content = canonicalContent,
                previous = currentSession.presentationSession,
                segments = emptyList(),
            )
            rememberSession(
                authSession = session,
                presentationSession = mappedSession,
                canonicalSession = response.session,
                content = canonicalContent,
            )
            mappedSession
        }
    }

    // Sends an action with a cursor line, maps the response and stores it.
    private suspend fun syncPassiveControlSession(
        coReadingSessionId: String,
        action: String,
        lineIndex: Int,
    ): NativeCoReadingSession {
        val normalizedSessionId = normalizeRequiredId(coReadingSessionId, "coReadingSessionId")
        return withAuthenticatedSession { session ->
            val currentSession = ensureSessionCached(session, normalizedSessionId)
            // "preview" and "sent" are both synced as finish_recording; other actions pass through unchanged.
            val shouldFinishRecording = when (action.trim().lowercase()) {
                "preview", "sent" -> true
                else -> false
            }
            // Unmapped actions are forwarded exactly as given, without trimming.
            val resolvedAction = if (shouldFinishRecording) "finish_recording" else action
            val response = invokeSyncControl(
                session = session,
                cached = currentSession,
                canonicalAction = resolvedAction,
                lineIndex = lineIndex,
            )
            val canonicalContent =
                currentSession.content ?: getSessionContentCall(session, normalizedSessionId).content
            val mappedSession = mapCanonicalSession(
                canonicalSession = response.session,
                content = canonicalContent,
                previous = currentSession.presentationSession,
            )
            rememberSession(
                authSession = session,
                presentationSession = mappedSession,
                canonicalSession = response.session,
                content = canonicalContent,
            )
            mappedSession
        }
    }

    // Sends one canonical control action. The cursor segment comes from the explicit id or from
    // lineIndex, the expected revision from the override or the cached canonical session, and the
    // idempotency key is a hash of all of these with the session id and action.
    private suspend fun invokeSyncControl(
        session: NativeAuthSessionSnapshot,
        cached: CachedSession,
        canonicalAction: String,
        lineIndex: Int? = null,
        cursorSegmentId: String? = null,
        playbackOffsetMs: Int? = null,
        speed: Double? = null,
        expectedRevisionOverride: Int? = null,
    ): NativeCoReadingCanonicalSessionMutationResponse {
        // Every control action throws IllegalStateException here when canonical control was not
        // supplied.
        val activeCanonicalCall = syncControlCanonicalCall
            ?: throw IllegalStateException("当前服务端尚未提供 canonical 共读控制契约。")
        // Without an explicit cursor, the segment at lineIndex in sorted order is used.
        val resolvedCursorSegmentId = cursorSegmentId ?: lineIndex
            ?.let { index ->
                cached.content?.segments?.sortedBy { it.order }
                    ?.getOrNull(index)
                    ?.id
            }
        // With no cached canonical session and no override, the revision sent is 0.
        val expectedRevision = expectedRevisionOverride ?: expectedCanonicalSessionRevision(cached.canonicalSession)
        // For session s, pause_recording at segment seg2 with revision 4 the identity is
        // "s|pause_recording|seg2|||4"; a change to any part gives a new key.
        val identity = listOf(
            cached.presentationSession.id,
            canonicalAction,
            resolvedCursorSegmentId ?: "",
            playbackOffsetMs?.toString() ?: "",
            speed?.toString() ?: "",
            expectedRevision,
        ).joinToString("|")
        // Because the key is a hash of the identity, a retry after a restart of the app sends the
        // same key as the first attempt.
        return withStableCoReadingIdempotencyKey(
            operation = "control",
            identity = identity,
            idempotencyKeyFactory = { deterministicCoReadingIdempotencyKey("control", identity) },
        ) { key ->
            activeCanonicalCall(
                session,
                cached.presentationSession.id,
                canonicalAction,
                resolvedCursorSegmentId,
                playbackOffsetMs,
                speed,
                expectedRevision,
                key,
            )
        }
    }

    // Uploads the clip, registers its takes and then pauses recording at endLineIndex through
    // canonical control.
    suspend fun appendSegment(
        coReadingSessionId: String,
        startLineIndex: Int,
        endLineIndex: Int,
        durationMs: Int,
        mimeType: String,
        audioBase64: String,
        fileName: String? = null
    ): NativeCoReadingSession =
        appendSegmentInternal(
            coReadingSessionId = coReadingSessionId,
            startLineIndex = startLineIndex,
            endLineIndex = endLineIndex,
            durationMs = durationMs,
            mimeType = mimeType,
            audioBase64 = audioBase64,
            fileName = fileName,
            controlAction = "pause",
        )

    // Uploads the clip and registers its takes without any control action afterwards; the result
    // is built locally from the latest take response.
    suspend fun appendSegmentWithoutControlSync(
        coReadingSessionId: String,
        startLineIndex: Int,
        endLineIndex: Int,
        durationMs: Int,
        mimeType: String,
        audioBase64: String,
        fileName: String? = null
    ): NativeCoReadingSession =
        appendSegmentInternal(
            coReadingSessionId = coReadingSessionId,
            startLineIndex = startLineIndex,
            endLineIndex = endLineIndex,
            durationMs = durationMs,
            mimeType = mimeType,
            audioBase64 = audioBase64,
            fileName = fileName,
            controlAction = null,
        )

    // Validates the input, decodes and uploads the audio through an upload intent, registers one
    // take per covered segment, and then either sends the control action or moves the cursor
    // locally, adding the new presentation segment in both cases.
    private suspend fun appendSegmentInternal(
        coReadingSessionId: String,
        startLineIndex: Int,
        endLineIndex: Int,
        durationMs: Int,
        mimeType: String,
        audioBase64: String,
        fileName: String?,
        controlAction: String?,
    ): NativeCoReadingSession {
        // All argument checks run before the auth snapshot is read, so invalid input never reaches
        // the server.
        require(startLineIndex >= 0) { "startLineIndex must be non-negative" }
        require(endLineIndex >= startLineIndex) { "endLineIndex must be >= startLineIndex" }
        require(durationMs >= 0) { "durationMs must be non-negative" }
        val normalizedMimeType = mimeType.trim()
        require(normalizedMimeType.isNotEmpty()) { "mimeType is required" }
        val normalizedAudioBase64 = audioBase64.trim()
        require(normalizedAudioBase64.isNotEmpty()) { "audioBase64 is required" }

        val normalizedSessionId = normalizeRequiredId(coReadingSessionId, "coReadingSessionId")
        return withAuthenticatedSession { session ->
            val cached = ensureSessionCached(session, normalizedSessionId)
            val content = cached.content
                ?: getSessionContentCall(session, normalizedSessionId).content
            // The basic decoder throws IllegalArgumentException for characters outside the Base64
            // alphabet, line breaks included.
            val audioBytes = Base64.getDecoder().decode(normalizedAudioBase64)
            val resolvedFileName = normalizeFileName(fileName) ?: defaultClipFileName(normalizedMimeType)
            // The canonical session's space wins, then the presentation's; with neither, no space
            // is sent.
            val scopeHint =
                cached.canonicalSession?.spaceId?.takeIf { it.isNotBlank() }
                    ?: cached.presentationSession.spaceId.takeIf { it.isNotBlank() }
            // The upload key hashes the account, the session and line range, the purpose, the MIME
            // type, the file name, the space and the SHA-256 of the bytes, so re-sending the same
            // clip for the same range reuses one intent key.
            val mediaIdempotencyKey = deterministicMediaUploadIdempotencyKey(
                session = session,
                sourceId = "$normalizedSessionId|segment|$startLineIndex|$endLineIndex",
                purpose = "co-reading-take",
                mimeType = normalizedMimeType,
                fileName = resolvedFileName,
                spaceId = scopeHint,
                bytes = audioBytes,
            )
            // A keyed intent call is used when one was supplied; otherwise the plain call is made.
            val uploadIntent = createUploadIntent(
                session = session,
                purpose = "co-reading-take",
                mimeType = normalizedMimeType,
                fileName = resolvedFileName,
                sizeBytes = audioBytes.size.toLong(),
                spaceId = scopeHint,
                idempotencyKey = mediaIdempotencyKey,
            )
            // The bytes are uploaded to the intent's URL with the headers it requires.
            uploadMediaBytesCall.invoke(
                uploadIntent.uploadUrl,
                audioBytes,
                uploadIntent.requiredHeaders,
                normalizedMimeType,
            )
            completeUploadIntentCall(session, uploadIntent.mediaKey)

            // Line indices map to positions in the order-sorted segments, clipped to the segments
            // that exist.
            val coveredSegments = coveredSegmentsForRange(content, startLineIndex, endLineIndex)
            val perSegmentDuration = buildPerSegmentDurations(content, coveredSegments, durationMs)
            val perSegmentOffset = content.timeline.associate { it.segmentId to it.offsetMs }
            // Each take response replaces this session, so the next take sends the revision and
            // capture lease the previous one produced.
            var latestCanonicalSession = cached.canonicalSession

            val createTake = createTakeCanonicalCall
                ?: throw IllegalStateException("当前服务端尚未提供 canonical 共读 take 契约。")
            // One take is registered per covered segment, each against the latest canonical revision.
            for (segment in coveredSegments) {
                // A take gets its derived duration, then the whole clip's duration; when both are
                // missing or zero it throws, even though the upload has already finished.
                val durationForTake = perSegmentDuration[segment.id]
                    ?: durationMs.takeIf { it > 0 }
                    ?: throw IllegalArgumentException("durationMs must be positive for a co-reading take")
                // The offset only feeds the identity here; the call below reads the same map.
                val endMs = perSegmentOffset[segment.id] ?: 0
                val sessionRevision = expectedCanonicalSessionRevision(latestCanonicalSession)
                val captureLeaseToken = latestCanonicalSession?.captureLease?.leaseToken.orEmpty()
                // The identity includes the revision and the lease token, so each revision starts
                // a fresh pending entry.
                val takeIdempotencyKey = "$normalizedSessionId|${segment.id}|${uploadIntent.mediaKey}|$durationForTake|$endMs|$sessionRevision|$captureLeaseToken"
                // No factory is given, so a random key is made once and reused by retries of the
                // same take.
                val takeResponse: NativeCoReadingCanonicalTakeMutationResponse = withStableCoReadingIdempotencyKey(
                    operation = "take",
                    identity = takeIdempotencyKey,
                ) { idempotencyKey ->
                    createTake(
                        session,
                        normalizedSessionId,
                        segment.id,
                        uploadIntent.mediaKey,
                        durationForTake,
                        perSegmentOffset[segment.id] ?: 0,
                        expectedCanonicalSessionRevision(latestCanonicalSession),
                        latestCanonicalSession?.captureLease?.leaseToken,
                        idempotencyKey,
                    )
                }
                // The next take in the loop is sent against this revision.
                latestCanonicalSession = takeResponse.session
            }

            // A temporary cache entry carries the latest canonical session, so the control call
            // sends the revision produced by the takes; "pause" is sent as pause_recording.
            val finalControl = controlAction?.let { action ->
                invokeSyncControl(
                    session = session,
                    cached = CachedSession(
                        presentationSession = cached.presentationSession,
                        canonicalSession = latestCanonicalSession,
                        content = content,
                    ),
                    canonicalAction = when (action) {
                        "pause" -> "pause_recording"
                        else -> action
                    },
                    lineIndex = endLineIndex,
                )
            }
            // The control response's time wins, then the last take's, then the cached canonical
            // session's, then the presentation's.
            val resolvedUpdatedAt =
                finalControl?.session?.updatedAt
                    ?: latestCanonicalSession?.updatedAt
                    ?: cached.canonicalSession?.updatedAt
                    ?: cached.presentationSession.updatedAt

            val segmentTitle = coveredSegments.joinToString(separator = "+") { it.id }.ifBlank {
                "segment-$startLineIndex-$endLineIndex"
            }
            // The presentation segment keeps the Base64 audio locally and records the whole clip's
            // duration.
            val newPresentationSegment = NativeCoReadingSegment(
                segmentId = segmentTitle,
                coReadingSessionId = normalizedSessionId,
                recordedByAccountId = session.accountId,
                startLineIndex = startLineIndex,
                endLineIndex = endLineIndex,
                durationMs = durationMs,
                mimeType = normalizedMimeType,
                audioBase64 = normalizedAudioBase64,
                createdAt = resolvedUpdatedAt,
            )
            // Existing segments ending at or after the new start are dropped, so re-recording
            // replaces overlapping and later segments.
            val nextPresentationSegments = mergeSegments(
                existingSegments = cached.presentationSession.segments,
                segment = newPresentationSegment,
            )

            // With a control response, the presentation is mapped from the session that the
            // control call returned.
            if (finalControl != null) {
                mapCanonicalSession(
                    canonicalSession = finalControl.session,
                    content = content,
                    previous = cached.presentationSession,
                    segments = nextPresentationSegments,
                ).also { canonicalPresentationSession ->
                    rememberSession(session, canonicalPresentationSession, finalControl.session, content)
                }
            } else {
                val nextPresentationSession = cached.presentationSession.copy(
                    cursorLineIndex = endLineIndex,
                    segments = nextPresentationSegments,
                    updatedAt = resolvedUpdatedAt,
                )
                // Without a control response the last canonical session is copied with the cursor
                // moved; it throws when there was no cached canonical session and no take was
                // registered.
                val fallbackCanonicalSession =
                    latestCanonicalSession?.copy(
                        cursorLineIndex = endLineIndex,
                        cursorSegmentId = coveredSegments.lastOrNull()?.id,
                        updatedAt = resolvedUpdatedAt,
                    ) ?: throw IllegalArgumentException("canonical session is required after registering co-reading takes")

                mapCanonicalSession(
                    canonicalSession = fallbackCanonicalSession,
                    content = content,
                    previous = nextPresentationSession,
                    segments = nextPresentationSegments,
                ).also { canonicalPresentationSession ->
                    rememberSession(session, canonicalPresentationSession, fallbackCanonicalSession, content)
                }
            }
        }
    }

    // Sends pause_recording with the cursor at lineIndex and stores the mapped result.
    suspend fun pauseSession(
        coReadingSessionId: String,
        lineIndex: Int,
    ): NativeCoReadingSession {
        require(lineIndex >= 0) { "lineIndex must be non-negative" }
        val normalizedSessionId = normalizeRequiredId(coReadingSessionId, "coReadingSessionId")
        return withAuthenticatedSession { snapshot ->
            val cached = ensureSessionCached(snapshot, normalizedSessionId)
            val mutation = invokeSyncControl(
                snapshot,
                cached,
                "pause_recording",
                lineIndex,
            )
            // Fall back to fetching the content when the cache has none yet.
            val content = cached.content ?: getSessionContentCall(snapshot, normalizedSessionId).content
            mapCanonicalSession(
                mutation.session,
                content,
                cached.presentationSession,
            ).also { nextSession ->
                rememberSession(
                    snapshot,
                    nextSession,
                    mutation.session,
                    content,
                )
            }
        }
    }

    // Validates and decodes the clip before any auth work, uploads it through an upload intent and
    // returns the media key; it does not register takes.
    suspend fun uploadRecordedClip(
        clip: NativeCoReadingRecordedClip,
        fileName: String? = null,
        purpose: String = "co-reading-take",
        spaceId: String? = null,
        idempotencyIdentity: String? = null,
    ): String {
        val mimeType = clip.mimeType.trim().also {
            require(it.isNotEmpty()) { "clip mimeType is required" }
        }
        val base64Data = clip.audioBase64.trim().also {
            require(it.isNotEmpty()) { "clip audioBase64 is required" }
        }
        // Limits on the Base64 length and the duration are enforced by requireCoReadingClipLimits
        // before decoding.
        requireCoReadingClipLimits(
            base64Data.length,
            clip.durationMs,
        )
        // The decoder throws IllegalArgumentException for invalid Base64 before the size limit is
        // checked.
        val bytes = Base64.getDecoder().decode(base64Data)
        // Decoded recordings are capped at 32 MiB.
        require(bytes.size <= 33_554_432L) { "co-reading recording is too large" }
        val resolvedFileName = normalizeFileName(fileName) ?: defaultClipFileName(mimeType)
        val resolvedSpaceId = resolveOptionalSpaceId(spaceId)
        return withAuthenticatedSession { snapshot ->
            val resolvedPurpose = purpose.trim().ifEmpty { "co-reading-take" }
            // With no idempotencyIdentity the source id is empty, so the same bytes and metadata
            // from the same account reuse one upload key.
            val idempotencyKey = deterministicMediaUploadIdempotencyKey(
                session = snapshot,
                sourceId = idempotencyIdentity.orEmpty().trim(),
                purpose = resolvedPurpose,
                mimeType = mimeType,
                fileName = resolvedFileName,
                spaceId = resolvedSpaceId,
                bytes = bytes,
            )
            val uploadIntent = createUploadIntent(
                snapshot,
                resolvedPurpose,
                mimeType,
                resolvedFileName,
                bytes.size.toLong(),
                resolvedSpaceId,
                idempotencyKey,
            )
            uploadMediaBytesCall(
                uploadIntent.uploadUrl,
                bytes,
                uploadIntent.requiredHeaders,
                mimeType,
            )
            completeUploadIntentCall(snapshot, uploadIntent.mediaKey)
            uploadIntent.mediaKey
        }
    }

    // Publishes the session through the canonical completion call and returns the raw response
    // without updating the session cache.
    suspend fun completeSession(
        coReadingSessionId: String,
        mixedMediaKey: String? = null,
        mixedDurationMs: Int? = null,
    ): NativeCoReadingCanonicalCompleteResponse {
        // A duration of zero or below is rejected; null means no mixed duration is sent.
        require(mixedDurationMs == null || mixedDurationMs > 0) { "mixedDurationMs must be positive" }
        return withAuthenticatedSession { snapshot ->
            val normalizedSessionId = normalizeRequiredId(coReadingSessionId, "coReadingSessionId")
            val normalizedMixedMediaKey = mixedMediaKey?.trim()?.takeIf { it.isNotEmpty() }
            val completeSessionCanonicalCall = completeSessionCanonicalCall
                ?: error("当前服务端尚未提供 canonical 共读完成契约。")
            // The revision comes only from the cache; an uncached session sends 0 because nothing
            // is hydrated here.
            val expectedSessionRevision = expectedCanonicalSessionRevision(
                sessionCache[sessionCacheKey(snapshot, normalizedSessionId)]?.canonicalSession
            )
            // The identity leaves out account and revision, so repeat publishes of the same
            // session, media key and duration share one pending entry.
            val stableOperationIdentity = listOf(
                normalizedSessionId,
                "publish",
                normalizedMixedMediaKey.orEmpty(),
                mixedDurationMs?.toString().orEmpty(),
            ).joinToString("|")

            // The media key is sent as an empty string when none was given.
            withStableCoReadingIdempotencyKey(
                operation = "complete",
                identity = stableOperationIdentity,
                idempotencyKeyFactory = completeIdempotencyKeyProvider(stableOperationIdentity),
            ) { idempotencyKey ->
                completeSessionCanonicalCall(
                    snapshot,
                    normalizedSessionId,
                    normalizedMixedMediaKey.orEmpty(),
                    "publish",
                    mixedDurationMs,
                    expectedSessionRevision,
                    idempotencyKey,
                )
            }
        }
    }

    // Registers takes for a media key that was already uploaded and covers lines startLineIndex to
    // endLineIndex, updating the cached canonical session when any take changes it.
    suspend fun registerCompletedClipTakes(
        coReadingSessionId: String,
        startLineIndex: Int,
        endLineIndex: Int,
        mediaKey: String,
        durationMs: Int?,
    ) {
        require(startLineIndex >= 0) { "startLineIndex must be non-negative" }
        require(endLineIndex >= startLineIndex) { "endLineIndex must be >= startLineIndex" }
        val sessionId = normalizeRequiredId(coReadingSessionId, "coReadingSessionId")
        val normalizedMediaKey = normalizeRequiredId(mediaKey, "mediaKey")
        return withAuthenticatedSession { session ->
            val cached = ensureSessionCached(session, sessionId)
            val content = cached.content ?: getSessionContentCall(session, sessionId).content
            val coveredSegments = coveredSegmentsForRange(content, startLineIndex, endLineIndex)
            // Throws IllegalStateException when the range covers no content segment.
            check(coveredSegments.isNotEmpty()) { "Co-reading content segments are unavailable." }
            // A null duration is passed as 0; with two or more segments and no timeline offsets
            // each segment then gets 1 ms, while a single segment gets none and the take throws.
            val durationBySegmentId = buildPerSegmentDurations(
                content = content,
                coveredSegments = coveredSegments,
                totalDurationMs = durationMs ?: 0,
            )
            val offsetBySegmentId = content.timeline.associate { entry -> entry.segmentId to entry.offsetMs }

            var latestCanonicalSession = cached.canonicalSession
            val submitTake = createTakeCanonicalCall
                ?: error("当前服务端尚未提供 canonical 共读 take 契约。")
            coveredSegments.forEach { segment ->
                val resolvedDurationMs = durationBySegmentId[segment.id]
                    ?: durationMs?.takeIf { it > 0 }
                    ?: throw IllegalArgumentException("durationMs must be positive for a co-reading take")
                val offsetMs = offsetBySegmentId[segment.id] ?: 0
                // This identity leaves out the revision and lease token, unlike
                // appendSegmentInternal, and its key is a hash of the identity.
                val idempotencyKey = "$sessionId|${segment.id}|$normalizedMediaKey|$resolvedDurationMs|$offsetMs"
                // latestCanonicalSession is passed as a lambda reading the local variable, so
                // whichever value the call reads is the one current at that moment.
                val response = withStableCoReadingIdempotencyKey(
                    operation = "take",
                    identity = idempotencyKey,
                    idempotencyKeyFactory = { deterministicCoReadingIdempotencyKey("take", idempotencyKey) },
                    call = takeResponseCall(
                        canonicalTake = submitTake,
                        snapshot = session,
                        normalizedSessionId = sessionId,
                        segment = segment,
                        mediaKey = normalizedMediaKey,
                        durationForTake = resolvedDurationMs,
                        timelineOffsets = offsetBySegmentId,
                        latestCanonicalSession = { latestCanonicalSession },
                    ),
                )
                latestCanonicalSession = response.session
            }

            // The reference comparison skips the store when no take returned a session object of
            // its own.
            if (latestCanonicalSession != null && latestCanonicalSession !== cached.canonicalSession) {
                rememberSession(
                    authSession = session,
                    presentationSession = cached.presentationSession,
                    canonicalSession = latestCanonicalSession,
                    content = content,
                )
            }
        }
    }

    // Validates the draft id and delegates the creation to startCanonicalSessionOperation within
    // the authenticated session.
    private suspend fun startCanonicalSession(
        draftId: String,
        mode: String,
        spaceId: String?,
        expectedAuthScopeKey: String? = null,
        idempotencyIdentity: String = "$draftId|$mode",
        idempotencyKeyFactory: (() -> String)? = null,
    ): NativeCoReadingSession {
        val normalizedDraftId = normalizeRequiredId(draftId, "draftId")
        return withAuthenticatedSession { session ->
            startCanonicalSessionOperation(
                snapshot = session,
                expectedAuthScopeKey = expectedAuthScopeKey,
                idempotencyIdentity = idempotencyIdentity,
                normalizedDraftId = normalizedDraftId,
                requestedMode = mode,
                spaceIdHint = spaceId,
                idempotencyKeyFactory = idempotencyKeyFactory,
            )
        }
    }

    /** A created session whose content cannot be loaded is failed on the server, best effort. */
    internal suspend fun recoverCanonicalSession(
        canonicalSession: NativeCoReadingCanonicalSessionMutationResponse,
        snapshot: NativeAuthSessionSnapshot,
    ) {
        val created = canonicalSession.session
        // runCatching swallows every failure, and the call is skipped entirely when canonical
        // control is absent; the key hashes account and session id, so repeated recovery sends one
        // key.
        runCatching {
            syncControlCanonicalCall?.invoke(
                snapshot, created.id, "fail", null, null, null, expectedCanonicalSessionRevision(created),
                deterministicCoReadingIdempotencyKey("recover", "${snapshot.accountId}|${created.id}"),
            )
        }
    }

    // Returns null when the canonical session already carries actor, space and mode; otherwise it
    // builds a minimal presentation session from the supplied hints, suited to the previous
    // argument of mapCanonicalSession, which fills blank fields from it.
    internal fun canonicalPresentationHint(
        canonicalSession: NativeCoReadingCanonicalSession,
        actorAccountId: String?,
        spaceId: String?,
        mode: String?,
    ): NativeCoReadingSession? {
        // One blank among actor, space and mode is enough to build the hint.
        if (
            canonicalSession.actorAccountId.isNotBlank()
            && canonicalSession.spaceId.isNotBlank()
            && canonicalSession.mode.isNotBlank()
        ) {
            return null
        }
        return NativeCoReadingSession(
            id = canonicalSession.id,
            spaceId = spaceId ?: "",
            initiatorAccountId = actorAccountId.orEmpty(),
            mode = mode.orEmpty(),
            status = canonicalSession.status,
            poemId = canonicalSession.contentId,
            poemIndex = 0,
            poemTitle = "",
            poemAuthor = "",
            segments = emptyList(),
            cursorLineIndex = canonicalSession.cursorLineIndex,
            callSessionId = canonicalSession.callSessionId,
            callSession = canonicalSession.callSessionId?.let { NativeCoReadingCallLink(it) },
            createdAt = canonicalSession.createdAt,
            updatedAt = canonicalSession.updatedAt,
        )
    }

    // The scope's stable key separates the cache entries of different auth scopes for the same
    // session id.
    private fun sessionCacheKey(
        session: NativeAuthSessionSnapshot,
        sessionId: String,
    ): ScopedSessionCacheKey {
        return ScopedSessionCacheKey(
            authScopeKey = session.nativeSessionScope().stableKey,
            sessionId = sessionId,
        )
    }

    // Returns the cache entry when it already has content; otherwise it fetches the content,
    // checks the session id, stores the mapped session with the cached segments and card, and
    // returns the stored entry.
    private suspend fun ensureSessionCached(
        session: NativeAuthSessionSnapshot,
        sessionId: String,
    ): CachedSession {
        val cacheKey = sessionCacheKey(session, sessionId)
        val cached = sessionCache[cacheKey]
        // An entry without content counts as a miss, so every caller receives an entry that has
        // content.
        if (cached?.content != null) {
            return cached
        }

        val canonicalResponse = getSessionContentCall(session, sessionId)
        // A response for another session throws IllegalArgumentException before anything is
        // cached.
        require(canonicalResponse.session.id == sessionId) {
            "Canonical co-reading hydration returned a different session."
        }
        // Cached segments and card survive rehydration, because the content response carries
        // neither.
        rememberSession(
            session,
            mapCanonicalSession(
                canonicalSession = canonicalResponse.session,
                content = canonicalResponse.content,
                previous = cached?.presentationSession,
                segments = cached?.presentationSession?.segments.orEmpty(),
            ),
            canonicalSession = canonicalResponse.session,
            content = canonicalResponse.content,
            canonicalCard = cached?.canonicalCard,
        )
        // Re-reads the entry rememberSession just wrote.
        return sessionCache[cacheKey] ?: error("Co-reading session is unavailable.")
    }

    // Scans only the cache entries of the current auth scope for an exact, untrimmed callSessionId
    // match, and returns the match with the greatest updatedAt, compared as strings.
    private fun findSessionByCallSessionId(
        session: NativeAuthSessionSnapshot,
        callSessionId: String,
    ): NativeCoReadingSession? {
        val stableKey = session.nativeSessionScope().stableKey
        // Iterating the concurrent map does not lock it, so entries written during the scan may or
        // may not be seen.
        return sessionCache.entries
            .asSequence()
            .filter { (key, _) -> key.authScopeKey == stableKey }
            .map { (_, cached) -> cached.presentationSession }
            .mapNotNull { presentation -> presentation.takeIf { it.callSessionId == callSessionId } }
            .maxByOrNull { it.updatedAt }
    }

    // Synchronized because a get on an access-ordered LinkedHashMap reorders its entries; a null
    // space id is looked up as an empty string.
    @Synchronized
    private fun cachedSnapshot(
        session: NativeAuthSessionSnapshot,
        spaceId: String?,
    ): NativeCoReadingSnapshot? =
        snapshotCache[
            ScopedSnapshotCacheKey(
                authScopeKey = session.nativeSessionScope().stableKey,
                spaceId = spaceId?.trim().orEmpty(),
            )
        ]

    // Stores the snapshot under its trimmed space id and trims the map to 16 entries.
    @Synchronized
    internal fun rememberSnapshot(
        session: NativeAuthSessionSnapshot,
        snapshot: NativeCoReadingSnapshot,
    ) {
        snapshotCache[
            ScopedSnapshotCacheKey(
                authScopeKey = session.nativeSessionScope().stableKey,
                spaceId = snapshot.spaceId.trim(),
            )
        ] = snapshot
        // Keep at most 16 snapshots, dropping the oldest insertions first.
        while (snapshotCache.size > 16) {
            // In the access-ordered map the first key is the least recently read or written
            // snapshot.
            val oldestKey = snapshotCache.keys.firstOrNull() ?: break
            snapshotCache.remove(oldestKey)
        }
    }

    // Null arguments keep the previous entry's values, so this call can never clear cached
    // canonical state, content or a card.
    @Synchronized
    internal fun rememberSession(
        authSession: NativeAuthSessionSnapshot,
        presentationSession: NativeCoReadingSession,
        canonicalSession: NativeCoReadingCanonicalSession? = null,
        content: NativeCoReadingCanonicalFullContent? = null,
        canonicalCard: NativeCoReadingCanonicalCard? = null,
    ) {
        val cacheKey = sessionCacheKey(authSession, presentationSession.id)
        val previous = sessionCache[cacheKey]
        sessionCache[cacheKey] = CachedSession(
            presentationSession = presentationSession,
            canonicalSession = canonicalSession ?: previous?.canonicalSession,
            content = content ?: previous?.content,
            canonicalCard = canonicalCard ?: previous?.canonicalCard,
        )
    }

    // Maps a canonical session and its content into a presentation session, filling blank space,
    // actor and mode from previous and keeping the given segments.
    internal fun mapCanonicalSession(
        canonicalSession: NativeCoReadingCanonicalSession,
        content: NativeCoReadingCanonicalFullContent,
        previous: NativeCoReadingSession? = null,
        segments: List<NativeCoReadingSegment> = previous?.segments.orEmpty(),
    ): NativeCoReadingSession {
        // A blank call session id becomes null for the mapped fields, but the rule below checks
        // the raw value, so a non-together session whose id is "" still fails.
        val callSessionId = canonicalSession.callSessionId
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
        // A together-read session needs a call session id; any other mode must carry none.
        require(
            if (canonicalSession.mode == "together_read") callSessionId != null
            else canonicalSession.callSessionId == null,
        ) { "Canonical co-reading callSessionId does not match the session mode." }
        // The cursor is the position of cursorSegmentId among the order-sorted segments and falls
        // back to cursorLineIndex when there is no id or no match; the control state falls back to
        // the status, the control revision to a positive revision, updatedAt to effectiveAt, the
        // scroll speed is clamped to 0.5–1.5 and the preview offset to zero or more.
        return NativeCoReadingSession(
            id = canonicalSession.id,
            // A presentation hint fills the space, actor and mode the canonical session leaves blank.
            spaceId = canonicalSession.spaceId.ifBlank { previous?.spaceId.orEmpty() },
            initiatorAccountId = canonicalSession.actorAccountId.ifBlank { previous?.initiatorAccountId.orEmpty() },
            mode = canonicalCoReadingSessionMode(canonicalSession.mode.ifBlank { previous?.mode.orEmpty() }),
            status = canonicalSession.status,
            poemId = content.id,
            poemIndex = content.metadata["poemIndex"]?.toIntOrNull() ?: 0,
            poemTitle = content.title,
            poemAuthor = content.author,
            poemLines = readPoemLines(content),
            cursorLineIndex = canonicalSession.cursorSegmentId
                ?.let { cursorSegmentId ->
                    content.segments
                        .sortedBy { it.order }
                        .indexOfFirst { it.id == cursorSegmentId }
                        .takeIf { it >= 0 }
                }
                ?: canonicalSession.cursorLineIndex,
            callSessionId = callSessionId,
            callSession = callSessionId?.let { NativeCoReadingCallLink(it) },
            counterpart = previous?.counterpart,
            segments = segments,
            controlState = canonicalSession.controlState ?: canonicalSession.status.takeIf(String::isNotBlank),
            controlRevision = canonicalSession.controlRevision ?: canonicalSession.revision.takeIf { it > 0 },
            controlUpdatedAt = canonicalSession.controlUpdatedAt ?: canonicalSession.effectiveAt.takeIf(String::isNotBlank),
            createdAt = canonicalSession.createdAt,
            updatedAt = canonicalSession.updatedAt.ifBlank { canonicalSession.effectiveAt },
            endedAt = canonicalSession.completedAt,
            lineTimelineMs = effectiveCoReadingLineTimelineMs(
                lineCount = readPoemLines(content).size,
                rawOffsetsMs = orderedTimelineOffsets(content),
            ),
            scrollSpeed = canonicalSession.scrollSpeed.coerceIn(0.5, 1.5),
            cursorSegmentId = canonicalSession.cursorSegmentId,
            previewOffsetMs = canonicalSession.previewOffsetMs.coerceAtLeast(0),
            previewPlaybackState = canonicalSession.previewPlaybackState,
        )
    }

    // Orders the timeline offsets by segment order when segments exist, skipping segments without
    // a timeline entry, so the list may be shorter than the line count.
    private fun orderedTimelineOffsets(
        content: NativeCoReadingCanonicalFullContent,
    ): List<Int> {
        // Without segments the timeline's own order is kept.
        if (content.segments.isEmpty()) return content.timeline.map { it.offsetMs }
        val offsetBySegment = content.timeline.associate { it.segmentId to it.offsetMs }
        return content.segments
            .sortedBy { it.order }
            .mapNotNull { offsetBySegment[it.id] }
    }

    // Converts a card response into a snapshot holding one draft card; a blank card state becomes
    // "preview", a blank effectiveAt falls back to updatedAt, and no last session id is set.
    internal fun NativeCoReadingCanonicalCardMutationResponse.toLegacySnapshot(
        spaceIdOverride: String? = null,
    ): NativeCoReadingSnapshot =
        NativeCoReadingSnapshot(
            spaceId = spaceIdOverride?.trim()?.takeIf { it.isNotEmpty() } ?: card.spaceId,
            draftCard = NativeCoReadingDraftCard(
                draftId = card.id,
                spaceId = card.spaceId,
                visibleToAccountId = card.actorAccountId,
                poemId = card.contentId,
                poemIndex = card.contentPreview.metadata["poemIndex"]?.toIntOrNull() ?: 0,
                poemTitle = card.contentPreview.title,
                poemAuthor = card.contentPreview.author,
                poemLines = readPreviewLines(card),
                status = card.state.takeIf { it.isNotBlank() } ?: "preview",
                createdAt = card.createdAt,
                updatedAt = card.updatedAt,
                startedAt = card.startedAt,
                refreshedAt = card.updatedAt,
                lastSessionId = null,
                revision = card.revision,
                effectiveAt = card.effectiveAt.takeIf { it.isNotBlank() } ?: card.updatedAt,
                contentVersionRef = card.contentVersionRef ?: card.contentPreview.contentVersionRef,
            ),
        )

    // Preview text lines are trimmed and blank lines dropped.
    private fun readPreviewLines(card: NativeCoReadingCanonicalCard): List<String> =
        card.contentPreview.previewText
            .lineSequence()
            .map(String::trim)
            .filter { it.isNotEmpty() }
            .toList()

    // Segment texts in order are preferred, with blank ones dropped, so ["a", "", "b"] gives two
    // lines; only when every text is blank or there are no segments is the full text split into
    // lines.
    private fun readPoemLines(content: NativeCoReadingCanonicalFullContent): List<String> {
        val segmentLines = content.segments
            .sortedBy { it.order }
            .map { it.text.trim() }
            .filter { it.isNotEmpty() }
        if (segmentLines.isNotEmpty()) {
            return segmentLines
        }
        return content.fullText
            .lineSequence()
            .map(String::trim)
            .filter { it.isNotEmpty() }
            .toList()
    }

    private fun coveredSegmentsForRange(
        content: NativeCoReadingCanonicalFullContent,
        lineIndexStart: Int,
        lineIndexEnd: Int,
    ): List<NativeCoReadingCanonicalSegment> {
        val sortedSegments = content.segments.sortedBy { it.order }
        if (sortedSegments.isEmpty()) return emptyList()
        // Positions outside the range are filtered out instead of indexed, so a range past the end
        // cannot throw.
        return sortedSegments
            .filterIndexed { index, _ -> index in lineIndexStart..lineIndexEnd }
    }

    // Gives each covered segment the gap to the next segment's timeline offset, or an even share
    // of the total. With offsets s1=0, s2=1200, s3=2500 and total 3000, covering s1 and s2 gives
    // 1200 and 1300, and covering s2 and s3 gives 1300 and 1500, since s3 has no next offset.
    private fun buildPerSegmentDurations(
        content: NativeCoReadingCanonicalFullContent,
        coveredSegments: List<NativeCoReadingCanonicalSegment>,
        totalDurationMs: Int,
    ): Map<String, Int?> {
        if (coveredSegments.isEmpty()) return emptyMap()
        val timelineOffsetBySegmentId = content.timeline.associate { it.segmentId to it.offsetMs }
        val sortedSegments = content.segments.sortedBy { it.order }
        val durations = linkedMapOf<String, Int?>()
        coveredSegments.forEachIndexed { index, segment ->
            val nextSegmentIndex = sortedSegments.indexOfFirst { it.id == segment.id }
            val currentOffset = timelineOffsetBySegmentId[segment.id]
            val nextOffset = if (nextSegmentIndex >= 0 && nextSegmentIndex + 1 < sortedSegments.size) {
                timelineOffsetBySegmentId[sortedSegments[nextSegmentIndex + 1].id]
            } else {
                null
            }
            // A missing or non-increasing next offset yields no derived duration.
            val derivedDuration = when {
                currentOffset == null || nextOffset == null -> null
                nextOffset > currentOffset -> nextOffset - currentOffset
                else -> null
            }
            // The even share is at least 1 ms when several segments are covered, and the whole
            // total for one segment; a share of zero or below becomes null.
            durations[segment.id] = derivedDuration
                ?: (totalDurationMs / coveredSegments.size)
                    .coerceAtLeast(if (coveredSegments.size == 1) totalDurationMs else 1)
                    .takeIf { it > 0 }
            // A last segment still without a duration takes the whole total, or null when the
            // total is zero or below.
            if (index == coveredSegments.lastIndex && durations[segment.id] == null) {
                durations[segment.id] = totalDurationMs.takeIf { it > 0 }
            }
        }
        return durations
    }

    // Splits a line range into archive slices with start and end times relative to the first known
    // offset in the range. With offsets 1000, 2500 and 4000, covering the first two segments gives
    // 0 to 1500 and 1500 to 3000.
    private fun buildAudioArchiveSlices(
        content: NativeCoReadingCanonicalFullContent,
        lineIndexStart: Int,
        lineIndexEnd: Int,
    ): List<CoReadingAudioArchiveSlice> {
        val coveredSegments = coveredSegmentsForRange(content, lineIndexStart, lineIndexEnd)
        // Content without segments gives one untimed slice per line, named "line-N".
        if (coveredSegments.isEmpty()) {
            return (lineIndexStart..lineIndexEnd).map { lineIndex ->
                CoReadingAudioArchiveSlice(
                    segmentId = "line-$lineIndex",
                    lineIndex = lineIndex,
                )
            }
        }
        val sortedSegments = content.segments.sortedBy { it.order }
        val timelineOffsetBySegmentId = content.timeline.associate { it.segmentId to it.offsetMs }
        // The first covered segment that has an offset defines time zero for the range.
        val rangeStartOffsetMs = coveredSegments.firstNotNullOfOrNull { timelineOffsetBySegmentId[it.id] }
        return coveredSegments.mapIndexed { index, segment ->
            val sortedIndex = sortedSegments.indexOfFirst { it.id == segment.id }
            val startOffsetMs = timelineOffsetBySegmentId[segment.id]
            val nextOffsetMs = if (sortedIndex >= 0 && sortedIndex + 1 < sortedSegments.size) {
                timelineOffsetBySegmentId[sortedSegments[sortedIndex + 1].id]
            } else {
                null
            }
            // The slice's line is the range start plus its position; the end is never before the
            // start, and the last segment of the content has no end.
            CoReadingAudioArchiveSlice(
                segmentId = segment.id,
                lineIndex = lineIndexStart + index,
                relativeStartMs = if (rangeStartOffsetMs != null && startOffsetMs != null) {
                    (startOffsetMs - rangeStartOffsetMs).coerceAtLeast(0)
                } else {
                    null
                },
                relativeEndMs = when {
                    rangeStartOffsetMs == null || nextOffsetMs == null -> null
                    else -> (nextOffsetMs - rangeStartOffsetMs)
                        .coerceAtLeast(startOffsetMs?.minus(rangeStartOffsetMs)?.coerceAtLeast(0) ?: 0)
                },
            )
        }
    }

    // Keeps existing segments ending before the new start and appends the new one: existing 0–1,
    // 2–3 and 4–5 with new 2–4 give 0–1 and 2–4.
    private fun mergeSegments(
        existingSegments: List<NativeCoReadingSegment>,
        segment: NativeCoReadingSegment,
    ): List<NativeCoReadingSegment> {
        return existingSegments
            .filter { it.endLineIndex < segment.startLineIndex }
            .plus(segment)
    }

    // Every auth-bound operation passes through here, so the reader, the saver and the refresh
    // call are supplied in one place.
    private suspend fun <T> withAuthenticatedSession(operation: suspend (NativeAuthSessionSnapshot) -> T): T =
        withSessionRefreshRetry(
            currentSessionReader = currentSessionReader,
            sessionSaver = sessionSaver,
            refreshSessionCall = refreshSessionCall,
            missingSessionMessage = "请先登录后再使用共读。",
            operation = operation,
        )

    // An explicit space wins, then the active one; with neither it throws IllegalStateException.
    internal fun requireSpaceId(explicitSpaceId: String?): String =
        resolveOptionalSpaceId(explicitSpaceId) ?: error("请先完成关系绑定，再开始共读。")

    internal fun resolveOptionalSpaceId(explicitSpaceId: String?): String? {
        val requested = explicitSpaceId?.trim()?.takeIf(String::isNotEmpty)
        if (requested != null) return requested
        return currentSpaceIdReader.invoke()?.trim()?.takeIf(String::isNotEmpty)
    }

    // Trims the id and throws IllegalArgumentException "<fieldName> is required" when it is blank,
    // so " s1 " becomes "s1".
    internal fun normalizeRequiredId(value: String, fieldName: String): String {
        val normalized = value.trim().takeIf { it.isNotEmpty() }
            ?: throw IllegalArgumentException("$fieldName is required")
        return normalized
    }

    // A positive revision wins, then the control revision, then 0; revision 0 with control
    // revision 7 gives 7, and a null session gives 0.
    internal fun expectedCanonicalSessionRevision(session: NativeCoReadingCanonicalSession?): Int =
        session?.revision?.takeIf { it > 0 } ?: session?.controlRevision ?: 0

    // 优先使用带 idempotency key 的调用；没有该调用或其结果为空时回退到普通调用。
    private suspend fun createUploadIntent(
        session: NativeAuthSessionSnapshot,
        purpose: String,
        mimeType: String,
        fileName: String,
        sizeBytes: Long,
        spaceId: String?,
        idempotencyKey: String,
    ): ChatMediaUploadIntent {
        // A blank key throws IllegalArgumentException before any server call.
        val normalizedIdempotencyKey = idempotencyKey.trim()
        require(normalizedIdempotencyKey.isNotEmpty()) {
            "co-reading media upload idempotency key is required"
        }
        // The keyed call's result type is non-null, so the plain call below is reached only when
        // no keyed call was supplied.
        createUploadIntentWithIdempotencyCall
            ?.invoke(
                session,
                purpose,
                mimeType,
                fileName,
                sizeBytes,
                spaceId.orEmpty(),
                normalizedIdempotencyKey,
            )
            ?.let { return it }
        return createUploadIntentCall.invoke(
            session,
            purpose,
            mimeType,
            fileName,
            sizeBytes,
            spaceId.orEmpty(),
        )
    }

    // Each field is trimmed and joined with '|', the bytes contribute their SHA-256 as 64 hex
    // characters, and the joined string is hashed again into the final key.
    private fun deterministicMediaUploadIdempotencyKey(
        session: NativeAuthSessionSnapshot,
        sourceId: String,
        purpose: String,
        mimeType: String,
        fileName: String?,
        spaceId: String?,
        bytes: ByteArray,
    ): String = deterministicCoReadingIdempotencyKey(
        operation = "media-upload",
        identity = listOf(
            session.accountId.trim(),
            sourceId.trim(),
            purpose.trim(),
            mimeType.trim(),
            fileName?.trim().orEmpty(),
            spaceId?.trim().orEmpty(),
            MessageDigest.getInstance("SHA-256")
                .digest(bytes)
                .joinToString(separator = "") { byte -> "%02x".format(byte) },
        ).joinToString(separator = "|"),
    )

    /**
     * 按 operation + identity 复用同一个 idempotency key：调用前先清理过期项并注册 key，
     * 调用成功后移除；调用抛出异常时 key 保留，重试会拿到同一个 key。
     */
    internal suspend fun <T> withStableCoReadingIdempotencyKey(
        operation: String,
        identity: String,
        idempotencyKeyFactory: (() -> String)? = null,
        call: suspend (String) -> T,
    ): T {
        // A blank operation is keyed as "mutation".
        val normalizedOperation = operation.trim().ifEmpty { "mutation" }
        val key = "$normalizedOperation|${identity.trim()}"
        val nowMs = clock()
        // Expired entries are purged first, so an entry older than fifteen minutes is replaced
        // with a freshly made key.
        pendingIdempotencyKeys.entries.removeIf { it.value.isExpired(nowMs) }
        // computeIfAbsent is atomic, so concurrent callers with the same operation and identity
        // receive the same key, and the factory runs only for the first.
        val reusable = pendingIdempotencyKeys.computeIfAbsent(key) {
            PendingIdempotencyKey(
                value = idempotencyKeyFactory?.invoke()
                    ?: UUID.randomUUID().toString(),
                createdAtEpochMs = nowMs,
            )
        }.value
        val result = call(reusable)
        // 调用成功后移除 PENDING key，下一次调用会生成新的 key。
        pendingIdempotencyKeys.remove(key)
        return result
    }

    /** 对 identity 做 SHA-256，取十六进制摘要前 32 位生成确定性 key。 */
    internal fun deterministicCoReadingIdempotencyKey(operation: String, identity: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(identity.trim().toByteArray(Charsets.UTF_8))
            .joinToString(separator = "") { byte -> "%02x".format(byte) }
        // The identity is trimmed before hashing, so the same operation and identity give the same
        // key in every repository instance and after restarts.
        return "android-co-reading-${operation.trim()}-${digest.take(32)}"
    }

    // An entry whose content is null counts as a cache miss for ensureSessionCached.
    internal data class CachedSession(
        val presentationSession: NativeCoReadingSession,
        val canonicalSession: NativeCoReadingCanonicalSession? = null,
        val content: NativeCoReadingCanonicalFullContent? = null,
        val canonicalCard: NativeCoReadingCanonicalCard? = null,
    )


    // The session cache key pairs the auth scope's stable key with the session id.
    private data class ScopedSessionCacheKey(
        val authScopeKey: String,
        val sessionId: String,
    )

    // A null space id is stored as an empty string, so the lookup and the store agree.
    private data class ScopedSnapshotCacheKey(
        val authScopeKey: String,
        val spaceId: String,
    )

    internal data class PendingIdempotencyKey(
        val value: String,
        val createdAtEpochMs: Long,
    ) {
        /**
         * Expiry is strictly greater than the retention: created at 0, the entry is still valid at
         * 900,000 ms and expired at 900,001 ms.
         */
        fun isExpired(nowMs: Long): Boolean = nowMs - createdAtEpochMs > PENDING_IDEMPOTENCY_KEY_RETENTION_MS
    }
}

