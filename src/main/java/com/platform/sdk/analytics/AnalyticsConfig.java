/*
 * Holds the immutable settings that every analytics event and upload reads: the identifying
 * strings, the upload URL, and the credential, policy and attestation providers. A Builder
 * collects values in any order, and build validates them all at once and throws on the first
 * missing one, so a constructed config never has a null or blank required field.
 */
package com.platform.sdk.analytics;

import com.platform.sdk.core.PlatformAppAttestationProvider;

import java.net.URI;
import java.util.Objects;

/** Who sends analytics (app, product, client, platform), where batches go, and their providers. */
public final class AnalyticsConfig {
    private final String appId;
    private final String appVersion;
    private final String productId;
    private final String clientId;
    private final URI endpointUrl;
    private final String platform;
    private final AnalyticsCredentialProvider credentialProvider;
    private final AnalyticsPolicyProvider policyProvider;
    private final PlatformAppAttestationProvider appAttestationProvider;

    private AnalyticsConfig(Builder builder) {
        // required rejects null and all-space values but keeps the value untrimmed, so " app " is
        // stored with its spaces.
        appId = required(builder.appId, "appId");
        appVersion = required(builder.appVersion, "appVersion");
        productId = required(builder.productId, "productId");
        clientId = required(builder.clientId, "clientId");
        // The URL and both providers need only be non-null; a null one throws NullPointerException
        // naming the field.
        endpointUrl = Objects.requireNonNull(builder.endpointUrl, "endpointUrl");
        platform = required(builder.platform, "platform");
        credentialProvider = Objects.requireNonNull(builder.credentialProvider, "credentialProvider");
        policyProvider = Objects.requireNonNull(builder.policyProvider, "policyProvider");
        // An unset attestation provider falls back to NONE, so transports can call it without a
        // null check.
        appAttestationProvider = builder.appAttestationProvider == null
            ? PlatformAppAttestationProvider.NONE
            : builder.appAttestationProvider;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String appId() { return appId; }
    public String appVersion() { return appVersion; }
    public String productId() { return productId; }
    public String clientId() { return clientId; }
    public URI endpointUrl() { return endpointUrl; }
    public String platform() { return platform; }
    public AnalyticsCredentialProvider credentialProvider() { return credentialProvider; }
    public AnalyticsPolicyProvider policyProvider() { return policyProvider; }
    public PlatformAppAttestationProvider appAttestationProvider() { return appAttestationProvider; }

    /**
     * Throws IllegalArgumentException "<name> is required"; e.g. an empty appVersion fails as
     * "appVersion is required".
     */
    private static String required(String value, String name) {
        if (value == null || value.trim().isEmpty()) throw new IllegalArgumentException(name + " is required");
        return value;
    }

    /**
     * Mutable and unvalidated; each setter overwrites the previous value and returns the builder
     * for chaining, and one builder can build several configs.
     */
    public static final class Builder {
        private String appId;
        private String appVersion;
        private String productId;
        private String clientId;
        private URI endpointUrl;
        private String platform;
        private AnalyticsCredentialProvider credentialProvider;
        private AnalyticsPolicyProvider policyProvider;
        private PlatformAppAttestationProvider appAttestationProvider;

        public Builder appId(String value) { appId = value; return this; }
        public Builder appVersion(String value) { appVersion = value; return this; }
        public Builder productId(String value) { productId = value; return this; }
        public Builder clientId(String value) { clientId = value; return this; }
        public Builder endpointUrl(URI value) { endpointUrl = value; return this; }
        public Builder platform(String value) { platform = value; return this; }
        public Builder credentialProvider(AnalyticsCredentialProvider value) { credentialProvider = value; return this; }
        public Builder policyProvider(AnalyticsPolicyProvider value) { policyProvider = value; return this; }
        public Builder appAttestationProvider(PlatformAppAttestationProvider value) { appAttestationProvider = value; return this; }

        /**
         * All checks happen here, in field order, so appId is the one named when several values
         * are missing.
         */
        public AnalyticsConfig build() {
            return new AnalyticsConfig(this);
        }
    }
}
