/*
 * Drives MobileAnalyticsRuntime against an in-memory HTTP stub to check that consent decides
 * whether anything is sent. The stub records every request. It answers the sessions path with a
 * session whose policy enables collection and upload and which carries an analytics token, and it
 * answers every other path with 202. The AnalyticsClient keeps its queue in memory and uses a
 * fixed anonymous id. The runtime opens its session through the same stub with the account's
 * access token. The tests then read the recorded list: the first request is the session open and
 * the last is the event batch.
 */
package com.pelvania.mobile.analytics

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeAuthStage
import com.pelvania.mobile.runtime.RuntimeConfig
import com.platform.sdk.analytics.AnalyticsClient
import com.platform.sdk.analytics.AnalyticsQueueStore
import com.platform.sdk.analytics.AnonymousIdStore
import com.platform.sdk.analytics.PlatformAnalyticsSessionTransport
import com.platform.sdk.analytics.PlatformAnalyticsTransport
import com.platform.sdk.core.PlatformAppAttestationProvider
import com.platform.sdk.core.PlatformHttpClient
import com.platform.sdk.core.PlatformRequest
import com.platform.sdk.core.PlatformResponse
import com.platform.sdk.core.PlatformSdkConfig
import java.net.URI
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MobileAnalyticsRuntimeTest {
    private val requests = mutableListOf<PlatformRequest>()
    /**
     * Appends under the list's lock, so recording stays consistent whichever thread the client
     * calls from.
     */
    private val http = PlatformHttpClient { request ->
        synchronized(requests) { requests += request }
        if (request.uri().path.endsWith("/analytics/sessions")) {
            // This token must come back later as the bearer of the batch upload.
            PlatformResponse(200, """{"session_id":"as1","analytics_token":"upload-token",
                "policy":{"collection_enabled":true,"upload_enabled":true}}""")
        } else {
            PlatformResponse(202, "{}")
        }
    }
    private val runtimeConfig = RuntimeConfig(
        apiUrl = "https://api.app.example", platformBffBaseUrl = "https://bff.app.example/",
        wsUrl = "wss://rt.app.example", livekitUrl = "", ipDebugMode = false, apiAuthorityHost = "",
        wsAuthorityHost = "", livekitAuthorityHost = "", rtcIceUrls = "", rtcIceUsername = "",
        rtcIceCredential = "", rtcForceRelay = false,
    )
    private val platformConfig = PlatformSdkConfig.builder().productId("pelvania").clientId("pelvania-android")
        .appId("pelvania-android").installationId("installation-1").bffBaseUrl(URI.create("https://bff.app.example"))
        .accountBaseUrl(URI.create("https://account.app.example")).realtimeBaseUrl(URI.create("wss://rt.app.example"))
        .contractVersion("0.8.13").build()
    private val client = AnalyticsClient(
        MobileAnalyticsIntegration.createConfig(runtimeConfig, attestationProvider = PlatformAppAttestationProvider { null }),
        object : AnalyticsQueueStore {
            private var events = listOf<String>()
            override fun load() = events
            override fun save(events: List<String>) { this.events = events.toList() }
        },
        object : AnonymousIdStore {
            override fun load() = "anon-1"
            override fun save(anonymousId: String) = Unit
            override fun clear() = Unit
        },
        PlatformAnalyticsTransport(platformConfig, http),
    )
    private val session = NativeAuthSessionSnapshot(
        baseUrl = "https://api.app.example", accessToken = "account-token", refreshToken = "", accountId = "acct-1",
        endpointId = "ep-1", expiresAt = "", refreshExpiresAt = "", authStage = NativeAuthStage.COMPLETE, rawJson = "{}",
    )

    /**
     * Each test builds its own runtime with a fixed consent answer. The opener maps the account
     * session to openSessionAsync on the shared stub and discards the result, so only completion
     * matters.
     */
    private fun runtime(consent: MobileAnalyticsConsent) = MobileAnalyticsRuntime(
        client = client,
        consentSource = MobileAnalyticsConsentSource { consent },
        sessionOpener = { s ->
            client.openSessionAsync(PlatformAnalyticsSessionTransport(platformConfig, http), s.accessToken).thenApply { }
        },
        attestationConfigured = true,
    )

    @Test
    fun grantedConsentOpensSessionAndUploadsTheBatchOnSignOut() {
        val runtime = runtime(MobileAnalyticsConsent.GRANTED)
        // Waits up to 5 seconds for the session-opening future; with GRANTED consent the status it
        // completes with is ACTIVE.
        assertEquals(MobileAnalyticsIntegrationStatus.ACTIVE, runtime.onAccountSessionChanged(session).get(5, TimeUnit.SECONDS))
        runtime.recordOnboardingCompleted()
        // Waiting on termination makes sure the batch upload has been recorded before the list is
        // read.
        runtime.onAccountSessionTerminated().get(5, TimeUnit.SECONDS)

        val opened = requests.first()
        assertEquals("https://bff.app.example/mobile/v1/analytics/sessions", opened.uri().toString())
        // The session open is authorised with the account token; the batch below uses the
        // analytics token from the session response instead.
        assertEquals("Bearer account-token", opened.headers()["Authorization"])
        val batch = requests.last()
        assertEquals("POST", batch.method())
        assertEquals("https://bff.app.example/mobile/v1/analytics/events/batch", batch.uri().toString())
        assertEquals("Bearer upload-token", batch.headers()["Authorization"])
        assertTrue(batch.body().contains("\"event_name\":\"onboarding_completed\""))
        // Sign-out adds its own account_session_cleared event, which goes up in the same batch as
        // the onboarding event.
        assertTrue(batch.body().contains("\"event_name\":\"account_session_cleared\""))
        // After termination the runtime goes back to waiting for an account.
        assertEquals(MobileAnalyticsIntegrationStatus.WAITING_FOR_ACCOUNT, runtime.status)
    }

    @Test
    fun deniedConsentSendsNothing() {
        val runtime = runtime(MobileAnalyticsConsent.DENIED)
        // With DENIED consent the session change still completes, but reports CONSENT_DENIED.
        assertEquals(MobileAnalyticsIntegrationStatus.CONSENT_DENIED, runtime.onAccountSessionChanged(session).get(5, TimeUnit.SECONDS))
        runtime.recordOnboardingCompleted()
        // Nothing at all reaches the stub, not even a session open.
        assertTrue(requests.isEmpty())
    }
}
