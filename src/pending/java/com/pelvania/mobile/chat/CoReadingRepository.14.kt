package com.pelvania.mobile.chat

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
 * Matching ignores case and surrounding whitespace. Null or any other value gives UNKNOWN.
 */
fun normalizeCoReadingSessionCategory(rawMode: String?): CoReadingSessionCategory =
    when (rawMode?.trim()?.lowercase(Locale.ROOT)) {
        "self_read" -> CoReadingSessionCategory.SELF_READ
        "together_read" -> CoReadingSessionCategory.TOGETHER_READ
        "read_to_partner" -> CoReadingSessionCategory.READ_TO_PARTNER
        else -> CoReadingSessionCategory.UNKNOWN
    }

fun isSoloCoReadingSessionMode(rawMode: String?): Boolean =
    when (normalizeCoReadingSessionCategory(rawMode)) {
        // Reading to a partner counts as solo. Unknown or null modes are never solo.
        CoReadingSessionCategory.SELF_READ,
        CoReadingSessionCategory.READ_TO_PARTNER -> true
        CoReadingSessionCategory.TOGETHER_READ,
        CoReadingSessionCategory.UNKNOWN -> false
    }

fun isTogetherCoReadingSessionMode(rawMode: String?): Boolean =
    normalizeCoReadingSessionCategory(rawMode) == CoReadingSessionCategory.TOGETHER_READ

fun canonicalCoReadingSessionMode(rawMode: String?): String =
    normalizeCoReadingSessionCategory(rawMode).takeUnless {
        it == CoReadingSessionCategory.UNKNOWN
    }?.rawValue ?: CoReadingSessionCategory.UNKNOWN.rawValue

/**
 * The call timeout caps the whole upload. Read and write timeouts apply to each socket operation.
 */
private const val CO_READING_MEDIA_UPLOAD_CALL_TIMEOUT_MS = 240_000L
private const val CO_READING_MEDIA_UPLOAD_CONNECT_TIMEOUT_MS = 30_000L
private const val CO_READING_MEDIA_UPLOAD_READ_TIMEOUT_MS = 180_000L
private const val CO_READING_MEDIA_UPLOAD_WRITE_TIMEOUT_MS = 180_000L
/**
 * Timeouts, rate limiting and transient server errors count as retryable. Other failing statuses,
 * such as 400 or 501, do not.
 */
private val CO_READING_RETRYABLE_MEDIA_UPLOAD_STATUS_CODES = setOf(408, 429, 500, 502, 503, 504)

