/*
 * Sends the account SDK's requests, first offering each one to NativeDebugMockBackend and going to
 * the network through HttpURLConnection only when that returns no response. execute runs
 * executeOnce in a retry loop. The only failure it retries is RetryableLocalTransportException,
 * which executeOnce throws when forceConnectionClose is on, body writing has not begun and a
 * ConnectException is in the cause chain. Each retry waits for a delay taken from a fixed table,
 * and every other error, or running out of delays, ends as an IllegalStateException. The top-level
 * helpers pick retry delays, describe URLs for logs, read response bodies and resolve the TLS
 * authority override.
 */
package com.pelvania.mobile.auth

import android.util.Log
import com.pelvania.mobile.debug.NativeDebugMockBackend
import com.platform.sdk.core.PlatformHttpClient
import com.platform.sdk.core.PlatformRequest
import com.platform.sdk.core.PlatformResponse
import java.io.InputStream
import java.io.OutputStreamWriter
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import javax.net.ssl.SSLSocketFactory

/**
 * The connection factory, the sleep and both loggers are constructor parameters, so callers can
 * swap in other functions for the network, the waiting and the logging.
 */
internal class PelvaniaPlatformHttpClient(
    private val authorityHostProvider: () -> String = { "" },
    debugCaPem: ByteArray? = null,
    private val useAuthorityHostTlsOverride: Boolean = true,
    private val forceConnectionClose: Boolean = false,
    private val connectionFactory: (URL) -> HttpURLConnection = { url ->
        url.openConnection() as HttpURLConnection
    },
    private val retrySleep: (Long) -> Unit = Thread::sleep,
    private val debugLog: (String) -> Unit = { message -> Log.d("PelvaniaPlatformAuth", message) },
    private val warningLog: (String) -> Unit = { message -> Log.w("PelvaniaPlatformAuth", message) }
) : PlatformHttpClient {
    // Built once when the client is created and handed to configureTlsCompat on every request.
    private val debugCaSocketFactory: SSLSocketFactory? = buildDebugCaSocketFactory(debugCaPem)

    override fun execute(request: PlatformRequest): PlatformResponse {
        // Counts the retries already taken and serves as the index into
        // LOCAL_TRANSPORT_RETRY_DELAYS_MS.
        var attempt = 0
        while (true) {
            try {
                return executeOnce(request)
            } catch (error: RetryableLocalTransportException) {
                // Unwraps the cause so that the ConnectException check and the failure message
                // both see the error that actually happened.
                val cause = error.cause as? Exception ?: error
                // With forceConnectionClose on, retries 0, 1 and 2 wait 150, 350 and 700 ms. Index
                // 3 yields null and the request fails, so executeOnce runs at most four times.
                val delayMillis = platformHttpRetryDelayMillis(
                    forceConnectionClose = forceConnectionClose,
                    retryIndex = attempt,
                    error = cause
                ) ?: throw transportFailure(request, cause)
                val url = request.uri().toURL()
                warningLog(
                    "account_sdk_request_retry ${platformDescribeUrl(url)} method=${request.method()} " +
                        "attempt=${attempt + 1} delayMs=$delayMillis"
                )
                try {
                    retrySleep(delayMillis)
                } catch (interrupted: InterruptedException) {
                    // Catching InterruptedException clears the thread's interrupt flag, so it is
                    // set again before the request fails.
                    Thread.currentThread().interrupt()
                    throw transportFailure(request, interrupted)
                }
                attempt += 1
            } catch (error: Exception) {
                // Any other failure from executeOnce is wrapped with the URL description; the
                // failure thrown from inside the retry catch is not caught here.
                throw transportFailure(request, error)
            }
        }
    }

    private fun executeOnce(request: PlatformRequest): PlatformResponse {
        // Removes a leading "Bearer" and trims the result; a header value without that prefix is
        // passed on unchanged after trimming.
        val requestAuthToken = request.headers()
            .entries
            .firstOrNull { entry -> entry.key.equals("authorization", ignoreCase = true) }
            ?.value
            ?.removePrefix("Bearer")
            ?.trim()
        // The mock backend gets the method, the path with its query, the body and token or null,
        // and the installation id, which is empty when the header is absent. A non-null reply
        // skips the network entirely.
        val debugResponse = NativeDebugMockBackend.respondIfDebug(
            method = request.method(),
            pathWithQuery = buildString {
                append(request.uri().path)
                request.uri().query?.let { query ->
                    append('?')
                    append(query)
                }
            },
            body = request.body().takeIf { it.isNotEmpty() },
            authToken = requestAuthToken,
            installationId = request.headers()
                .entries
                .firstOrNull { entry ->
                    entry.key.equals("X-Platform-Installation-Id", ignoreCase = true)
                }
                ?.value
                .orEmpty()
        )
        if (debugResponse != null) {
            return PlatformResponse(
                debugResponse.statusCode,
                debugResponse.body
            )
        }
        val url = request.uri().toURL()
        val body = request.body().takeIf { it.isNotEmpty() }
        val hasAuth = request.headers()
            .keys
            .any { key -> key.equals("authorization", ignoreCase = true) }
        // Null when the override is switched off. Otherwise its hostHeaderValue goes into the
        // "host" header before the request's own headers are copied onto the connection.
        val tlsOverride = resolvePlatformHttpTlsAuthorityOverride(
            url = url,
            authorityHost = authorityHostProvider(),
            useAuthorityHostTlsOverride = useAuthorityHostTlsOverride
        )
        val debugHeaders = buildRequestHeaderNames(
            headers = request.headers(),
            hasBody = body != null,
            hasAuth = hasAuth,
            authorityOverride = tlsOverride
        )
        val connection = connectionFactory(url)
        connection.requestMethod = request.method()
        // Connecting and reading are each limited to 15 seconds.
        connection.connectTimeout = 15000
        connection.readTimeout = 15000
        tlsOverride?.let { override ->
            connection.setRequestProperty("host", override.hostHeaderValue)
        }
        request.headers().forEach(connection::setRequestProperty)
        configurePlatformHttpConnection(
            connection = connection,
            forceConnectionClose = forceConnectionClose
        )
        if (body != null) {
            connection.doOutput = true
        }
        val tlsCompatApplied = configureTlsCompat(
            connection = connection,
            url = url,
            authorityOverride = tlsOverride,
            debugCaSocketFactory = debugCaSocketFactory
        )
        debugLog(
            "account_sdk_request_start ${platformDescribeUrl(url)} method=${request.method()} " +
                "hasBody=${body != null} hasAuth=$hasAuth headers=${debugHeaders.joinToString(prefix = "[", postfix = "]")} " +
                "tlsCompat=$tlsCompatApplied"
        )
        // Set once the output stream has been opened for the body. From then on a failure is not
        // retried, since the server may already have received part of the request.
        var bodyWriteStarted = false
        try {
            if (body != null) {
                OutputStreamWriter(connection.outputStream, StandardCharsets.UTF_8).use { writer ->
                    bodyWriteStarted = true
                    writer.write(body)
                }
            } else {
                connection.connect()
            }

            val statusCode = connection.responseCode
            // Non-2xx statuses read errorStream, which may be null; readStream turns that case
            // into "{}".
            val stream = if (statusCode in 200..299) connection.inputStream else connection.errorStream
            val responseBody = readStream(stream)
            if (statusCode !in 200..299) {
                warningLog(
                    "account_sdk_request_http_error ${platformDescribeUrl(url)} method=${request.method()} " +
                        "status=$statusCode bodyLength=${responseBody.length} tlsCompat=$tlsCompatApplied"
                )
            } else {
                debugLog(
                    "account_sdk_request_success ${platformDescribeUrl(url)} method=${request.method()} " +
                        "status=$statusCode bodyLength=${responseBody.length} tlsCompat=$tlsCompatApplied"
                )
            }
            return PlatformResponse(
                statusCode,
                responseBody
            )
        } catch (error: Exception) {
            // A connect failure before any body byte was written may come from a stale pooled connection.
            if (forceConnectionClose && !bodyWriteStarted && hasConnectException(error)) {
                throw RetryableLocalTransportException(error)
            }
            warningLog(
                "account_sdk_request_transport_error ${platformDescribeUrl(url)} method=${request.method()} " +
                    "hasBody=${body != null} hasAuth=$hasAuth headers=${debugHeaders.joinToString(prefix = "[", postfix = "]")} " +
                    "tlsCompat=$tlsCompatApplied error=${error::class.java.simpleName}:${error.message.orEmpty()}"
            )
            throw error
        } finally {
            // Runs on every path, so each attempt releases its connection, and a retry starts with
            // a fresh one.
            connection.disconnect()
        }
    }

    // Builds the message from formatTransportFailure and the URL description, which leaves out the
    // query, and keeps the original error as the cause.
    private fun transportFailure(request: PlatformRequest, error: Exception): IllegalStateException {
        val url = request.uri().toURL()
        return IllegalStateException(
            formatTransportFailure(platformDescribeUrl(url), error),
            error
        )
    }
}

