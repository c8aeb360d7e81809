package com.platform.sdk.analytics;

import com.platform.sdk.core.PlatformAppAttestationRequest;
import com.platform.sdk.core.PlatformHttpClient;
import com.platform.sdk.core.PlatformRequest;
import com.platform.sdk.core.PlatformRequestHeaders;
import com.platform.sdk.core.PlatformResponse;
import com.platform.sdk.core.PlatformSdkConfig;

import java.util.Map;
import java.util.Objects;

/** Posts event batches to the analytics endpoint with the analytics session's credential. */
public final class PlatformAnalyticsTransport {
    static final String OPERATION = "analytics.events.batch";

    private final PlatformSdkConfig config;
    private final PlatformHttpClient http;

    public PlatformAnalyticsTransport(PlatformSdkConfig config, PlatformHttpClient http) {
        this.config = Objects.requireNonNull(config, "config");
        this.http = Objects.requireNonNull(http, "http");
    }

    /**
     * The batch id doubles as the idempotency key, so a retried batch is not counted twice. An
     * attestation is sent when the provider gives one.
     */
    PlatformResponse send(AnalyticsConfig analytics, String credential, String batchId, String body) {
        Map<String, String> headers = PlatformRequestHeaders.json(config);
        headers.put("Authorization", "Bearer " + credential);
        headers.put("Idempotency-Key", batchId);
        String attestation = analytics.appAttestationProvider()
            .attestationFor(new PlatformAppAttestationRequest(config, OPERATION));
        if (attestation != null && !attestation.trim().isEmpty()) {
            headers.put("X-Platform-App-Attestation", attestation.trim());
        }
        return http.execute(new PlatformRequest("POST", analytics.endpointUrl(), headers, body));
    }
}
