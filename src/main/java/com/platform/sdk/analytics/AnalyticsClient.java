/*
 * Turns app calls into serialized event records and uploads them in batches. Each track call
 * checks the event name, the analytics consent and the policy's collection flag. It then builds a
 * record from the config, the consent flags and the current anonymous, endpoint and session ids,
 * and appends it to an in-memory queue that is saved through the queue store on every change.
 * Uploads run on the executor: openSessionAsync first fills the credential and policy providers,
 * and then it and flushAsync both drain the queue batch by batch. One lock guards all mutable
 * state, and no network call is made while it is held.
 */
package com.platform.sdk.analytics;

import com.platform.sdk.core.PlatformResponse;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

/**
 * Collects product analytics events while analytics consent is granted and the runtime policy
 * allows it, keeps them in the protected queue, and uploads them in batches once an analytics
 * session has given a credential. Uploads run one at a time on the client's own thread.
 */
public final class AnalyticsClient {
    /**
     * Event names start with a lowercase letter followed by up to 63 lowercase letters, digits or
     * underscores, so they are 1 to 64 characters long: "page_start" passes, while "PageStart" or
     * "1st_run" is dropped as invalid_event_name.
     */
    private static final Pattern EVENT_NAME = Pattern.compile("[a-z][a-z0-9_]{0,63}");

    private final AnalyticsConfig config;
    private final AnalyticsQueueStore queueStore;
    private final AnonymousIdStore anonymousIdStore;
    private final PlatformAnalyticsTransport transport;
    private final Executor executor;
    /**
     * Guards the queue, the cached ids and the consent flags; track, the setters and flush's queue
     * reads and writes all synchronize on it.
     */
    private final Object lock = new Object();
    /**
     * Null until first needed, then loaded once from the queue store and kept as the working copy
     * by saveLocked.
     */
    private List<String> queue;
    private String anonymousId;
    /**
     * Null when no account is bound; setEndpointId turns a blank value into null.
     */
    private String endpointId;
    /**
     * Set by startSession and cleared by endSession; events tracked outside a session carry null.
     */
    private String sessionId;
    private boolean analyticsConsent;
    private boolean personalizationConsent;
    private boolean crashConsent;

