package com.pelvania.mobile.auth

import com.pelvania.mobile.debug.NativeDebugMockBackend
import com.pelvania.mobile.network.MobileCoreApiTransport
import java.io.InputStream
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.time.LocalDate
import javax.net.ssl.SSLSocketFactory

class NativeAuthApiClient {
    private val authorityHostProvider: () -> String = { NATIVE_AUTH_AUTHORITY_HOST }
    private val endpointIdProvider: () -> String = { "dev.local" }
    private var androidDevelopmentRuntime: Boolean = false
    private var allowInsecureDebugHttp: Boolean = false
    var preserveLocalHttpOrigin: Boolean = false
    private val debugCaSocketFactory: SSLSocketFactory? = null
    private val coreApiTransport = MobileCoreApiTransport(
        androidDevelopmentRuntime = { androidDevelopmentRuntime },
        allowInsecureDebugHttp = { allowInsecureDebugHttp },
        preserveLocalHttpOrigin = { preserveLocalHttpOrigin },
        logApiBaseRedirected = { fromBaseUrl, toBaseUrl ->
            logApiBaseRedirected(fromBaseUrl, toBaseUrl)
        },
    )

    private fun requestBytes(
        path: String,
        method: String,
        body: String?,
        accessToken: String?,
        baseUrl: String,
        headers: Map<String, String>,
    ): ByteArray {
        // In debug builds a mock response short-circuits the network. A non-2xx mock status is
        // raised like a real HTTP error.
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
                    responseBody = response.body,
                )
            }
            return response.body.toByteArray(StandardCharsets.UTF_8)
        }
        val resolvedBaseUrl = resolvePreferredBaseUrl(baseUrl)
        val requestHeaders = coreApiTransport.buildHeaders(
            accessToken = accessToken,
            body = body,
            extraHeaders = headers,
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
            // The connect and read limits are each 15 seconds.
            connectTimeout = 15_000
            readTimeout = 15_000
            // The host override is set before the loop, so a "host" entry in requestHeaders would
            // replace it.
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
        // TLS settings are applied after the headers but before the body write or responseCode,
        // because either of those opens the connection.
        val tlsPlan = configureTlsCompat(
            connection = connection,
            url = url,
            tlsAuthorityOverride = tlsAuthorityOverride,
            debugCaSocketFactory = debugCaSocketFactory,
        )
        logRequestStart(
            method = method,
            url = url,
            hasRequestBody = hasRequestBody,
            includesAuthorization = hasAuthorizationHeader,
            requestHeaderNames = requestHeaderNames,
            tlsPlan = tlsPlan,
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
                // errorStream can be null. readStream turns that into "{}".
                val responseBody = readStream(connection.errorStream)
                logRequestHttpError(
                    method = method,
                    url = url,
                    statusCode = statusCode,
                    responseContentType = responseContentType,
                    responseBody = responseBody,
                    tlsPlan = tlsPlan,
                    tlsSummary = tlsSummary,
                )
                throw NativeAuthApiException(
                    statusCode = statusCode,
                    message = parseErrorMessage(responseBody, statusCode),
                    code = parseErrorCode(responseBody),
                    responseBody = responseBody,
                )
            }

            // A success with no readable stream yields an empty array rather than failing.
            val responseBytes = connection.inputStream?.use { it.readBytes() } ?: ByteArray(0)
            logRequestSuccess(
                method = method,
                url = url,
                statusCode = statusCode,
                responseContentType = responseContentType,
                responseBody = "<${responseBytes.size} bytes>",
                tlsPlan = tlsPlan,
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
                hasRequestBody = hasRequestBody,
                includesAuthorization = hasAuthorizationHeader,
                requestHeaderNames = requestHeaderNames,
                error = error,
                tlsPlan = tlsPlan,
                tlsSummary = buildTlsSummary(connection),
            )
            throw IllegalStateException(formatTransportFailure(resolvedBaseUrl, error), error)
        } finally {
            // Runs on every path, including the debug-free error paths, so no connection is left
            // open.
            connection.disconnect()
        }
    }

    /**
     * Null or blank bodies become "{}" so the error parsers always receive a JSON object.
     */
    private fun readStream(stream: InputStream?): String {
        if (stream == null) {
            return "{}"
        }
        val body = stream.bufferedReader(StandardCharsets.UTF_8).use { it.readText() }
        return if (body.isBlank()) "{}" else body
    }

    private fun parseErrorMessage(rawJson: String, statusCode: Int): String {
        return parseErrorField(rawJson, "message")
            ?: "请求失败（$statusCode）"
    }

    private fun parseErrorCode(rawJson: String): String? {
        return parseErrorField(rawJson, "code")
    }

    /**
     * Values are inserted raw and must already be JSON text. Only keys are escaped. Null values
     * drop the pair, so ("a" to "1", "b" to null) gives {"a":1}.
     */
    private fun jsonObject(vararg entries: Pair<String, String?>): String {
        return entries
            .filter { it.second != null }
            .joinToString(prefix = "{", postfix = "}") { (key, value) ->
                "${jsonString(key)}:$value"
            }
    }

    /**
     * Entries are trimmed and blanks removed, so [" x ", " "] gives ["x"].
     */
    private fun jsonStringArray(values: List<String>): String {
        return values
            .mapNotNull { value -> value.trim().takeIf(String::isNotEmpty) }
            .joinToString(prefix = "[", postfix = "]") { value -> jsonString(value) }
    }

    private fun requirePetDiaryIdentifier(value: String, fieldName: String): String {
        val normalized = value.trim()
        // The length limit applies after trimming.
        require(normalized.isNotEmpty() && normalized.length <= 128) {
            "$fieldName must be a non-empty identifier no longer than 128 characters"
        }
        require(normalized.none(Char::isISOControl)) { "$fieldName must not contain control characters" }
        return normalized
    }

    private fun requirePetDiaryDate(value: String): String {
        val normalized = value.trim()
        // The value is parsed only for validation. The trimmed text is returned unchanged, and
        // impossible days such as the 30th of February are rejected.
        runCatching { LocalDate.parse(normalized) }
            .getOrElse { throw IllegalArgumentException("diaryProductDate must be an ISO-8601 date") }
        return normalized
    }

    private fun requirePetDiaryMonth(value: String): String {
        val normalized = value.trim()
        // The pattern allows month "00" or "13", so the range check below rejects them.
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

    private fun idempotencyHeaders(idempotencyKey: String?): Map<String, String> {
        // A blank or null key omits the header, whereas requireIdempotencyKey throws on blank.
        val normalized = idempotencyKey?.trim().orEmpty()
        return if (normalized.isNotEmpty()) {
            mapOf("idempotency-key" to normalized)
        } else {
            emptyMap()
        }
    }

    /**
     * URLEncoder does form encoding, which turns a space into "+". In a path that means a literal
     * plus, so "a b" becomes "a%20b". A real "+" is already encoded as %2B.
     */
    private fun encodePathSegment(value: String): String {
        return URLEncoder.encode(value, StandardCharsets.UTF_8.toString()).replace("+", "%20")
    }

    /**
     * Form encoding is kept here, so a space becomes "+".
     */
    private fun encodeQueryParam(value: String): String {
        return URLEncoder.encode(value, StandardCharsets.UTF_8.toString())
    }

    /**
     * Only backslash, quote, newline, carriage return and tab are escaped. Every other character
     * is appended as is.
     */
    private fun jsonString(value: String): String {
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
