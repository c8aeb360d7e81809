/*
 * Holds validated endpoint fields for phone auth requests and writes them as a JSON object in
 * which identity domain, product, app, endpoint type and platform are fixed literals. Instances
 * are made only through builder(config), which refuses configs not bound to phone, phone-android
 * and phone-account-android, and then Builder.build. The constructor trims and length-checks the
 * stored values. toJson always writes endpoint_id and writes app_version and region only when they
 * are present.
 */
package com.platform.sdk.auth;

import com.platform.sdk.core.PlatformJson;
import com.platform.sdk.core.PlatformSdkConfig;

import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

/** Endpoint context for Phone auth flows. */
public final class PhoneAuthEndpointContext {
    private final String endpointId;
    private final String appVersion;
    private final String region;

    private PhoneAuthEndpointContext(Builder builder) {
        // endpointId must be 1 to 160 characters after trimming. appVersion (up to 64) and region
        // (up to 32) become null when null or blank.
        endpointId = required(builder.endpointId, "endpointId", 160);
        appVersion = optional(builder.appVersion, "appVersion", 64);
        region = optional(builder.region, "region", 32);
    }

    public String endpointId() {
        return endpointId;
    }

    public String appVersion() {
        return appVersion;
    }

    public String region() {
        return region;
    }

    /**
     * Yields "phone-account-" followed by the UUID's 32 hex digits with hyphens removed, 14 + 32 =
     * 46 characters in all.
     */
    public static String newAccountBindingId() {
        return "phone-account-" + UUID.randomUUID()
                .toString()
                .replace("-", "")
                .toLowerCase(Locale.ROOT);
    }

    /**
     * Package-private. Only the variable values go through PlatformJson.escape, because the keys
     * are fixed. With appVersion null and region "eu", the output ends in ,"endpoint_id":"<escaped
     * id>","region":"eu"}.
     */
    String toJson() {
        StringBuilder builder = new StringBuilder()
                .append("{")
                .append("\"identity_domain\":\"phone\",")
                .append("\"product_id\":\"phone\",")
                .append("\"app_id\":\"phone-account-android\",")
                .append("\"endpoint_type\":\"phone_system\",")
                .append("\"platform\":\"android\",")
                .append("\"endpoint_id\":\"")
                .append(PlatformJson.escape(endpointId))
                .append('"');
        appendOptional(builder, "app_version", appVersion);
        appendOptional(builder, "region", region);
        return builder.append('}').toString();
    }

    public static Builder builder(PlatformSdkConfig config) {
        // The config is only checked, not stored; it gates who may obtain a builder.
        Objects.requireNonNull(config, "config");
        if (!"phone".equals(config.productId())
                || !"phone-android".equals(config.clientId())
                || !"phone-account-android".equals(config.appId())) {
            throw new IllegalArgumentException("Phone Account App binding is required");
        }
        return new Builder();
    }

    private static void appendOptional(
            StringBuilder builder,
            String name,
            String value) {
        // A null value writes nothing, so an absent optional field is left out of the JSON rather
        // than written as null.
        if (value != null) {
            builder.append(',')
                    .append('"')
                    .append(name)
                    .append("\":\"")
                    .append(PlatformJson.escape(value))
                    .append('"');
        }
    }

    private static String required(String value, String name, int max) {
        if (value == null || value.trim().isEmpty() || value.trim().length() > max) {
            throw new IllegalArgumentException(
                    name + " is required and must not exceed " + max);
        }
        return value.trim();
    }

    /**
     * Unlike required, blank input is allowed and becomes null; only an over-long trimmed value
     * throws.
     */
    private static String optional(String value, String name, int max) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        if (value.trim().length() > max) {
            throw new IllegalArgumentException(name + " is too long");
        }
        return value.trim();
    }

    /**
     * Setters store raw values without checks; all validation happens in build, and each build
     * call creates a new instance.
     */
    public static final class Builder {
        private String endpointId;
        private String appVersion;
        private String region;

        private Builder() {
        }

        public Builder endpointId(String value) {
            endpointId = value;
            return this;
        }

        public Builder appVersion(String value) {
            appVersion = value;
            return this;
        }

        public Builder region(String value) {
            region = value;
            return this;
        }

        public PhoneAuthEndpointContext build() {
            return new PhoneAuthEndpointContext(this);
        }
    }
}
