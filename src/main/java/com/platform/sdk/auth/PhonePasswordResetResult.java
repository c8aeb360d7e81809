/*
 * Password-reset outcome parsed from JSON after forbidden and opaque credential keys are rejected.
 * It requires reset to be true, reauthentication_required to be true, a completed
 * revocation_status, and a sessions_revoked count of zero or more. The reset flag is checked but
 * not stored.
 */
package com.platform.sdk.auth;

import com.platform.sdk.core.PlatformJson;

public final class PhonePasswordResetResult {
    private final boolean reauthenticationRequired;
    private final String revocationStatus;
    private final long sessionsRevoked;

    private PhonePasswordResetResult(
            boolean reauthenticationRequired,
            String revocationStatus,
            long sessionsRevoked) {
        // Only true is accepted, so every instance reports that reauthentication is required.
        if (!reauthenticationRequired) {
            throw new IllegalArgumentException(
                    "reauthentication_required must be true");
        }
        // Zero revoked sessions is valid; only a negative count throws.
        if (sessionsRevoked < 0) {
            throw new IllegalArgumentException("sessions_revoked is invalid");
        }
        this.reauthenticationRequired = true;
        this.revocationStatus = revocationStatus;
        this.sessionsRevoked = sessionsRevoked;
    }

    public boolean reauthenticationRequired() {
        return reauthenticationRequired;
    }

    public String revocationStatus() {
        return revocationStatus;
    }

    public long sessionsRevoked() {
        return sessionsRevoked;
    }

    static PhonePasswordResetResult fromJson(String json) {
        PhoneAuthResponseValidation.rejectForbiddenCredentialFields(json);
        PhoneAuthResponseValidation.rejectOpaqueCredentialFields(json);
        // This check runs before any constructor argument is read, so a false or missing reset
        // fails first.
        if (!PlatformJson.requiredBoolean(json, "reset")) {
            throw new IllegalArgumentException("reset must be true");
        }
        // requireCompleted always yields "completed" on success, so revocationStatus is always
        // that literal.
        return new PhonePasswordResetResult(
                PlatformJson.requiredBoolean(
                        json,
                        "reauthentication_required"),
                PhoneAuthResponseValidation.requireCompleted(json),
                PlatformJson.requiredLong(json, "sessions_revoked"));
    }
}
