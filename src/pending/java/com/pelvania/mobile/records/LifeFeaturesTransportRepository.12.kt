package com.pelvania.mobile.records

import com.pelvania.mobile.auth.TlsAuthorityOverride
import com.pelvania.mobile.auth.buildTlsAuthorityOverride
import com.pelvania.mobile.auth.buildTlsCompatOkHttpClient
import com.pelvania.mobile.debug.NativeDebugMockBackend
import com.pelvania.mobile.json.SimpleJsonObject
import java.io.IOException
import java.net.URL
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class LifeFeaturesTransportRepository internal constructor(
    internal val transport: LifeFeaturesTransport
) {
    internal companion object {
        private val CANONICAL_MONTH_PATTERN = Regex("^[0-9]{4}-(?:0[1-9]|1[0-2])$")

        private fun buildLifeCapsuleUploadHttpClient(
            uploadEndpoint: URL,
            authorityOverride: TlsAuthorityOverride?,
            debugCaPem: ByteArray?,
            hostHeaderOverride: String?
        ): OkHttpClient {
            // 3 * 60 * 1000 = 180000 ms applies to each read or write. The 240000 ms call timeout
            // bounds the whole call.
            val timeoutMs = 3 * 60 * 1_000L
            return buildTlsCompatOkHttpClient(
                url = uploadEndpoint,
                authorityOverride = authorityOverride,
                debugCaPem = debugCaPem,
                allowPlainHttpDebug = true,
                hostHeaderOverride = hostHeaderOverride,
                connectTimeoutMs = 30_000L,
                writeTimeoutMs = timeoutMs,
                readTimeoutMs = timeoutMs,
                callTimeoutMs = 240_000L
            )
                .newBuilder()
                .protocols(listOf(Protocol.HTTP_1_1))
                .build()
        }

        private fun parseLifeScreenToday(
            rawJson: String,
            expectedScope: LifeCapsuleRequestScope? = null,
            accountId: String? = null,
            mediaReadUrlFactory: ((String) -> String)? = null,
            canonicalOnly: Boolean = false
        ): LifeScreenToday = parseLifeScreenToday(
            json = SimpleJsonObject.parse(rawJson),
            expectedScope = expectedScope,
            accountId = accountId,
            mediaReadUrlFactory = mediaReadUrlFactory,
            canonicalOnly = canonicalOnly
        )

        internal fun normalizedLifeCapsuleUploadHeaders(
            uploadUrl: String,
            requiredHeaders: Map<String, String>,
            mimeType: String,
            authorityOverride: TlsAuthorityOverride? = null
        ): Map<String, String> {
            val forwardHostHeader = requiredHeaders.entries
                .firstOrNull { (name, value) ->
                    name.trim().equals("host", ignoreCase = true) && value.trim().isNotEmpty()
                }
                ?.value
                ?.trim()
                ?.takeIf { candidate ->
                    candidate.isNotEmpty() && shouldForwardLifeCapsuleUploadHostHeader(
                        uploadUrl = uploadUrl,
                        hostHeader = candidate
                    )
                }
            val headers = linkedMapOf<String, String>()
            requiredHeaders.forEach { (name, value) ->
                val headerName = name.trim()
                val headerValue = value.trim()
                // A Host entry is dropped unless the first non-blank Host entry matches the upload
                // URL's authority.
                if (
                    (headerName.equals("host", ignoreCase = true) && forwardHostHeader == null) ||
                    headerName.isEmpty() ||
                    headerValue.isEmpty()
                ) {
                    return@forEach
                }
                headers[headerName] = headerValue
            }
            // A Content-Type from the required headers, in any casing, takes precedence over
            // mimeType.
            if (!headers.keys.any { it.equals("content-type", ignoreCase = true) }) {
                headers["Content-Type"] = mimeType
            }
            // A forwarded Host header has already passed the authority check, so the override
            // below never replaces it.
            if (headers.keys.any { it.equals("host", ignoreCase = true) }) {
                return headers
            }
            val hostHeader = resolveLifeCapsuleUploadHostHeaderOverride(
                uploadUrl = uploadUrl,
                requiredHeaders = requiredHeaders,
                authorityOverride = authorityOverride
            )
            if (hostHeader != null) {
                headers["Host"] = hostHeader
            }
            return headers
        }

        internal fun resolveLifeCapsuleUploadHostHeaderOverride(
            uploadUrl: String,
            requiredHeaders: Map<String, String>,
            authorityOverride: TlsAuthorityOverride? = null
        ): String? {
            val forwardHostHeader = requiredHeaders.entries
                .firstOrNull { (name, value) ->
                    name.trim().equals("host", ignoreCase = true) && value.trim().isNotEmpty()
                }
                ?.value
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
            // A supplied Host header that fails the authority check yields null here, with no
            // fallback to the TLS authority override.
            if (forwardHostHeader != null) {
                return forwardHostHeader.takeIf {
                    shouldForwardLifeCapsuleUploadHostHeader(
                        uploadUrl = uploadUrl,
                        hostHeader = it
                    )
                }
            }
            return authorityOverride?.hostHeaderValue?.trim()?.takeIf { it.isNotEmpty() }
        }

        // True only when the header names the same host and port as the upload URL,
        // treating the scheme's default port as implied.
        internal fun shouldForwardLifeCapsuleUploadHostHeader(
            uploadUrl: String,
            hostHeader: String
        ): Boolean {
            val parsedUrl = runCatching { URL(uploadUrl.trim()) }.getOrNull() ?: return false
            val expectedHost = parsedUrl.host.trim().lowercase()
            // URL.port is -1 when the URL has no port, so the scheme default stands in.
            val expectedPort = parsedUrl.port.takeIf { it >= 0 } ?: parsedUrl.defaultPort
            val normalizedHeader = hostHeader.trim().lowercase()
            // Anything after the authority (path, query, fragment) is cut off before host and port
            // are compared.
            val headerWithoutPath = normalizedHeader
                .substringBefore('/')
                .substringBefore('?')
                .substringBefore('#')
            val headerHost = headerWithoutPath.substringBefore(':').trim()
            // A header with no port picks up the URL's non-default port below. With URL port 8443,
            // "a.example" becomes "a.example:8443" and matches. An explicit default port is kept,
            // so "a.example:443" does not equal "a.example" for a plain https URL.
            val headerPort = headerWithoutPath.substringAfter(':', "").trim().toIntOrNull()
            // For schemes other than http and https this equals expectedPort, so no port is ever
            // appended for them.
            val defaultPort = when (parsedUrl.protocol.lowercase()) {
                "https" -> 443
                "http" -> 80
                else -> expectedPort
            }
            val expectedAuthority = buildString {
                append(expectedHost)
                if (expectedPort > 0 && expectedPort != defaultPort) {
                    append(':')
                    append(expectedPort)
                }
            }
            val headerAuthority = if (headerHost.isEmpty()) {
                ""
            } else {
                buildString {
                    append(headerHost)
                    if (headerPort != null) {
                        append(':')
                        append(headerPort)
                    } else if (expectedPort > 0 && expectedPort != defaultPort) {
                        append(':')
                        append(expectedPort)
                    }
                }
            }
            return headerAuthority.isNotEmpty() && headerAuthority == expectedAuthority
        }

        private fun uploadLifeCapsuleBytes(
            uploadUrl: String,
            bytes: ByteArray,
            requiredHeaders: Map<String, String>,
            mimeType: String,
            authorityHost: String?,
            debugCaPem: ByteArray?
        ) {
            val normalizedUploadUrl = uploadUrl.trim()
            require(normalizedUploadUrl.isNotEmpty()) { "Life capsule upload URL is unavailable." }
            // The mock backend short-circuits before MIME validation, so a debug URL needs no MIME
            // type and sends nothing.
            if (NativeDebugMockBackend.isDebugUploadUrl(normalizedUploadUrl)) {
                return
            }
            val normalizedMimeType = mimeType.trim()
            require(normalizedMimeType.isNotEmpty()) { "Life capsule upload MIME type is unavailable." }
            // A malformed URL throws here, outside the try below, so it is not rewrapped as
            // IllegalStateException.
            val endpoint = URL(normalizedUploadUrl)
            val authorityOverride = buildTlsAuthorityOverride(endpoint, authorityHost)
            val hostHeaderOverride = resolveLifeCapsuleUploadHostHeaderOverride(
                uploadUrl = normalizedUploadUrl,
                requiredHeaders = requiredHeaders,
                authorityOverride = authorityOverride
            )
            val headers = normalizedLifeCapsuleUploadHeaders(
                uploadUrl = normalizedUploadUrl,
                requiredHeaders = requiredHeaders,
                mimeType = normalizedMimeType,
                authorityOverride = authorityOverride
            )
            val request = Request.Builder()
                .url(endpoint)
                .put(bytes.toRequestBody(normalizedMimeType.toMediaType()))
                .apply {
                    // OkHttp's header() replaces any earlier value with the same case-insensitive
                    // name, so the later of two case variants wins.
                    headers.forEach { (name, value) ->
                        header(name, value)
                    }
                }
                .build()

            try {
                buildLifeCapsuleUploadHttpClient(
                    uploadEndpoint = endpoint,
                    authorityOverride = authorityOverride,
                    debugCaPem = debugCaPem,
                    hostHeaderOverride = hostHeaderOverride
                )
                    .newCall(request)
                    .execute()
                    .use { response ->
                        if (!response.isSuccessful) {
                            // A failure while reading the body is swallowed, so the status code is
                            // still reported.
                            val responseText = runCatching {
                                response.body?.string()?.trim().orEmpty()
                            }.getOrNull()
                                ?.takeIf { it.isNotEmpty() }
                            throw IllegalStateException(
                                buildString {
                                    append("Life capsule upload failed with status ")
                                    append(response.code)
                                    append('.')
                                    if (!responseText.isNullOrEmpty()) {
                                        append(' ')
                                        append(responseText)
                                    }
                                }.trim()
                            )
                        }
                    }
            } catch (error: IOException) {
                // Only transport IOExceptions are wrapped. The status failure above is already an
                // IllegalStateException and passes through. A blank message falls back to fixed
                // text, and the cause is kept.
                throw IllegalStateException(
                    error.message?.trim().takeUnless { it.isNullOrEmpty() }
                        ?: "Life capsule upload request failed.",
                    error
                )
            }
        }

        private fun parseLifeCapsuleStorageRecordEnvelope(
            rawJson: String
        ): LifeCapsuleStorageRecord {
            val json = SimpleJsonObject.parse(rawJson)
            // The storage record is read from the "asset" object, and its absence is an error.
            val scopeJson = json.obj("asset")
                ?: error("Life Capsule storage response missing asset payload.")
            return parseLifeCapsuleStorageRecord(scopeJson)
        }

        private fun parseLifeScreenDateList(
            rawJson: String,
            expectedScope: LifeCapsuleRequestScope? = null,
            accountId: String? = null,
            canonicalOnly: Boolean = false
        ): LifeScreenDateList {
            val json = SimpleJsonObject.parse(rawJson)
            // Canonical responses must carry this exact timezone and a month of four digits, a
            // dash and 01 to 12.
            if (canonicalOnly) {
                val timezone = json.requiredStringValue("timezone")
                check(timezone == "Asia/Shanghai") {
                    "Canonical Life Screen date index timezone is invalid."
                }
                val month = json.requiredStringValue("month")
                check(CANONICAL_MONTH_PATTERN.matches(month)) {
                    "Canonical Life Screen date index month is invalid."
                }
            }
            val relationshipSegmentId = optionalCanonicalIdentifier(
                json = json,
                key = "relationshipSegmentId",
                fieldName = "Canonical Life Screen relationshipSegmentId"
            )
            // Canonical relationship-scoped indexes must name their segment. Other scopes may omit
            // it.
            check(
                !canonicalOnly ||
                    expectedScope?.scopeKind != LifeCapsuleScopeKind.RELATIONSHIP ||
                    relationshipSegmentId != null
            ) {
                "Canonical Life Screen date index missing relationshipSegmentId."
            }
            val productDateMarks = if (canonicalOnly) {
                // In canonical mode both flags must be present and boolean. A bad productDate
                // throws rather than being skipped.
                requiredCanonicalObjectList(json, "dates").map { markJson ->
                    check(markJson.has("hasSetlog") && markJson.has("hasMoment")) {
                        "Canonical Life Screen date mark is incomplete."
                    }
                    val hasSetlog = markJson.strictBoolean("hasSetlog")
                    val hasMoment = markJson.strictBoolean("hasMoment")
                    check(hasSetlog != null && hasMoment != null) {
                        "Canonical Life Screen date mark flags must be booleans."
                    }
                    LifeScreenDateMark(
                        productDate = requireNotNull(
                            canonicalLifeScreenDateOrNull(markJson.requiredStringValue("productDate"))
                        ) { "Canonical Life Screen date mark has an invalid productDate." },
                        hasSetlog = hasSetlog,
                        hasMoment = hasMoment
                    )
                }
            } else {
                json.objectList("dates")
                    .map { markJson ->
                        val productDate = requireNotNull(
                            canonicalLifeScreenDateOrNull(markJson.requiredString("productDate"))
                        ) { "Life Screen date mark has an invalid productDate." }
                        LifeScreenDateMark(
                            productDate = productDate,
                            hasSetlog = markJson.strictBoolean("hasSetlog") ?: true,
                            hasMoment = markJson.strictBoolean("hasMoment") ?: true
                        )
                    } +
                    json.stringList("dates")
                        .mapNotNull { productDate ->
                            canonicalLifeScreenDateOrNull(productDate)?.let {
                                LifeScreenDateMark(productDate = it, hasSetlog = true, hasMoment = true)
                            }
                        }
            }
            // Id precedence runs as follows. First relationshipSegmentId, then spaceId
            // (non-canonical only), then the personal scope's spaceId, then an id from accountId,
            // and finally a fixed literal.
            return LifeScreenDateList(
                lifeCapsuleId = relationshipSegmentId ?: json.string("spaceId")
                    ?.takeUnless { canonicalOnly }
                    ?: expectedScope
                        ?.takeIf { it.scopeKind == LifeCapsuleScopeKind.PERSONAL }
                        ?.spaceId
                    ?: accountId?.trim()?.takeIf { it.isNotEmpty() }?.let(::personalLifeCapsuleScopeId)
                    ?: "canonical-life-capsule",
                dates = productDateMarks.map { it.productDate }.distinct(),
                dateMarks = productDateMarks.distinctBy { it.productDate },
                month = json.string("month")?.trim()?.takeIf { it.isNotEmpty() }
            )
        }

    }
}
