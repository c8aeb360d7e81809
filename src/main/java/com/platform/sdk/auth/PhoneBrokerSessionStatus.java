/*
 * Holds a broker session's state parsed from JSON after forbidden keys are rejected. The
 * constructor requires both timestamps, when present, to parse as Instant values in ISO-8601 UTC
 * form, and requires an expiry whenever the session is active. Inactive sessions may carry no
 * timestamps at all.
 */
package com.platform.sdk.auth;

import com.platform.sdk.core.PlatformJson;

import java.time.Instant;

public final class PhoneBrokerSessionStatus {
    private final boolean active;
    private final String tokenId;
    private final String expiresAt;
    private final String revokedAt;

    private PhoneBrokerSessionStatus(
            boolean active,
            String tokenId,
            String expiresAt,
            String revokedAt) {
        this.active = active;
        this.tokenId = tokenId;
        if (expiresAt != null) {
            // The parsed Instant is discarded; the call only validates the format and throws a
            // DateTimeParseException on malformed text.
            Instant.parse(expiresAt);
        }
        if (revokedAt != null) {
            Instant.parse(revokedAt);
        }
        // An inactive session passes with no expiresAt; an active one without it throws.
        if (active && expiresAt == null) {
            throw new IllegalArgumentException(
                    "active Broker session requires expires_at");
        }
        this.expiresAt = expiresAt;
        this.revokedAt = revokedAt;
    }

    public boolean active() {
        return active;
    }

    public String tokenId() {
        return tokenId;
    }

    public String expiresAt() {
        return expiresAt;
    }

    public String revokedAt() {
        return revokedAt;
    }

    static PhoneBrokerSessionStatus fromJson(String json) {
        PhoneAuthResponseValidation.rejectForbiddenCredentialFields(json);
        // token_id is required but has no length or format check; the two timestamps may be absent
        // and then stay null.
        return new PhoneBrokerSessionStatus(
                PlatformJson.requiredBoolean(json, "active"),
                PlatformJson.requiredString(json, "token_id"),
                PlatformJson.stringField(json, "expires_at"),
                PlatformJson.stringField(json, "revoked_at"));
    }
}
