package com.pelvania.mobile.auth

import com.pelvania.mobile.debug.NativeDebugMockBackend
import com.pelvania.mobile.network.MobileCoreApiTransport
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import java.util.Locale
import javax.net.ssl.SSLSocketFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class NativeAuthApiClient(
    private val baseUrlProvider: () -> String,
    private val authorityHostProvider: () -> String,
    private val endpointIdProvider: () -> String,
    private val coreApiTransport: MobileCoreApiTransport,
    private val debugCaSocketFactory: SSLSocketFactory?,
) {
    /**
     * Runs the blocking request on the IO dispatcher, using the session's access token and base
     * URL. The path check runs first, so a rejected path throws IllegalArgumentException before
     * any network or mock call.
     */
    suspend fun putAuthorizedJson(
        session: NativeAuthSessionSnapshot,
        path: String,
        body: String?,
        headers: Map<String, String> = emptyMap(),
    ): String = withContext(Dispatchers.IO) {
        requireAppFacingAuthorizedPath(path)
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
        require(normalizedPath.startsWith("/")) { "Authorized API path must start with /." }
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
        // Agent routes pass only with a listed second segment. "/agent" alone yields null and is
        // rejected.
        if (firstSegment == "agent") {
            val productSegment = segments.getOrNull(1)
            require(productSegment in setOf("hardware", "observer-signals", "tool-confirmations")) {
                "Authorized API path must use a published product surface."
            }
        }
    }

    private fun requireBaseUrl(): String {
        // A non-empty base URL from the transport wins. Exceptions from it are swallowed and
        // treated as absent.
        runCatching { coreApiTransport.resolveBaseUrl() }.getOrNull()?.takeIf { it.isNotEmpty() }?.let { return it }
        return baseUrlProvider()
            .trim()
            .removeSuffix("/")
            .ifEmpty {
                throw IllegalStateException("PELVANIA_PUBLIC_API_URL 未配置，原生登录暂不可用")
            }
    }

    /**
     * Order: the transport default, then the caller's URL resolved through the transport, then the
     * configured provider. The caller's URL is consulted only when the default is missing or
     * empty.
     */
    internal fun resolvePreferredBaseUrl(baseUrl: String? = null): String {
        runCatching { coreApiTransport.resolveBaseUrl() }.getOrNull()?.takeIf { it.isNotEmpty() }?.let { return it }
        val preferred = baseUrl
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?.let { coreApiTransport.resolveBaseUrl(it) }
        if (!preferred.isNullOrEmpty()) {
            return preferred
        }
        return requireBaseUrl()
    }

    internal fun resolveRequestBaseUrl(path: String, baseUrl: String? = null): String {
        // Relationship BFF paths always use their own base URL and ignore the caller's.
        return if (isRelationshipBffPath(path)) {
            requireRelationshipBffBaseUrl()
        } else {
            resolvePreferredBaseUrl(baseUrl)
        }
    }

    private fun request(
        path: String,
        method: String,
        body: String? = null,
        accessToken: String? = null,
        baseUrl: String? = null,
        headers: Map<String, String> = emptyMap(),
        tlsAuthorityHost: String? = null,
    ): String {
        // In debug, a mock response short-circuits the network. A non-2xx mock status throws just
        // as a real one would.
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
                    rawBody = mockResponse.body,
                )
            }
            return mockResponse.body
        }

        val effectiveBaseUrl = resolveRequestBaseUrl(path, baseUrl)
        val requestHeaders = if (isRelationshipBffPath(path)) {
            buildRelationshipBffRequestHeaders(method, path, headers)
        } else {
            headers
        }
        val requestHeadersMap = coreApiTransport.buildHeaders(accessToken, body, requestHeaders)
        val url = URL(coreApiTransport.buildUrl(path, effectiveBaseUrl))
        // Only a lowercase "authorization" key counts as present.
        val authorizationPresent = requestHeadersMap.containsKey("authorization")
        val jsonBodyAttached = body != null
        val tlsAuthorityHostOverride = resolveNativeAuthTlsAuthorityOverride(
            url = url,
            authorityHost = tlsAuthorityHost ?: authorityHostProvider(),
        )
        val headerNames = buildRequestHeaderNames(
            headers = requestHeadersMap,
            jsonBodyAttached = jsonBodyAttached,
            authorizationPresent = authorizationPresent,
            tlsAuthorityHostOverride = tlsAuthorityHostOverride,
        )
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 15_000
            readTimeout = 15_000
            // The host override is set before the other headers. A "host" entry in the map would
            // replace it, because setRequestProperty overwrites.
            tlsAuthorityHostOverride?.let { override ->
                setRequestProperty("host", override.hostHeaderValue)
            }
            requestHeadersMap.forEach { (name, value) ->
                setRequestProperty(name, value)
            }
            // Output is enabled only when there is a body to write.
            if (body != null) {
                doOutput = true
            }
        }
        // TLS settings must be applied before the connection opens, that is, before outputStream
        // or responseCode is touched.
        val tlsSocketFactory = configureTlsCompat(
            connection = connection,
            url = url,
            tlsAuthorityHostOverride = tlsAuthorityHostOverride,
            debugCaSocketFactory = debugCaSocketFactory,
        )
        logRequestStart(
            method = method,
            url = url,
            jsonBodyAttached = jsonBodyAttached,
            authorizationPresent = authorizationPresent,
            headerNames = headerNames,
            tlsSocketFactory = tlsSocketFactory,
        )

        return try {
            if (body != null) {
                OutputStreamWriter(connection.outputStream, StandardCharsets.UTF_8).use { writer ->
                    writer.write(body)
                }
            }
            // Reading responseCode sends the request and waits for the status.
            val statusCode = connection.responseCode
            // For non-2xx statuses HttpURLConnection's inputStream throws, so the error body comes
            // from errorStream.
            val payload = readStream(if (statusCode in 200..299) connection.inputStream else connection.errorStream)
            val contentType = connection.contentType
            val tlsSummary = buildTlsSummary(connection)

            if (statusCode !in 200..299) {
                logRequestHttpError(
                    method = method,
                    url = url,
                    statusCode = statusCode,
                    contentType = contentType,
                    body = payload,
                    tlsSocketFactory = tlsSocketFactory,
                    tls = tlsSummary,
                )
                throw NativeAuthApiException(
                    statusCode = statusCode,
                    message = parseErrorMessage(payload, statusCode),
                    errorCode = parseErrorCode(payload),
                    rawBody = payload,
                )
            }
            // A 2xx HTML page usually means a proxy or redirect answered instead of the API, so it
            // is rejected rather than returned as JSON.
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
                body = payload,
                tlsSocketFactory = tlsSocketFactory,
                tls = tlsSummary,
            )
            payload
        } catch (error: Exception) {
            // API errors and the HTML rejection propagate unchanged. Any other failure, such as an
            // IOException, is logged and wrapped as IllegalStateException with the cause kept.
            if (error is NativeAuthApiException || error is IllegalStateException) {
                throw error
            }
            logRequestTransportError(
                method = method,
                url = url,
                jsonBodyAttached = jsonBodyAttached,
                authorizationPresent = authorizationPresent,
                headerNames = headerNames,
                error = error,
                tlsSocketFactory = tlsSocketFactory,
                tls = buildTlsSummary(connection),
            )
            throw IllegalStateException(formatTransportFailure(effectiveBaseUrl, error), error)
        } finally {
            // Runs on success and on every failure path.
            connection.disconnect()
        }
    }

}
