/*
 * Drives an AnalyticsClient from start to finish with a fake HTTP client that records every
 * request and a reversing payload protector that writes into a temporary folder. An event tracked
 * before consent is refused. After consent, events queue to the protected file, and a flush sends
 * nothing while the policy is still pending. Opening a session then posts the session request with
 * the account token and uploads the queued batch with the analytics token it returned. No queue
 * file is left behind afterwards.
 */
package com.platform.sdk.analytics

import com.platform.sdk.core.PlatformAppAttestationProvider
import com.platform.sdk.core.PlatformHttpClient
import com.platform.sdk.core.PlatformJson
import com.platform.sdk.core.PlatformRequest
import com.platform.sdk.core.PlatformResponse
import com.platform.sdk.core.PlatformSdkConfig
import java.io.File
import java.net.URI
import java.util.concurrent.Executor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class AnalyticsClientTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun consentedEventsWaitProtectedOnDiskAndUploadOnceTheSessionOpens() {
        val platform = PlatformSdkConfig.builder()
            .productId("pelvania").clientId("pelvania-android").appId("pelvania-android")
            .installationId("install-0001").bffBaseUrl(URI.create("https://bff.test")).build()
        val requests = mutableListOf<PlatformRequest>()
        // Requests are recorded in call order, so index 0 is the session open and index 1 the
        // batch upload. Only paths ending in /sessions get the 201 session body with an enabled
        // policy; every other path gets a bare 202.
        val http = PlatformHttpClient { request ->
            requests += request
            if (request.uri().path.endsWith("/sessions")) {
                PlatformResponse(201, """{"session_id":"as-1","analytics_token":"at-1","policy":{"collection_enabled":true,"upload_enabled":true}}""")
            } else {
                PlatformResponse(202, "{}")
            }
        }
        // Reverses the text behind a prefix, so a raw event name such as page_start never appears
        // literally in the file, and unprotect undoes it exactly.
        val protector = object : AnalyticsPayloadProtector {
            override fun protect(plaintext: String) = "sealed:" + plaintext.reversed()
            override fun unprotect(protectedValue: String) = protectedValue.removePrefix("sealed:").reversed()
        }
        val config = AnalyticsConfig.builder()
            .appId("pelvania-android").appVersion("1.0").productId("pelvania").clientId("pelvania-android")
            .endpointUrl(URI.create("https://bff.test/mobile/v1/analytics/events/batch")).platform("android")
            .credentialProvider(MutableAnalyticsCredentialProvider())
            .policyProvider(MutableAnalyticsPolicyProvider(AnalyticsRuntimePolicy.sessionPending()))
            .appAttestationProvider(PlatformAppAttestationProvider { null })
            .build()
        val queueFile = File(tmp.root, "events.queue")
        val client = AnalyticsClient(
            config,
            ProtectedFileAnalyticsQueueStore(queueFile, protector, 10),
            ProtectedFileAnonymousIdStore(File(tmp.root, "installation.id"), protector),
            PlatformAnalyticsTransport(platform, http),
            Executor { it.run() },
        )

        // Before consent is granted, a track call reports that nothing was queued.
        assertFalse(client.track("chat_message_sent", emptyMap()).queued())
        client.setAnalyticsConsent(true)
        assertTrue(client.pageStart("home", emptyMap()).queued())
        // The queue file holds only the protected form, so the raw event name must be absent from
        // it.
        assertFalse(queueFile.readText().contains("page_start"))
        // With the session still pending, a flush reports zero uploaded events and no request
        // reaches the HTTP client.
        assertEquals(0, client.flushAsync().get())
        assertTrue(requests.isEmpty())

        // The result 1 is the single queued page_start event, uploaded right after the session
        // opens.
        assertEquals(1, client.openSessionAsync(PlatformAnalyticsSessionTransport(platform, http), "account-token").get())
        assertEquals("Bearer account-token", requests[0].headers()["Authorization"])
        val batch = requests[1]
        assertEquals("https://bff.test/mobile/v1/analytics/events/batch", batch.uri().toString())
        assertEquals("Bearer at-1", batch.headers()["Authorization"])
        val event = PlatformJson.objectArray(batch.body(), "events").single()
        assertEquals("page_start", PlatformJson.requiredString(event, "event_name"))
        assertEquals("home", PlatformJson.requiredString(PlatformJson.requiredObject(event, "properties"), "page_id"))
        // Once the batch is accepted, the queue file no longer exists.
        assertFalse(queueFile.exists())
    }
}
