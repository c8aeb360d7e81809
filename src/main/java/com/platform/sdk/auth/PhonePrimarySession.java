/*
 * Primary session credential parsed from the session object of a sign-in response. fromJson
 * rejects forbidden keys but not the opaque ones, because session_token is expected here. It then
 * requires token_type Bearer and an assurance object. The constructor enforces length ranges, a
 * positive lifetime, an ISO-8601 expiry, level aal1 and exactly one method, either sms_otp or
 * password.
 */
package com.platform.sdk.auth;

import com.platform.sdk.core.PlatformJson;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PhonePrimarySession {
    private final String sessionToken;
    private final String sessionId;
    private final long expiresIn;
    private final String expiresAt;
    private final String assuranceLevel;
    private final List<String> assuranceMethods;

    private PhonePrimarySession(
            String sessionToken,
            String sessionId,
            long expiresIn,
            String expiresAt,
            String assuranceLevel,
            List<String> assuranceMethods) {
        // The token must be 16 to 4096 characters and the id 1 to 256 characters, both measured
        // after trimming, and the trimmed values are stored.
        this.sessionToken = required(sessionToken, "sessionToken", 16, 4096);
        this.sessionId = required(sessionId, "sessionId", 1, 256);
        // A lifetime of 0 or any negative value throws; 1 is the smallest accepted.
        if (expiresIn < 1) {
            throw new IllegalArgumentException("expiresIn must be positive");
        }
        this.expiresIn = expiresIn;
        // The trimmed value is parsed only to validate the Instant format; the parsed result is
        // discarded.
        Instant.parse(required(expiresAt, "expiresAt", 1, 128));
        this.expiresAt = expiresAt;
        // The level must be exactly "aal1"; any other level, or null, throws.
        if (!"aal1".equals(assuranceLevel)) {
            throw new IllegalArgumentException("assuranceLevel must be aal1");
        }
        this.assuranceLevel = assuranceLevel;
        // Exactly one method is allowed. ["sms_otp"] passes, while ["sms_otp","password"] fails on
        // size and ["totp"] fails on value.
        if (assuranceMethods.size() != 1
                || (!"sms_otp".equals(assuranceMethods.get(0))
                        && !"password".equals(assuranceMethods.get(0)))) {
            throw new IllegalArgumentException(
                    "Phone phase one requires one aal1 assurance method");
        }
        // The methods are copied before being wrapped, so later changes to the caller's list do
        // not reach this object.
        this.assuranceMethods = Collections.unmodifiableList(
                new ArrayList<>(assuranceMethods));
    }

    public String sessionToken() {
        return sessionToken;
    }

    public String sessionId() {
        return sessionId;
    }

    public long expiresIn() {
        return expiresIn;
    }

    public String expiresAt() {
        return expiresAt;
    }

    public String assuranceLevel() {
        return assuranceLevel;
    }

    public List<String> assuranceMethods() {
        return assuranceMethods;
    }

    static PhonePrimarySession fromJson(String json) {
        PhoneAuthResponseValidation.rejectForbiddenCredentialFields(json);
        // token_type is checked but not stored.
        if (!"Bearer".equals(
                PlatformJson.requiredString(json, "token_type"))) {
            throw new IllegalArgumentException("token_type must be Bearer");
        }
        // assurance must be present as an object; level and methods are read from it rather than
        // from the session root.
        String assurance = PlatformJson.requiredObject(json, "assurance");
        return new PhonePrimarySession(
                PlatformJson.requiredString(json, "session_token"),
                PlatformJson.requiredString(json, "session_id"),
                PlatformJson.requiredLong(json, "expires_in"),
                PlatformJson.requiredString(json, "expires_at"),
                PlatformJson.requiredString(assurance, "level"),
                PlatformJson.stringArray(assurance, "methods"));
    }

    private static String required(
            String value,
            String name,
            int min,
            int max) {
        // Length is measured after trimming, so "  abc  " counts as 3 and fails a minimum of 16.
        if (value == null
                || value.trim().length() < min
                || value.trim().length() > max) {
            throw new IllegalArgumentException(name + " has invalid length");
        }
        return value.trim();
    }
}
