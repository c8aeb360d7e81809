package com.platform.sdk.lingban;

import com.platform.sdk.commerce.CommerceClient;
import com.platform.sdk.commerce.CommerceModels;
import com.platform.sdk.core.PlatformAppAttestationProvider;
import com.platform.sdk.core.PlatformEnvironmentManifest;
import com.platform.sdk.core.PlatformHttpClient;
import com.platform.sdk.core.PlatformSdkConfig;

import java.util.Objects;

/**
 * The Pelvania product's entry to the platform: its SDK config and its commerce calls, each made
 * with the tokens of the session current at call time.
 */
public final class LingbanProductClient {
    private final CommerceClient commerce;

    public LingbanProductClient(
        PlatformSdkConfig config,
        PlatformHttpClient http,
        LingbanNativeAccountSessionProvider sessions,
        PlatformAppAttestationProvider attestation
    ) {
        Objects.requireNonNull(sessions, "sessions");
        this.commerce = new CommerceClient(config, http, () -> sessions.currentAccessTokens().accessToken(), attestation);
    }

    /** The Pelvania Android app's config in the given environment. */
    public static PlatformSdkConfig config(PlatformEnvironmentManifest manifest, String installationId) {
        return PlatformSdkConfig.builder()
            .productId("pelvania")
            .clientId("pelvania-android")
            .appId("pelvania-android")
            .installationId(installationId)
            .environment(manifest)
            .build();
    }

    public CommerceClient commerce() {
        return commerce;
    }

    public CommerceModels.Subscription subscription() {
        return commerce.subscription();
    }

    public CommerceModels.Subscription cancelSubscription(String reason, String idempotencyKey) {
        return commerce.cancelSubscription(reason, idempotencyKey);
    }

    public CommerceModels.MembershipQuote quoteMembershipChange(String targetSkuId, String idempotencyKey) {
        return commerce.quoteMembershipChange(targetSkuId, idempotencyKey);
    }

    /** Turns a quote into an order paid through the channel. */
    public CommerceModels.OrderResult changeMembership(String quoteId, String channel, String idempotencyKey) {
        return commerce.createMembershipChangeOrder(quoteId, channel, idempotencyKey);
    }
}
