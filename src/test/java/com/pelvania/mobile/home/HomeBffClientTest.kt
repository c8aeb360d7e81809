/*
 * Checks that HomeBffClient sends the home snapshot GET to the runtime config's API URL with the
 * session's access token, returns the body unchanged, and reports failures as
 * NativeAuthApiException. A Recorder fake stands in for the HTTP client: it gives back one fixed
 * response and keeps every request, so each test can check both the result and exactly what was
 * sent, or that nothing was sent.
 */
package com.pelvania.mobile.home

import com.pelvania.mobile.auth.NativeAuthApiException
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeAuthStage
import com.pelvania.mobile.runtime.RuntimeConfig
import com.platform.sdk.core.PlatformHttpClient
import com.platform.sdk.core.PlatformRequest
import com.platform.sdk.core.PlatformResponse
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class HomeBffClientTest {
    /**
     * Only accessToken matters for the assertions here: it becomes the "Bearer tok" header. The
     * baseUrl differs from the config URL, and the expected URI follows the config.
     */
    private val session = NativeAuthSessionSnapshot(
        baseUrl = "https://api.test", accessToken = "tok", refreshToken = "r", accountId = "acc",
        endpointId = "e", expiresAt = "", refreshExpiresAt = "", authStage = NativeAuthStage.COMPLETE, rawJson = "{}",
    )

    /**
     * Every field except apiUrl is blank or false. Tests pass this through a lambda, so the client
     * reads the URL when it runs the call.
     */
    private fun config(apiUrl: String) = RuntimeConfig(
        apiUrl = apiUrl, wsUrl = "", livekitUrl = "", ipDebugMode = false,
        apiAuthorityHost = "", wsAuthorityHost = "", livekitAuthorityHost = "",
        rtcIceUrls = "", rtcIceUsername = "", rtcIceCredential = "", rtcForceRelay = false,
    )

    /**
     * Returns the same response for any request and appends each request, so a single() call shows
     * exactly one call was made.
     */
    private class Recorder(private val response: PlatformResponse) : PlatformHttpClient {
        val requests = mutableListOf<PlatformRequest>()
        override fun execute(request: PlatformRequest): PlatformResponse = response.also { requests += request }
    }

    @Test
    fun snapshotIsFetchedWithBearerTokenFromTrimmedBaseUrl() = runBlocking {
        val http = Recorder(PlatformResponse(200, "{\"presence\":\"online\"}"))
        val body = HomeBffClient({ config(" https://api.test/v1// ") }, http).getHomeSnapshot(session)
        assertEquals("{\"presence\":\"online\"}", body)
        val request = http.requests.single()
        assertEquals("GET", request.method())
        assertEquals("https://api.test/v1/home/snapshot", request.uri().toString())
        assertEquals("Bearer tok", request.headers()["Authorization"])
    }

    @Test
    fun errorsCarryStatusAndBlankBaseUrlSendsNothing() = runBlocking {
        val failing = Recorder(PlatformResponse(503, "{\"code\":\"DOWN\"}"))
        // A 503 answer is turned into an exception that still carries status 503.
        val error = runCatching { HomeBffClient({ config("https://api.test") }, failing).getHomeSnapshot(session) }.exceptionOrNull()
        assertEquals(503, (error as NativeAuthApiException).statusCode)

        val unused = Recorder(PlatformResponse(200, "{}"))
        // An apiUrl of only spaces fails with HOME_CORE_API_CONFIG_INVALID before any request, as
        // the empty request list below shows.
        val configError = runCatching { HomeBffClient({ config("  ") }, unused).getHomeSnapshot(session) }.exceptionOrNull()
        assertEquals("HOME_CORE_API_CONFIG_INVALID", (configError as NativeAuthApiException).code)
        assertTrue(unused.requests.isEmpty())
    }
}
