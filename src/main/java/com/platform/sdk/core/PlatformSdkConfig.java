/*
 * Holds the validated identity and endpoint settings for one SDK client and turns relative paths
 * into full URIs against its base URLs. A Builder collects values, one by one or from an
 * environment manifest, and build() runs the constructor, which checks every field and throws
 * IllegalArgumentException on the first bad one. Identity strings are required at build time. The
 * four URLs may be absent and are demanded, with IllegalStateException, only when a getter or
 * resolver needs them. Every field is final, so a built config does not change.
 */
package com.platform.sdk.core;

import java.net.URI;
import java.util.Objects;

public final class PlatformSdkConfig {
    private final String productId;
    private final String clientId;
    private final String appId;
    private final String installationId;
    private final String environment;
    private final URI bffBaseUrl;
    private final URI accountBaseUrl;
    private final URI issuerUrl;
    private final URI realtimeBaseUrl;
    private final String contractVersion;

    /**
     * Checks run in field order, so the first invalid field decides the message. The product and
     * client pairing is checked only after every field has passed its own check.
     */
    private PlatformSdkConfig(Builder builder) {
        productId = requireNonBlank(builder.productId, "productId");
        clientId = requireNonBlank(builder.clientId, "clientId");
        appId = requireNonBlank(builder.appId, "appId");
        // installationId is the only field stored trimmed: "  abcd1234 " is kept as "abcd1234",
        // which is 8 characters, the minimum. Other strings keep any surrounding spaces.
        installationId = requireBounded(builder.installationId, "installationId", 8, 128);
        environment = requireNonBlank(builder.environment, "environment");
        // The three HTTP endpoints must use https and the realtime endpoint must use wss. A null
        // URL is allowed here and stays null.
        bffBaseUrl = requireSchemeWhenPresent(builder.bffBaseUrl, "https", "bffBaseUrl");
        accountBaseUrl = requireSchemeWhenPresent(builder.accountBaseUrl, "https", "accountBaseUrl");
        issuerUrl = requireSchemeWhenPresent(builder.issuerUrl, "https", "issuerUrl");
        realtimeBaseUrl = requireSchemeWhenPresent(builder.realtimeBaseUrl, "wss", "realtimeBaseUrl");
        contractVersion = requireNonBlank(builder.contractVersion, "contractVersion");
        PlatformClientId.requireAllowedForProduct(productId, clientId);
    }

    public String productId() {
        return productId;
    }

    public String clientId() {
        return clientId;
    }

    public String appId() {
        return appId;
    }

    public String installationId() {
        return installationId;
    }

    public String environment() {
        return environment;
    }

    /**
     * A missing BFF URL is reported only here, not at build time.
     */
    public URI bffBaseUrl() {
        if (bffBaseUrl == null) {
            throw new IllegalStateException("bffBaseUrl is required for Client BFF");
        }
        return bffBaseUrl;
    }

    public URI accountBaseUrl() {
        if (accountBaseUrl == null) {
            throw new IllegalStateException("accountBaseUrl is required for Account Auth");
        }
        return accountBaseUrl;
    }

    /**
     * The path is not checked, unlike in resolveRealtimePath, so a path with "..", a query or a
     * fragment is appended as given.
     */
    public URI resolveBffPath(String path) {
        return resolvePath(bffBaseUrl(), path);
    }

    public URI resolveAccountPath(String path) {
        return resolvePath(accountBaseUrl(), path);
    }

    public URI realtimeBaseUrl() {
        if (realtimeBaseUrl == null) {
            throw new IllegalStateException("realtimeBaseUrl is required for AI realtime sessions");
        }
        return realtimeBaseUrl;
    }

    public URI resolveRealtimePath(String path) {
        URI parsed = URI.create(path);
        if (parsed.isAbsolute() || !path.startsWith("/") || path.startsWith("//")) {
            throw new IllegalArgumentException("realtime websocket target must be a platform-relative path");
        }
        // Dot-dot segments are rejected only in their raw form, so "/a/../b" and "/a/.." fail. A
        // query string is still allowed.
        if (parsed.getFragment() != null || parsed.getRawPath().contains("/../") || parsed.getRawPath().endsWith("/..")) {
            throw new IllegalArgumentException("realtime websocket path is invalid");
        }
        return resolvePath(realtimeBaseUrl(), path);
    }