    public AnalyticsClient(AnalyticsConfig config, AnalyticsQueueStore queueStore, AnonymousIdStore anonymousIdStore,
                           PlatformAnalyticsTransport transport) {
        // A single daemon thread runs the uploads one after another and does not keep the process
        // alive on exit.
        this(config, queueStore, anonymousIdStore, transport, Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "platform-analytics");
            thread.setDaemon(true);
            return thread;
        }));
    }

    public AnalyticsClient(AnalyticsConfig config, AnalyticsQueueStore queueStore, AnonymousIdStore anonymousIdStore,
                           PlatformAnalyticsTransport transport, Executor executor) {
        this.config = config;
        this.queueStore = queueStore;
        this.anonymousIdStore = anonymousIdStore;
        this.transport = transport;
        this.executor = executor;
    }

    public void setEndpointId(String endpointId) {
        synchronized (lock) {
            // Trims first, so " x " and "x" bind the same endpoint, and a null, empty or all-space
            // id clears the binding.
            String trimmed = endpointId == null ? null : endpointId.trim();
            this.endpointId = trimmed == null || trimmed.isEmpty() ? null : trimmed;
        }
    }

    /** Withdrawing analytics consent also drops every event still waiting for upload. */
    public void setAnalyticsConsent(boolean granted) {
        synchronized (lock) {
            // Only a change from granted to withdrawn empties the queue and persists the empty
            // list; granting consent, or setting the same value again, leaves queued events as
            // they are.
            if (analyticsConsent && !granted) saveLocked(new ArrayList<>());
            analyticsConsent = granted;
        }
    }

    public void setPersonalizationConsent(boolean granted) {
        synchronized (lock) { personalizationConsent = granted; }
    }

    public void setCrashConsent(boolean granted) {
        synchronized (lock) { crashConsent = granted; }
    }

    public TrackResult track(String eventName, Map<String, Object> properties) {
        return track(eventName, properties, Collections.emptyMap(), null);
    }

    public TrackResult track(String eventName, Map<String, Object> properties, Map<String, Object> context) {
        return track(eventName, properties, context, null);
    }

    public TrackResult track(String eventName, Map<String, Object> properties, Map<String, Object> context, String contractVersion) {
        synchronized (lock) {
            // The checks run in this order, so a badly named event is reported as
            // invalid_event_name even while consent is withdrawn.
            if (!EVENT_NAME.matcher(eventName).matches()) return TrackResult.dropped("invalid_event_name");
            if (!analyticsConsent) return TrackResult.dropped("consent_denied");
            if (!config.policyProvider().current().collectionEnabled()) return TrackResult.dropped("collection_disabled");
            Map<String, Object> consent = new LinkedHashMap<>();
            // Always true here, since an event without analytics consent never gets this far; the
            // other two flags are copied as they stand at tracking time.
            consent.put("analytics", true);
            consent.put("personalization", personalizationConsent);
            consent.put("crash", crashConsent);
            Map<String, Object> event = new LinkedHashMap<>();
            // A fresh random id per event keeps each serialized record distinct, which lets flush
            // remove exactly the sent records by string equality.
            event.put("event_id", UUID.randomUUID().toString());
            event.put("event_name", eventName);
            event.put("occurred_at", Instant.now().toString());
            event.put("contract_version", contractVersion);
            // May create and persist the anonymous id on the first event of an installation.
            event.put("anonymous_id", anonymousIdLocked());
            event.put("endpoint_id", endpointId);
            event.put("session_id", sessionId);
            event.put("app_id", config.appId());
            event.put("app_version", config.appVersion());
            event.put("product_id", config.productId());
            event.put("client_id", config.clientId());
            event.put("platform", config.platform());
            event.put("consent", consent);
            event.put("properties", properties);
            event.put("context", context);
            // The record is stored as JSON text and saved at once, so a queued event survives a
            // restart even before any upload.
            List<String> events = queueLocked();
            events.add(AnalyticsJson.stringify(event));
            saveLocked(events);
            return TrackResult.queuedResult();
        }
    }

    public TrackResult appStart(Map<String, Object> properties) {
        return track("app_start", properties);
    }

    public TrackResult pageStart(String pageId, Map<String, Object> properties) {
        return track("page_start", with(properties, "page_id", pageId));
    }

    public TrackResult pageEnd(String pageId, Map<String, Object> properties) {
        return track("page_end", with(properties, "page_id", pageId));
    }

    public TrackResult featureEnter(String featureId, Map<String, Object> properties) {
        return track("feature_enter", with(properties, "feature_id", featureId));
    }

    public TrackResult featureExit(String featureId, Map<String, Object> properties) {
        return track("feature_exit", with(properties, "feature_id", featureId));
    }

    /** Starts a lifecycle session; the events that follow carry its id until endSession. */
    public TrackResult startSession() {
        // The id is set before tracking so that session_start itself carries it; the id is set
        // even when that event is dropped.
        synchronized (lock) { sessionId = UUID.randomUUID().toString(); }
        return track("session_start", Collections.emptyMap());
    }

    public TrackResult endSession() {
        // Tracked before the id is cleared so that session_end still carries the session it
        // closes.
        TrackResult result = track("session_end", Collections.emptyMap());
        synchronized (lock) { sessionId = null; }
        return result;
    }

    public TrackResult bindAccountSession(String endpointId, Map<String, Object> context) {
        // The endpoint is bound first so that account_session_bound carries it.
        setEndpointId(endpointId);
        return track("account_session_bound", Collections.emptyMap(), context);
    }

    /** The clearing event still carries the account's endpoint; later events carry none. */
    public TrackResult clearAccountSession(String reason, Map<String, Object> context) {
        TrackResult result = track("account_session_cleared", Collections.<String, Object>singletonMap("reason", reason), context);
        setEndpointId(null);
        return result;
    }

    public TrackResult sessionExpired(String reason, Map<String, Object> context) {
        return track("session_expired", Collections.<String, Object>singletonMap("reason", reason), context);
    }

    /**
     * Exchanges the account's access token for an analytics session; its credential and policy go
     * to the config's mutable providers, and the queue is uploaded.
     */
    public CompletableFuture<Integer> openSessionAsync(PlatformAnalyticsSessionTransport sessionTransport, String accessToken) {
        return CompletableFuture.supplyAsync(() -> {
            String anonymous;
            // Only the id lookup holds the lock; the network call below runs without it, so
            // tracking is not blocked meanwhile.
            synchronized (lock) { anonymous = anonymousIdLocked(); }
            PlatformAnalyticsSessionTransport.Session session =
                sessionTransport.open(accessToken, anonymous, config.appVersion(), config.platform());
            // Providers of other types are left untouched, so with them the session's credential
            // and policy are not applied and the following flush uses whatever those providers
            // already give.
            if (config.credentialProvider() instanceof MutableAnalyticsCredentialProvider) {
                ((MutableAnalyticsCredentialProvider) config.credentialProvider()).update(session.credential);
            }
            if (config.policyProvider() instanceof MutableAnalyticsPolicyProvider) {
                ((MutableAnalyticsPolicyProvider) config.policyProvider()).update(session.policy);
            }
            // Runs on the same executor thread, so queued events go out right after the credential
            // arrives; the future's value is flush's count.
            return flush();
        }, executor);
    }

    /** Uploads the queue; completes with the number of events the server accepted. */
    public CompletableFuture<Integer> flushAsync() {
        return CompletableFuture.supplyAsync(this::flush, executor);
    }

    /**
     * Sends batches until the queue is empty. A failed batch stays queued for the next flush and
     * fails the call; a 401 also drops the credential, since the session no longer holds.
     */
    private int flush() {
        // Counts the events the server accepted across all batches of this call; e.g. 120 queued
        // with maxBatchEvents 50 go out as 50, 50 and 20, returning 120 if none fails.
        int sent = 0;
        while (true) {
            // Credential and policy are read again before every batch, so a cleared credential or
            // a policy that turns uploads off stops the loop at the next batch and returns the
            // count so far.
            String credential = config.credentialProvider().credential();
            if (credential == null) return sent;
            AnalyticsRuntimePolicy policy = config.policyProvider().current();
            if (!policy.uploadEnabled()) return sent;
            List<String> batch;
            synchronized (lock) {
                List<String> events = queueLocked();
                // Copies at most maxBatchEvents of the oldest events under the lock; the copy
                // keeps the batch fixed while other threads add to the live queue during the
                // upload.
                batch = new ArrayList<>(events.subList(0, Math.min(events.size(), policy.maxBatchEvents())));
            }
            if (batch.isEmpty()) return sent;
            String batchId = UUID.randomUUID().toString();
            List<AnalyticsJson.RawJson> raw = new ArrayList<>();
            // Each stored string is already a complete JSON record produced by track.
            for (String event : batch) raw.add(new AnalyticsJson.RawJson(event));
            Map<String, Object> payload = new LinkedHashMap<>();
            payload.put("batch_id", batchId);
            payload.put("sent_at", Instant.now().toString());
            payload.put("events", raw);
            // Runs outside the lock, with the batch id sent as the request's idempotency key.
            PlatformResponse response = transport.send(config, credential, batchId, AnalyticsJson.stringify(payload));
            // A 401 drops a mutable credential before the failure below, so later flushes return 0
            // at once until a new session supplies a credential.
            if (response.statusCode() == 401 && config.credentialProvider() instanceof MutableAnalyticsCredentialProvider) {
                ((MutableAnalyticsCredentialProvider) config.credentialProvider()).clear();
            }
            // Any status outside 200 to 299 fails the future and leaves this batch queued; batches
            // already removed earlier in this call stay removed, but their count is not reported.
            if (response.statusCode() < 200 || response.statusCode() > 299) {
                throw new IllegalStateException("analytics batch upload failed with HTTP " + response.statusCode());
            }
            synchronized (lock) {
                List<String> events = queueLocked();
                // Events tracked meanwhile stay; only the batch that went out is removed.
                for (String event : batch) events.remove(event);
                saveLocked(events);
            }
            sent += batch.size();
        }
    }

    /**
     * Copies into an insertion-ordered map, so the caller's map is not modified and the added key
     * replaces any value the caller gave for it.
     */
    private static Map<String, Object> with(Map<String, Object> properties, String key, Object value) {
        Map<String, Object> result = new LinkedHashMap<>(properties);
        result.put(key, value);
        return result;
    }

    /**
     * Callers must hold the lock; the store is read only on first use, and after that the
     * in-memory list is the working copy.
     */
    private List<String> queueLocked() {
        if (queue == null) queue = new ArrayList<>(queueStore.load());
        return queue;
    }

    /**
     * Callers must hold the lock; the given list becomes the in-memory queue and is written
     * through the store.
     */
    private void saveLocked(List<String> events) {
        queue = events;
        queueStore.save(events);
    }

    /**
     * Callers must hold the lock; reads the stored id once, and on a fresh installation generates
     * a random id and saves it before first use, so later runs reuse the same id.
     */
    private String anonymousIdLocked() {
        if (anonymousId == null) {
            String stored = anonymousIdStore.load();
            if (stored == null) {
                stored = UUID.randomUUID().toString();
                anonymousIdStore.save(stored);
            }
            anonymousId = stored;
        }
        return anonymousId;
    }
}
