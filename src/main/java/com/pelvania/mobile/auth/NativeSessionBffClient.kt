/*
 * Sends authenticated JSON requests to the platform BFF and turns any non-2xx reply into a
 * PlatformSdkException. execute starts from the config's JSON headers, adds a bearer token and
 * optional request and idempotency ids, and resolves the path through the config. It returns the
 * response only for a 2xx status. Otherwise platformBffError reads the error envelope from the
 * body, or builds a generic error from the status when that envelope cannot be read.
 */
package com.pelvania.mobile.auth

import com.platform.sdk.core.PlatformHttpClient
import com.platform.sdk.core.PlatformJson
import com.platform.sdk.core.PlatformRequest
import com.platform.sdk.core.PlatformRequestHeaders
import com.platform.sdk.core.PlatformResponse
import com.platform.sdk.core.PlatformSdkConfig
import com.platform.sdk.core.PlatformSdkException

internal class NativeSessionBffClient(
    private val config: PlatformSdkConfig,
    private val httpClient: PlatformHttpClient,
) {
    /**
     * The body defaults to empty, and maxResponseBodyBytes defaults to 1,048,576 (1 MiB) before it
     * is passed into the request.
     */
    internal fun execute(
        method: String,
        path: String,
        accessToken: String,
        requestId: String? = null,
        idempotencyKey: String? = null,
        body: String = "",
        maxResponseBodyBytes: Long = 1_048_576L,
    ): PlatformResponse {
        val headers = PlatformRequestHeaders.json(config).toMutableMap().apply {
            put("Authorization", "Bearer $accessToken")
            if (requestId != null) put("X-Request-Id", requestId)
            if (idempotencyKey != null) put("Idempotency-Key", idempotencyKey)
        }
        val response = httpClient.execute(
            PlatformRequest(
                method,
                config.resolveBffPath(path),
                headers,
                body,
                maxResponseBodyBytes,
            ),
        )
        // Any status outside 200..299, such as 404 or a 302, is thrown, so callers only ever
        // receive successful responses.
        if (response.statusCode() !in 200..299) {
            throw platformBffError(response)
        }
        return response
    }

    private fun platformBffError(response: PlatformResponse): PlatformSdkException =
        try {
            val error = PlatformJson.requiredObject(response.body(), "error")
            PlatformSdkException(
                response.statusCode(),
                PlatformJson.requiredString(error, "code"),
                PlatformJson.requiredString(error, "message"),
                PlatformJson.stringField(response.body(), "request_id").orEmpty(),
                PlatformJson.stringField(response.body(), "trace_id").orEmpty(),
            )
        } catch (_: RuntimeException) {
            // Used when any required lookup above throws. For example, status 502 gives code
            // PLATFORM_BFF_HTTP_502 with empty request and trace ids.
            PlatformSdkException(
                response.statusCode(),
                "PLATFORM_BFF_HTTP_${response.statusCode()}",
                "Platform BFF request failed",
                "",
                "",
            )
        }
}