private const val PLATFORM_ACCOUNT_TAG = "PelvaniaPlatformAuth"

/**
 * Wait before each retry, indexed by retry count; its length caps the number of retries at three.
 */
private val LOCAL_TRANSPORT_RETRY_DELAYS_MS = longArrayOf(150L, 350L, 700L)

internal fun platformHttpRetryDelayMillis(
    forceConnectionClose: Boolean,
    retryIndex: Int,
    error: Throwable,
): Long? {
    // Gives no delay when forceConnectionClose is off or the index is past the table. Even inside
    // the table, a delay is returned only when a ConnectException appears in the cause chain.
    if (!forceConnectionClose || retryIndex !in LOCAL_TRANSPORT_RETRY_DELAYS_MS.indices) return null
    return LOCAL_TRANSPORT_RETRY_DELAYS_MS[retryIndex].takeIf { hasConnectException(error) }
}

private fun hasConnectException(error: Throwable?): Boolean {
    // Walks the cause chain from the outer error inward, so a ConnectException wrapped in other
    // exceptions is still found.
    var current = error
    while (current != null) {
        if (current is ConnectException) return true
        current = current.cause
    }
    return false
}

internal fun configurePlatformHttpConnection(
    connection: HttpURLConnection,
    forceConnectionClose: Boolean,
) {
    if (forceConnectionClose) {
        connection.setRequestProperty("Connection", "close")
    }
}

/**
 * Returns "{}" when the stream is null or its text is empty or blank; the reader, and with it the
 * stream, is closed after reading.
 */
internal fun readStream(stream: InputStream?): String =
    stream?.bufferedReader()?.use { it.readText() }?.takeIf { it.isNotBlank() } ?: "{}"

internal fun platformDescribeUrl(url: URL): String {
    // The port is written only when the URL names one explicitly, because URL.port is -1
    // otherwise. The query and fragment are left out, so query parameters never reach the logs.
    val portPart = url.port.takeIf { it > 0 }?.let { ":$it" }.orEmpty()
    return "${url.protocol}://${url.host}$portPart${url.path}"
}

internal fun resolvePlatformHttpTlsAuthorityOverride(
    url: URL,
    authorityHost: String?,
    useAuthorityHostTlsOverride: Boolean,
): TlsAuthorityOverride? {
    // The override is applied only when the flag allows it; whether there is one then depends on
    // buildTlsAuthorityOverride.
    if (!useAuthorityHostTlsOverride) return null
    return buildTlsAuthorityOverride(
        url = url,
        authorityHost = authorityHost,
    )
}
