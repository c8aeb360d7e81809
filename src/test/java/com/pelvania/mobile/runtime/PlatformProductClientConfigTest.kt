/*
 * Tests parsing, storing and fetching of the product client config. A raw JSON fixture is parsed
 * for an expected product and app, and the result must survive the store serializer's round trip.
 * Configs for another app, or with a two-part version, are rejected. A repository wired to a
 * recording HTTP client must then fetch the config from the BFF with the session token,
 * attestation and app version headers.
 */
package com.pelvania.mobile.runtime

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeAuthStage
import com.platform.sdk.core.PlatformAppAttestationProvider
import com.platform.sdk.core.PlatformHttpClient
import com.platform.sdk.core.PlatformRequest
import com.platform.sdk.core.PlatformResponse
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class PlatformProductClientConfigTest {
    /**
     * The feature flags hold an escaped quote, so the nested object must be kept as JSON text with
     * its escape intact.
     */
    private val raw = """{"config_version":"7","product_id":"pelvania","app_id":"pelvania-android",
        "platform":"android","registration_status":"active","feature_flags":{"chat":true,"note":"a\"b"},
        "version_policy":{"minimum_version":"1.0.0","recommended_version":"1.2.0","update_required":true}}"""

    @Test
    fun parsedConfigSurvivesTheStoreRoundTrip() {
        val snapshot = parseProductClientConfig(raw, "pelvania", "pelvania-android", 42L)
        // The flags object is kept as compact JSON text, not as a parsed map.
        assertEquals("""{"chat":true,"note":"a\"b"}""", snapshot.featureFlagsJson)
        val serializer = PlatformProductClientConfigStore.Serializer()
        assertEquals(snapshot, serializer.fromJson(serializer.toJson(snapshot)))
        // A stored JSON lacking most fields reads back as null rather than throwing.
        assertNull(serializer.fromJson("""{"configVersion":"7"}"""))
    }

    @Test
    fun rejectsConfigOfAnotherAppOrWithLooseVersions() {
        assertThrows(IllegalArgumentException::class.java) {
            // The config names app pelvania-android, so expecting other-app fails.
            parseProductClientConfig(raw, "pelvania", "other-app", 0L)
        }
        assertThrows(IllegalArgumentException::class.java) {
            // A two-part recommended version like 1.2 is rejected, while the three-part versions
            // in the fixture pass.
            parseProductClientConfig(raw.replace("\"1.2.0\"", "\"1.2\""), "pelvania", "pelvania-android", 0L)
        }
    }

    @Test
    fun syncFetchesTheClientConfigFromTheBff() {
        val requests = mutableListOf<PlatformRequest>()
        val repository = PlatformProductClientConfigRepository(
            runtimeConfigProvider = {
                RuntimeConfigProvider(
                    releaseLikeBuild = false, platformAccountBaseUrl = "https://account.app.example",
                    platformBffBaseUrl = "https://bff.app.example/", wsUrl = "wss://rt.app.example/realtime",
                ).read()
            },
            endpointIdProvider = { "endpoint-0001" },
            httpClient = PlatformHttpClient { request -> requests += request; PlatformResponse(200, raw) },
            attestationProvider = PlatformAppAttestationProvider { "attestation-1" },
            appVersionProvider = { " " },
            clock = { 7L },
        )
        // The session's base URL is empty, so the request URL has to come from the runtime
        // config's BFF origin.
        val session = NativeAuthSessionSnapshot(
            baseUrl = "", accessToken = "account-token", refreshToken = "", accountId = "a1", endpointId = "endpoint-0001",
            expiresAt = "", refreshExpiresAt = "", authStage = NativeAuthStage.COMPLETE, rawJson = "{}",
        )
        assertEquals("7", runBlocking { repository.sync(session) }.configVersion)
        val request = requests.single()
        assertEquals("GET", request.method())
        // The trailing slash on the BFF base URL does not produce a double slash before mobile/v1.
        assertEquals("https://bff.app.example/mobile/v1/products/pelvania/client-config", request.uri().toString())
        assertEquals("Bearer account-token", request.headers()["Authorization"])
        assertEquals("attestation-1", request.headers()["X-Platform-App-Attestation"])
        // The version provider returns only a space, and the header falls back to 0.1.0.
        assertEquals("0.1.0", request.headers()["X-Platform-App-Version"])
    }
}
