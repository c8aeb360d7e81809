/*
 * Fetches the home snapshot as raw JSON text with an authenticated GET to the configured API base
 * URL, run on the IO dispatcher. Every failure comes out as a NativeAuthApiException. A blank base
 * URL or a thrown transport error gets status 0. A non-2xx reply keeps its status and body, plus
 * any error code found in that body.
 */
package com.pelvania.mobile.home

import com.pelvania.mobile.auth.NativeAuthApiException
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.json.SimpleJsonObject
import com.pelvania.mobile.runtime.RuntimeConfig
import com.platform.sdk.core.PlatformHttpClient
import com.platform.sdk.core.PlatformRequest
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class HomeBffClient(
    private val runtimeConfigProvider: () -> RuntimeConfig,
    private val httpClient: PlatformHttpClient,
) {
    suspend fun getHomeSnapshot(session: NativeAuthSessionSnapshot): String =
        withContext(Dispatchers.IO) {
            val runtimeConfig = runtimeConfigProvider()
            // Dropping trailing slashes keeps the joined path to a single slash: a base ending in
            // "api/" becomes "api", so the request goes to "api/home/snapshot" rather than
            // "api//home/snapshot".
            val baseUrl = runtimeConfig.apiUrl.trim().trimEnd('/')
            if (baseUrl.isEmpty()) {
                throw NativeAuthApiException(
                    statusCode = 0,
                    message = "Home Core API base URL is missing",
                    code = "HOME_CORE_API_CONFIG_INVALID",
                )
            }
            val response = try {
                httpClient.execute(
                    PlatformRequest(
                        "GET",
                        URI.create("$baseUrl/home/snapshot"),
                        linkedMapOf(
                            "Accept" to "application/json",
                            "Authorization" to "Bearer ${session.accessToken}",
                        ),
                        "",
                    ),
                )
            } catch (error: Exception) {
                throw NativeAuthApiException(
                    statusCode = 0,
                    message = "Home Core API request failed: ${error.message.orEmpty()}",
                    code = "HOME_CORE_API_TRANSPORT_FAILED",
                )
            }
            // Only 2xx replies reach the return below; any other status, including 3xx, becomes an
            // exception.
            if (response.statusCode() !in 200..299) {
                throw NativeAuthApiException(
                    statusCode = response.statusCode(),
                    message = "Home Core API request failed (${response.statusCode()})",
                    code = errorCode(response.body()),
                    rawJson = response.body(),
                )
            }
            response.body()
        }

    /**
     * Checks for a top-level "code" first, then "error.code". Any parse failure yields null
     * instead of throwing, so the status exception above is still raised.
     */
    private fun errorCode(rawJson: String): String? =
        runCatching {
            SimpleJsonObject.parse(rawJson).let { root ->
                root.string("code") ?: root.obj("error")?.string("code")
            }
        }.getOrNull()
}
