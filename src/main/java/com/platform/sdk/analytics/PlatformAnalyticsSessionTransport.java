/*
 * Posts the account's access token with the installation's anonymous id, app version and platform
 * to the sessions path. It turns the JSON reply into a Session holding the session id, the upload
 * credential and the runtime policy. A non-2xx status or an unusable body ends in
 * PlatformSdkException instead of a partial Session.
 */
package com.platform.sdk.analytics;

import com.platform.sdk.core.PlatformHttpClient;
import com.platform.sdk.core.PlatformJson;
import com.platform.sdk.core.PlatformRequest;
import com.platform.sdk.core.PlatformRequestHeaders;
import com.platform.sdk.core.PlatformResponse;
import com.platform.sdk.core.PlatformSdkConfig;
import com.platform.sdk.core.PlatformSdkException;

import java.util.Map;
import java.util.Objects;

/**
 * Opens an analytics session for the signed-in account: the account's access token buys an
 * upload credential and the runtime policy for this installation.
 */
public final class PlatformAnalyticsSessionTransport {
    private final PlatformSdkConfig config;
    private final PlatformHttpClient http;

    public PlatformAnalyticsSessionTransport(PlatformSdkConfig config, PlatformHttpClient http) {
        this.config = Objects.requireNonNull(config, "config");
        this.http = Objects.requireNonNull(http, "http");
    }

    /**
     * A null or blank token fails before any request is made.
     */
    Session open(String accessToken, String anonymousId, String appVersion, String platform) {
        if (accessToken == null || accessToken.trim().isEmpty()) throw new IllegalStateException("accessToken is required");
        Map<String, String> headers = PlatformRequestHeaders.json(config);
        headers.put("Authorization", "Bearer " + accessToken);
        // The body is assembled by hand, with each value passed through PlatformJson.escape before
        // it is placed in quotes.
        String body = "{\"anonymous_id\":\"" + PlatformJson.escape(anonymousId)
            + "\",\"app_version\":\"" + PlatformJson.escape(appVersion)
            + "\",\"platform\":\"" + PlatformJson.escape(platform) + "\"}";
        PlatformResponse response = http.execute(new PlatformRequest(
            "POST", config.resolveBffPath("mobile/v1/analytics/sessions"), headers, body));
        // Any status outside 200 to 299 is reported with a code built from it, e.g.
        // ANALYTICS_SESSION_HTTP_403.
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            throw new PlatformSdkException(response.statusCode(), "ANALYTICS_SESSION_HTTP_" + response.statusCode(),
                "Analytics session request failed", "", "");
        }
        try {
            String json = response.body();
            String policy = PlatformJson.requiredObject(json, "policy");
            // A missing max_batch_events falls back to DEFAULT_MAX_BATCH_EVENTS (50); a value
            // beyond int range fails in toIntExact, and a zero or negative one fails in the policy
            // constructor.
            Long maxBatch = PlatformJson.longField(policy, "max_batch_events");
            return new Session(
                PlatformJson.requiredString(json, "session_id"),
                PlatformJson.requiredString(json, "analytics_token"),
                new AnalyticsRuntimePolicy(
                    PlatformJson.requiredBoolean(policy, "collection_enabled"),
                    PlatformJson.requiredBoolean(policy, "upload_enabled"),
                    maxBatch == null ? AnalyticsRuntimePolicy.DEFAULT_MAX_BATCH_EVENTS : Math.toIntExact(maxBatch)));
        } catch (RuntimeException invalid) {
            // Every runtime failure while reading the body, including missing fields and the
            // batch-size failures above, is reported as 502, so callers see one code for a
            // malformed reply.
            throw new PlatformSdkException(502, "INVALID_ANALYTICS_SESSION_RESPONSE", "Analytics session response is invalid", "", "");
        }
    }

    /**
     * Package-private holder for one parsed reply; AnalyticsClient reads its credential and
     * policy.
     */
    static final class Session {
        final String sessionId;
        final String credential;
        final AnalyticsRuntimePolicy policy;

        Session(String sessionId, String credential, AnalyticsRuntimePolicy policy) {
            this.sessionId = sessionId;
            this.credential = credential;
            this.policy = policy;
        }
    }
}