    private static URI resolvePath(URI baseUrl, String path) {
        String base = baseUrl.toString();
        String prefix = base.endsWith("/") ? base : base + "/";
        String suffix = path.startsWith("/") ? path.substring(1) : path;
        return URI.create(prefix + suffix);
    }

    public URI issuerUrl() {
        if (issuerUrl == null) {
            throw new IllegalStateException("issuerUrl is required for OIDC");
        }
        return issuerUrl;
    }

    /**
     * Reads the issuerUrl field directly rather than through issuerUrl(), so a config without an
     * issuer does not raise "issuerUrl is required for OIDC" here. A null issuer is handed to
     * fromIssuer as is.
     */
    public OidcProviderMetadata oidcProviderMetadata() {
        return OidcProviderMetadata.fromIssuer(issuerUrl);
    }

    public String contractVersion() {
        return contractVersion;
    }

    public static Builder builder() {
        return new Builder();
    }

    private static String requireNonBlank(String value, String name) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException(name + " is required");
        }
        return value;
    }

    private static String requireBounded(String value, String name, int minLength, int maxLength) {
        // Blank input fails with "is required" before the length check, and the length is measured
        // after trimming.
        String normalized = requireNonBlank(value, name).trim();
        if (normalized.length() < minLength || normalized.length() > maxLength) {
            throw new IllegalArgumentException(
                name + " length must be between " + minLength + " and " + maxLength
            );
        }
        return normalized;
    }

    private static URI requireSchemeWhenPresent(URI value, String expectedScheme, String name) {
        if (value == null) {
            return null;
        }
        if (!expectedScheme.equalsIgnoreCase(value.getScheme()) || value.getHost() == null) {
            throw new IllegalArgumentException(name + " must use " + expectedScheme + " with a host");
        }
        // Paths and query strings are allowed; only user info and fragments are refused.
        if (value.getUserInfo() != null || value.getFragment() != null) {
            throw new IllegalArgumentException(name + " must not contain user info or fragment");
        }
        return value;
    }

    /**
     * The Builder is mutable and does no validation until build(), so fields may be set in any
     * order. build() may be called more than once, each time producing a new config from the
     * current values.
     */
    public static final class Builder {
        private String productId;
        private String clientId;
        private String appId;
        private String installationId;
        /**
         * These defaults apply when neither environment(manifest) nor the setters supply a value.
         */
        private String environment = "custom";
        private URI bffBaseUrl;
        private URI accountBaseUrl;
        private URI issuerUrl;
        private URI realtimeBaseUrl;
        private String contractVersion = "0.1.0";

        public Builder productId(String productId) {
            this.productId = productId;
            return this;
        }

        public Builder clientId(String clientId) {
            this.clientId = clientId;
            return this;
        }

        public Builder appId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder installationId(String installationId) {
            this.installationId = installationId;
            return this;
        }

        /**
         * Overwrites the environment, all four URLs and the contract version together with the
         * manifest's values. Setters called before this are lost, and setters called after it take
         * precedence. A manifest without an issuer leaves issuerUrl null.
         */
        public Builder environment(PlatformEnvironmentManifest manifest) {
            Objects.requireNonNull(manifest, "manifest");
            this.environment = manifest.environment();
            this.bffBaseUrl = manifest.bffBaseUrl();
            this.accountBaseUrl = manifest.accountBaseUrl();
            this.issuerUrl = manifest.optionalIssuerUrl().orElse(null);
            this.realtimeBaseUrl = manifest.realtimeBaseUrl();
            this.contractVersion = manifest.contractVersion();
            return this;
        }

        public Builder bffBaseUrl(URI bffBaseUrl) {
            this.bffBaseUrl = bffBaseUrl;
            return this;
        }

        public Builder accountBaseUrl(URI accountBaseUrl) {
            this.accountBaseUrl = accountBaseUrl;
            return this;
        }

        public Builder issuerUrl(URI issuerUrl) {
            this.issuerUrl = issuerUrl;
            return this;
        }

        public Builder realtimeBaseUrl(URI realtimeBaseUrl) {
            this.realtimeBaseUrl = realtimeBaseUrl;
            return this;
        }

        public Builder contractVersion(String contractVersion) {
            this.contractVersion = contractVersion;
            return this;
        }

        public PlatformSdkConfig build() {
            return new PlatformSdkConfig(this);
        }
    }
}
