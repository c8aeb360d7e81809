/*
 * Fetches the configured product's capability snapshot with a GET to the BFF and maps it into a
 * CapabilitySnapshot. The product id phone switches get onto a strict path: account-bound headers
 * without attestation, exact key sets, a single fixed meeting_realtime capability with unknown
 * quota and a deny policy, and a lifetime of at most 300 seconds. Other products get attested
 * headers and looser field checks, and they must supply tier_code. Non-2xx statuses throw
 * PlatformSdkException, while the content checks written here throw IllegalArgumentException.
 */
package com.platform.sdk.ai;

import com.platform.sdk.core.PlatformAccessTokenProvider;
import com.platform.sdk.core.PlatformAppAttestationProvider;
import com.platform.sdk.core.PlatformHttpClient;
import com.platform.sdk.core.PlatformRequest;
import com.platform.sdk.core.PlatformRequestHeaders;
import com.platform.sdk.core.PlatformResponse;
import com.platform.sdk.core.PlatformSdkConfig;
import com.platform.sdk.core.PlatformSdkException;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class CapabilitySnapshotClient {
    private final PlatformSdkConfig config;
    private final PlatformHttpClient http;
    private final PlatformAccessTokenProvider accessTokens;
    private final PlatformAppAttestationProvider attestation;

    /**
     * Without an attestation provider the client uses PlatformAppAttestationProvider.NONE; for
     * product phone the provider is never consulted, because that path builds account-bound
     * headers.
     */
    public CapabilitySnapshotClient(
            PlatformSdkConfig config,
            PlatformHttpClient http,
            PlatformAccessTokenProvider accessTokens
    ) {
        this(config, http, accessTokens, PlatformAppAttestationProvider.NONE);
    }

    public CapabilitySnapshotClient(
            PlatformSdkConfig config,
            PlatformHttpClient http,
            PlatformAccessTokenProvider accessTokens,
            PlatformAppAttestationProvider attestation
    ) {
        this.config = config;
        this.http = http;
        this.accessTokens = accessTokens;
        this.attestation = attestation;
    }

    public CapabilitySnapshot get() {
        boolean phone = "phone".equals(config.productId());
        // Both header builders fetch the access token on every get call and use the
        // capabilities.read label; only the non-phone branch passes the attestation provider.
        Map<String, String> headers = phone
                ? PlatformRequestHeaders.accountBoundJson(config, accessTokens.accessToken(), "capabilities.read")
                : PlatformRequestHeaders.authenticatedJson(
                config,
                accessTokens.accessToken(),
                attestation,
                "capabilities.read"
        );
        PlatformResponse response = http.execute(new PlatformRequest(
                "GET",
                config.resolveBffPath("mobile/v1/products/" + config.productId() + "/capabilities"),
                headers,
                ""
        ));
        // Any status outside 200 to 299 throws; request_id and trace_id are read with the optional
        // stringField accessor rather than requiredString.
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            throw new PlatformSdkException(
                    response.statusCode(),
                    "CAPABILITY_SNAPSHOT_HTTP_" + response.statusCode(),
                    "capability snapshot request failed",
                    AiJson.stringField(response.body(), "request_id"),
                    AiJson.stringField(response.body(), "trace_id")
            );
        }
        // For phone the root must hold exactly these six keys, checked before any field is read,
        // so tier_code or any extra field rejects the snapshot.
        if (phone) {
            requireExactKeys(response.body(), Set.of(
                    "snapshot_version",
                    "product_id",
                    "feature_codes",
                    "ai_capabilities",
                    "evaluated_at",
                    "expires_at"
            ), "Phone capability snapshot");
        }

        String productId = AiJson.requiredString(response.body(), "product_id");
        // The snapshot must belong to the configured product; this mismatch check applies to every
        // product, not just phone.
        if (!config.productId().equals(productId)) {
            throw new IllegalArgumentException("capability snapshot product_id mismatch");
        }
        String snapshotVersion = AiJson.requiredString(response.body(), "snapshot_version");
        // The 64 limit counts UTF-16 chars through length(), not code points.
        if (phone && snapshotVersion.length() > 64) {
            throw new IllegalArgumentException("Phone capability snapshot version is too long");
        }
        List<String> featureCodes = AiJson.stringArray(response.body(), "feature_codes");
        // For phone the feature list must be exactly one entry, meeting_realtime; an empty list or
        // an added feature fails.
        if (phone && !List.of("meeting_realtime").equals(featureCodes)) {
            throw new IllegalArgumentException("Phone capability snapshot feature set has drifted");
        }
        List<AiCapabilityAvailability> capabilities = new ArrayList<>();
        List<String> capabilityObjects = AiJson.objectArray(response.body(), "ai_capabilities");
        if (phone && capabilityObjects.size() != 1) {
            throw new IllegalArgumentException("Phone capability snapshot must expose meeting_realtime only");
        }
        for (String value : capabilityObjects) {
            String capabilityCode = AiJson.requiredString(value, "capability_code");
            boolean available = AiJson.requiredBoolean(value, "available");
            if (phone && !"meeting_realtime".equals(capabilityCode)) {
                throw new IllegalArgumentException("unsupported Phone phase-one capability snapshot");
            }
            if (phone) {
                // The allowed keys depend on available: an available entry has exactly four keys,
                // and an unavailable one must also carry reason_code, so available false without
                // reason_code fails here.
                requireExactKeys(
                        value,
                        available
                                ? Set.of("capability_code", "available", "quota_state", "depletion_policy")
                                : Set.of(
                                "capability_code",
                                "available",
                                "quota_state",
                                "depletion_policy",
                                "reason_code"
                        ),
                        "Phone capability"
                );
            }
            String quotaState = AiJson.requiredString(value, "quota_state");
            String depletionPolicy = AiJson.requiredString(value, "depletion_policy");
            String reasonCode = AiJson.stringField(value, "reason_code");
            if (phone) {
                // Phone snapshots may not expose live quota: quota_state must be unknown and
                // depletion_policy must be deny.
                if (!"unknown".equals(quotaState) || !"deny".equals(depletionPolicy)) {
                    throw new IllegalArgumentException("Phone capability snapshot exposes runtime quota state");
                }
                // For phone, reason_code must be absent when the capability is available and
                // exactly entitlement_not_active when it is not.
                if (available) {
                    if (reasonCode != null) {
                        throw new IllegalArgumentException("available Phone capability must not include reason_code");
                    }
                } else if (!"entitlement_not_active".equals(AiJson.requiredString(value, "reason_code"))) {
                    throw new IllegalArgumentException("unavailable Phone capability has an invalid reason_code");
                }
            }
            capabilities.add(new AiCapabilityAvailability(
                    capabilityCode,
                    available,
                    quotaState,
                    depletionPolicy,
                    reasonCode
            ));
        }
        String evaluatedAt = AiJson.requiredString(response.body(), "evaluated_at");
        String expiresAt = AiJson.requiredString(response.body(), "expires_at");
        // Only phone enforces a lifetime; other products' timestamps are stored as received,
        // without parsing.
        if (phone) {
            validatePhoneTtl(evaluatedAt, expiresAt);
        }
        // tier_code is required for non-phone products and is null for phone, whose exact key set
        // excludes it.
        return new CapabilitySnapshot(
                snapshotVersion,
                productId,
                phone ? null : AiJson.requiredString(response.body(), "tier_code"),
                featureCodes,
                capabilities,
                evaluatedAt,
                expiresAt
        );
    }

    /**
     * Both timestamps must parse as ISO-8601 instants, and the lifetime must be above zero and at
     * most 300 seconds. An expiry exactly 300 seconds after evaluation passes, while 301 seconds
     * or equal timestamps fail.
     */
    private static void validatePhoneTtl(String evaluatedAt, String expiresAt) {
        try {
            Duration duration = Duration.between(Instant.parse(evaluatedAt), Instant.parse(expiresAt));
            if (duration.isZero() || duration.isNegative() || duration.compareTo(Duration.ofSeconds(300)) > 0) {
                throw new IllegalArgumentException("Phone capability snapshot TTL is outside the allowed range");
            }
        } catch (RuntimeException exception) {
            // The range error is rethrown by matching its message text, so that message and this
            // comparison must change together. Every other runtime failure, such as an unparsable
            // timestamp, is rewrapped as a timestamps-invalid error with the cause attached.
            if (exception instanceof IllegalArgumentException
                    && "Phone capability snapshot TTL is outside the allowed range".equals(exception.getMessage())) {
                throw exception;
            }
            throw new IllegalArgumentException("Phone capability snapshot timestamps are invalid", exception);
        }
    }

    /**
     * Compares key sets exactly and rejects duplicate keys by comparing list and set sizes: keys
     * a, a, b give a set of 2 against a list of 3, so they fail even if the set matches.
     */
    private static void requireExactKeys(String object, Set<String> expected, String label) {
        List<String> actualKeys = AiJson.objectKeys(object);
        Set<String> actual = new HashSet<>(actualKeys);
        if (actual.size() != actualKeys.size() || !expected.equals(actual)) {
            throw new IllegalArgumentException(label + " fields are not exact");
        }
    }
}