private fun buildCoReadingUploadIntentBody(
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
            // A negative size means unknown and is left out. Blank fileName and spaceId are
            // omitted, while purpose and mimeType are always sent.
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

private fun parseCoReadingUploadIntent(rawJson: String): ChatMediaUploadIntent {
    val json = JSONObject(rawJson)
    val mediaKey = json.optString("mediaKey").trim()
    val uploadUrl = json.optString("uploadUrl").trim()
    val expiresAt = json.optString("expiresAt").trim()
    // optString gives "" for a missing key, so an absent field fails here.
    require(mediaKey.isNotEmpty()) { "mediaKey is required" }
    require(uploadUrl.isNotEmpty()) { "uploadUrl is required" }
    require(expiresAt.isNotEmpty()) { "expiresAt is required" }
    val parsedUploadUrl = try {
        URL(uploadUrl)
    } catch (error: Throwable) {
        throw IllegalArgumentException("uploadUrl must be a valid URL", error)
    }
    // Only HTTPS upload URLs with a host are accepted. The upload step checks this again on its
    // own input.
    require(parsedUploadUrl.protocol.equals("https", ignoreCase = true)) { "uploadUrl must use HTTPS" }
    require(parsedUploadUrl.host.isNotBlank()) { "uploadUrl host is required" }
    return ChatMediaUploadIntent(
        mediaKey = mediaKey,
        uploadUrl = uploadUrl,
        completeUrl = json.optString("completeUrl").trim().ifEmpty { null },
        requiredHeaders = parseCoReadingRequiredHeaders(json.optJSONObject("requiredHeaders")),
        expiresAt = expiresAt,
    )
}

/**
 * Values are trimmed and blank ones dropped. Keys keep their original spelling and order.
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

private fun uploadCoReadingMediaBytes(
    uploadUrl: String,
    bytes: ByteArray,
    requiredHeaders: Map<String, String>,
    mimeType: String,
    authorityHost: String? = null,
    debugCaPem: ByteArray? = null,
) {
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

    val authorityOverride = buildTlsAuthorityOverride(
        targetUrl = resolvedUploadEndpoint,
        authorityHost = authorityHost,
    )
    // This same value also goes to the client builder, so the Host header and the client
    // configuration agree.
    val hostHeaderValue = resolveCoReadingMediaUploadHostHeaderOverride(
        uploadUrl = resolvedUploadUrl,
        requiredHeaders = requiredHeaders,
        authorityOverride = authorityOverride,
    )
    val requestBuilder = Request.Builder()
        .url(resolvedUploadEndpoint)
        .put(bytes.toRequestBody(resolvedMimeType.toMediaType()))

    normalizedCoReadingMediaUploadHeaders(
        uploadUrl = resolvedUploadUrl,
        requiredHeaders = requiredHeaders,
        mimeType = resolvedMimeType,
        authorityOverride = authorityOverride,
    ).forEach { (name, value) ->
        requestBuilder.header(name, value)
    }

    val client = buildCoReadingMediaUploadHttpClient(
        uploadEndpoint = resolvedUploadEndpoint,
        authorityOverride = authorityOverride,
        debugCaPem = debugCaPem,
        hostHeaderOverride = hostHeaderValue,
    )

    try {
        client.newCall(requestBuilder.build()).execute().use { response ->
            if (!response.isSuccessful) {
                // If the error body cannot be read, the status alone is reported rather than
                // failing a second way.
                val responseBody = runCatching {
                    response.body?.string()?.trim().orEmpty()
                }.getOrDefault("")
                // Builds, for example, "Media upload failed with status 503. busy", or "...status
                // 503." when the body is empty.
                val detail = if (responseBody.isEmpty()) "" else " $responseBody"
                throw MediaUploadTransportException(
                    retryable = response.code in CO_READING_RETRYABLE_MEDIA_UPLOAD_STATUS_CODES,
                    message = "Media upload failed with status ${response.code}.$detail".trim(),
                )
            }
        }
    } catch (error: MediaUploadTransportException) {
        throw error
    } catch (error: IOException) {
        throw MediaUploadTransportException(
            retryable = true,
            message = error.message?.trim()?.takeIf { it.isNotEmpty() }
                ?: "Media upload request failed.",
            cause = error,
        )
    }
}

private fun normalizedCoReadingMediaUploadHeaders(
    uploadUrl: String,
    requiredHeaders: Map<String, String>,
    mimeType: String,
    authorityOverride: TlsAuthorityOverride? = null,
): Map<String, String> {
    val headers = linkedMapOf<String, String>()
    val requestedHostHeader = requiredHeaders.entries
        .firstOrNull { entry -> entry.key.trim().equals("host", ignoreCase = true) && entry.value.trim().isNotEmpty() }
        ?.value
        ?.trim()
        ?.takeIf { it.isNotEmpty() }
    val shouldForwardHostHeader = requestedHostHeader?.let {
        shouldForwardCoReadingMediaUploadHostHeader(
            uploadUrl = uploadUrl,
            hostHeader = it,
        )
    } == true
    requiredHeaders.forEach { (name, value) ->
        val normalizedName = name.trim()
        val normalizedValue = value.trim()
        // A required Host entry is dropped unless it matches the upload URL's authority. Other
        // entries are copied trimmed, and blank names or values are skipped.
        if (normalizedName.equals("host", ignoreCase = true) && !shouldForwardHostHeader) {
            return@forEach
        }
        if (normalizedName.isEmpty() || normalizedValue.isEmpty()) {
            return@forEach
        }
        headers[normalizedName] = normalizedValue
    }
    if (headers.keys.none { it.equals("content-type", ignoreCase = true) }) {
        headers["Content-Type"] = mimeType
    }
    // With no forwarded Host, the authority override's host header value is used if it is
    // non-blank.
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
    if (requestedHostHeader != null) {
        return requestedHostHeader.takeIf {
            shouldForwardCoReadingMediaUploadHostHeader(
                uploadUrl = uploadUrl,
                hostHeader = it,
            )
        }
    }
    return authorityOverride?.hostHeaderValue?.trim()?.takeIf { it.isNotEmpty() }
}

// A required Host header is only forwarded when it names the same authority (host and non-default port) as the upload URL.
private fun shouldForwardCoReadingMediaUploadHostHeader(
    uploadUrl: String,
    hostHeader: String,
): Boolean {
    val parsedUploadUrl = runCatching { URL(uploadUrl.trim()) }.getOrNull() ?: return false
    val host = parsedUploadUrl.host
        .trim()
        .lowercase(Locale.ROOT)
    val port = parsedUploadUrl.port.takeIf { it >= 0 } ?: parsedUploadUrl.defaultPort
    // For schemes other than http and https, the URL's own port counts as the default, so no port
    // is ever appended.
    val defaultPort = when (parsedUploadUrl.protocol.lowercase(Locale.ROOT)) {
        "https" -> 443
        "http" -> 80
        else -> port
    }
    val expectedHost = if (port <= 0 || port == defaultPort) host else "$host:$port"

    // Path, query and fragment are cut off so a value like "up.example/x?y" compares as
    // "up.example".
    val normalizedHostValue = hostHeader
        .trim()
        .lowercase(Locale.ROOT)
        .substringBefore('/')
        .substringBefore('?')
        .substringBefore('#')
    val hostValueLabel = normalizedHostValue.substringBefore(':').trim()
    // A port that is not an integer becomes null here, so the value is handled as if it had no
    // port.
    val explicitPort = normalizedHostValue.substringAfter(':', "").trim().takeIf { it.isNotEmpty() }?.toIntOrNull()
    val normalizedForwardedHost = when {
        hostValueLabel.isEmpty() -> ""
        explicitPort != null -> "$hostValueLabel:$explicitPort"
        // A header with no port takes the URL's non-default port. With URL port 8443, "up.example"
        // becomes "up.example:8443" and matches, but "up.example:443" on a default-port URL does
        // not match "up.example".
        port > 0 && port != defaultPort -> "$hostValueLabel:$port"
        else -> hostValueLabel
    }

    return normalizedForwardedHost.isNotEmpty() && normalizedForwardedHost == expectedHost
}

private fun buildCoReadingMediaUploadHttpClient(
    uploadEndpoint: URL,
    authorityOverride: TlsAuthorityOverride?,
    debugCaPem: ByteArray?,
    hostHeaderOverride: String?,
): OkHttpClient {
    return buildTlsCompatOkHttpClient(
        targetUrl = uploadEndpoint,
        authorityOverride = authorityOverride,
        debugCaPem = debugCaPem,
        trustAnchorsOnly = true,
        hostHeaderOverride = hostHeaderOverride,
        connectTimeoutMs = CO_READING_MEDIA_UPLOAD_CONNECT_TIMEOUT_MS,
        readTimeoutMs = CO_READING_MEDIA_UPLOAD_READ_TIMEOUT_MS,
        writeTimeoutMs = CO_READING_MEDIA_UPLOAD_WRITE_TIMEOUT_MS,
        callTimeoutMs = CO_READING_MEDIA_UPLOAD_CALL_TIMEOUT_MS,
    ).newBuilder()
        .protocols(listOf(Protocol.HTTP_1_1))
        .build()
}

private fun encodeCoReadingPathSegment(value: String): String =
    URLEncoder.encode(value, Charsets.UTF_8.name()).replace("+", "%20")

private fun normalizeFileName(fileName: String?): String? {
    val normalized = fileName?.trim().orEmpty()
    return normalized.ifEmpty { null }
}

private fun defaultClipFileName(mimeType: String): String {
    // Any unrecognised MIME type falls back to m4a, for example "audio/mp4" gives
    // "co-reading.m4a".
    val extension = when (mimeType.trim().lowercase(Locale.ROOT)) {
        "audio/mp3", "audio/mpeg" -> "mp3"
        "audio/wav", "audio/x-wav" -> "wav"
        "audio/aac" -> "aac"
        else -> "m4a"
    }
    return "co-reading.$extension"
}

private fun unsupported(methodName: String): Nothing =
    throw UnsupportedOperationException("CoReadingRepository missing dependency for $methodName")
