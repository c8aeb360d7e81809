/*
 * Builds a validated request for a realtime grant. The Builder collects values unchecked, and
 * build() runs all checks in the private constructor, so an invalid request throws there and never
 * exists.
 */
package com.platform.sdk.ai;

import java.util.Objects;

/** Asks for a realtime grant for one capability of a scene, from one device. */
public final class RealtimeGrantRequest {
    private final String sceneCode;
    private final String deviceId;
    private final String requestId;
    private final String idempotencyKey;
    private final String capabilityCode;
    private final RealtimeSessionOptions options;

    private RealtimeGrantRequest(Builder builder) {
        // Fields are checked in this order, so the exception names the first missing one. For
        // example, if both sceneCode and deviceId are missing, the message is "sceneCode is
        // required".
        this.sceneCode = required(builder.sceneCode, "sceneCode");
        this.deviceId = required(builder.deviceId, "deviceId");
        this.requestId = required(builder.requestId, "requestId");
        this.idempotencyKey = required(builder.idempotencyKey, "idempotencyKey");
        this.capabilityCode = required(builder.capabilityCode, "capabilityCode");
        // The membership test runs only after the code is known to be non-blank. The code must be
        // one of the three in RealtimeCapabilityCode.
        if (!RealtimeCapabilityCode.isValid(capabilityCode)) {
            throw new IllegalArgumentException("capabilityCode is not a realtime capability");
        }
        // With no options set, an empty options object is used, so options() never returns null.
        this.options = builder.options == null ? RealtimeSessionOptions.builder().build() : builder.options;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String sceneCode() { return sceneCode; }
    public String deviceId() { return deviceId; }
    public String requestId() { return requestId; }
    public String idempotencyKey() { return idempotencyKey; }
    public String capabilityCode() { return capabilityCode; }
    public RealtimeSessionOptions options() { return options; }

    /**
     * Whitespace-only values are rejected because of trim. The value is returned untrimmed, so " a
     * " is kept as " a ".
     */
    private static String required(String value, String name) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException(name + " is required");
        }
        return value;
    }

    public static final class Builder {
        private String sceneCode;
        private String deviceId;
        private String requestId;
        private String idempotencyKey;
        private String capabilityCode;
        private RealtimeSessionOptions options;

        public Builder sceneCode(String sceneCode) { this.sceneCode = sceneCode; return this; }
        public Builder deviceId(String deviceId) { this.deviceId = deviceId; return this; }
        public Builder requestId(String requestId) { this.requestId = requestId; return this; }
        public Builder idempotencyKey(String idempotencyKey) { this.idempotencyKey = idempotencyKey; return this; }
        public Builder capabilityCode(String capabilityCode) { this.capabilityCode = capabilityCode; return this; }
        /**
         * A null argument is refused when set. The only way to reach the default options is to
         * never call this method.
         */
        public Builder options(RealtimeSessionOptions options) { this.options = Objects.requireNonNull(options, "options"); return this; }

        /**
         * All validation happens here, through the constructor. The Builder's setters, apart from
         * options, accept anything.
         */
        public RealtimeGrantRequest build() {
            return new RealtimeGrantRequest(this);
        }
    }
}
