package com.platform.sdk.analytics

import java.time.Instant
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * Collects product analytics events while analytics consent is granted and the runtime policy
 * allows it, keeps them in the protected queue, and uploads them in batches once an analytics
 * session has given a credential. Uploads run one at a time on the client's own thread.
 */
class AnalyticsClient(
    private val config: AnalyticsConfig,
    private val queueStore: AnalyticsQueueStore,
    private val anonymousIdStore: AnonymousIdStore,
    private val transport: PlatformAnalyticsTransport,
    private val executor: Executor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "platform-analytics").apply { isDaemon = true }
    },
) {
    private val lock = Any()
    private var queue: MutableList<String>? = null
    private var anonymousId: String? = null
    private var endpointId: String? = null
    private var sessionId: String? = null
    private var analyticsConsent = false
    private var personalizationConsent = false
    private var crashConsent = false

    fun setEndpointId(endpointId: String?) = synchronized(lock) {
        this.endpointId = endpointId?.trim()?.takeIf(String::isNotEmpty)
    }

    /** Withdrawing analytics consent also drops every event still waiting for upload. */
    fun setAnalyticsConsent(granted: Boolean) = synchronized(lock) {
        if (analyticsConsent && !granted) saveLocked(mutableListOf())
        analyticsConsent = granted
    }

    fun setPersonalizationConsent(granted: Boolean) = synchronized(lock) { personalizationConsent = granted }

    fun setCrashConsent(granted: Boolean) = synchronized(lock) { crashConsent = granted }

    fun track(
        eventName: String,
        properties: Map<String, Any?>,
        context: Map<String, Any?> = emptyMap(),
        contractVersion: String? = null,
    ): TrackResult = synchronized(lock) {
        if (!EVENT_NAME.matches(eventName)) return TrackResult.dropped("invalid_event_name")
        if (!analyticsConsent) return TrackResult.dropped("consent_denied")
        if (!config.policyProvider().current().collectionEnabled()) return TrackResult.dropped("collection_disabled")
        val event = linkedMapOf<String, Any?>(
            "event_id" to UUID.randomUUID().toString(),
            "event_name" to eventName,
            "occurred_at" to Instant.now().toString(),
            "contract_version" to contractVersion,
            "anonymous_id" to anonymousIdLocked(),
            "endpoint_id" to endpointId,
            "session_id" to sessionId,
            "app_id" to config.appId(),
            "app_version" to config.appVersion(),
            "product_id" to config.productId(),
            "client_id" to config.clientId(),
            "platform" to config.platform(),
            "consent" to mapOf(
                "analytics" to true,
                "personalization" to personalizationConsent,
                "crash" to crashConsent,
            ),
            "properties" to properties,
            "context" to context,
        )
        val events = queueLocked()
        events.add(AnalyticsJson.stringify(event))
        saveLocked(events)
        TrackResult.queuedResult()
    }

    fun appStart(properties: Map<String, Any?>): TrackResult = track("app_start", properties)

    fun pageStart(pageId: String, properties: Map<String, Any?>): TrackResult =
        track("page_start", properties + ("page_id" to pageId))

    fun pageEnd(pageId: String, properties: Map<String, Any?>): TrackResult =
        track("page_end", properties + ("page_id" to pageId))

    fun featureEnter(featureId: String, properties: Map<String, Any?>): TrackResult =
        track("feature_enter", properties + ("feature_id" to featureId))

    fun featureExit(featureId: String, properties: Map<String, Any?>): TrackResult =
        track("feature_exit", properties + ("feature_id" to featureId))

    /** Starts a lifecycle session; the events that follow carry its id until endSession. */
    fun startSession(): TrackResult {
        synchronized(lock) { sessionId = UUID.randomUUID().toString() }
        return track("session_start", emptyMap())
    }

    fun endSession(): TrackResult {
        val result = track("session_end", emptyMap())
        synchronized(lock) { sessionId = null }
        return result
    }

    fun bindAccountSession(endpointId: String?, context: Map<String, Any?>): TrackResult {
        setEndpointId(endpointId)
        return track("account_session_bound", emptyMap(), context)
    }

    /** The clearing event still carries the account's endpoint; later events carry none. */
    fun clearAccountSession(reason: String, context: Map<String, Any?>): TrackResult {
        val result = track("account_session_cleared", mapOf("reason" to reason), context)
        setEndpointId(null)
        return result
    }

    fun sessionExpired(reason: String, context: Map<String, Any?>): TrackResult =
        track("session_expired", mapOf("reason" to reason), context)

    /**
     * Exchanges the account's access token for an analytics session; its credential and policy go
     * to the config's mutable providers, and the queue is uploaded.
     */
    fun openSessionAsync(sessionTransport: PlatformAnalyticsSessionTransport, accessToken: String): CompletableFuture<Int> =
        CompletableFuture.supplyAsync({
            val session = sessionTransport.open(
                accessToken,
                synchronized(lock) { anonymousIdLocked() },
                config.appVersion(),
                config.platform(),
            )
            (config.credentialProvider() as? MutableAnalyticsCredentialProvider)?.update(session.credential)
            (config.policyProvider() as? MutableAnalyticsPolicyProvider)?.update(session.policy)
            flush()
        }, executor)

    /** Uploads the queue; completes with the number of events the server accepted. */
    fun flushAsync(): CompletableFuture<Int> = CompletableFuture.supplyAsync({ flush() }, executor)

    /**
     * Sends batches until the queue is empty. A failed batch stays queued for the next flush and
     * fails the call; a 401 also drops the credential, since the session no longer holds.
     */
    private fun flush(): Int {
        var sent = 0
        while (true) {
            val credential = config.credentialProvider().credential() ?: return sent
            val policy = config.policyProvider().current()
            if (!policy.uploadEnabled()) return sent
            val batch = synchronized(lock) { queueLocked().take(policy.maxBatchEvents()) }
            if (batch.isEmpty()) return sent
            val batchId = UUID.randomUUID().toString()
            val body = AnalyticsJson.stringify(
                linkedMapOf(
                    "batch_id" to batchId,
                    "sent_at" to Instant.now().toString(),
                    "events" to batch.map { AnalyticsJson.RawJson(it) },
                ),
            )
            val response = transport.send(config, credential, batchId, body)
            if (response.statusCode() == 401) {
                (config.credentialProvider() as? MutableAnalyticsCredentialProvider)?.clear()
            }
            if (response.statusCode() !in 200..299) {
                throw IllegalStateException("analytics batch upload failed with HTTP ${response.statusCode()}")
            }
            synchronized(lock) {
                val events = queueLocked()
                // Events tracked meanwhile stay; only the batch that went out is removed.
                repeat(batch.size) { if (events.isNotEmpty()) events.removeAt(0) }
                saveLocked(events)
            }
            sent += batch.size
        }
    }

    private fun queueLocked(): MutableList<String> = queue ?: queueStore.load().toMutableList().also { queue = it }

    private fun saveLocked(events: MutableList<String>) {
        queue = events
        queueStore.save(events)
    }

    private fun anonymousIdLocked(): String =
        anonymousId ?: (anonymousIdStore.load() ?: UUID.randomUUID().toString().also(anonymousIdStore::save))
            .also { anonymousId = it }

    private companion object {
        val EVENT_NAME = Regex("[a-z][a-z0-9_]{0,63}")
    }
}
