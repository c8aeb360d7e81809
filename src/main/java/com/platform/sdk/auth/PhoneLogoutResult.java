/*
 * Logout outcome parsed from JSON. Forbidden and opaque credential keys are rejected first. The
 * constructor then requires revoked to be true, a scope of current_session or all_endpoints, a
 * completed revocation_status, and a revoked_count of zero or more.
 */
package com.platform.sdk.auth;

import com.platform.sdk.core.PlatformJson;

public final class PhoneLogoutResult {
    private final boolean revoked;
    private final String scope;
    private final String revocationStatus;
    private final long revokedCount;

    private PhoneLogoutResult(
            boolean revoked,
            String scope,
            String revocationStatus,
            long revokedCount) {
        // A false value throws, so every instance reports revoked as true.
        if (!revoked) {
            throw new IllegalArgumentException("revoked must be true");
        }
        // Scope must be exactly one of the two literals; any other value or casing throws.
        if (!"current_session".equals(scope)
                && !"all_endpoints".equals(scope)) {
            throw new IllegalArgumentException("logout scope is invalid");
        }
        // Zero is accepted, for example when nothing was left to revoke; only negative counts
        // throw.
        if (revokedCount < 0) {
            throw new IllegalArgumentException("revoked_count is invalid");
        }
        this.revoked = true;
        this.scope = scope;
        this.revocationStatus = revocationStatus;
        this.revokedCount = revokedCount;
    }

    public boolean revoked() {
        return revoked;
    }

    public String scope() {
        return scope;
    }

    public String revocationStatus() {
        return revocationStatus;
    }

    public long revokedCount() {
        return revokedCount;
    }

    static PhoneLogoutResult fromJson(String json) {
        PhoneAuthResponseValidation.rejectForbiddenCredentialFields(json);
        PhoneAuthResponseValidation.rejectOpaqueCredentialFields(json);
        // Arguments are evaluated left to right, so revoked, scope and the revocation_status check
        // are read and can fail before revoked_count is read.
        return new PhoneLogoutResult(
                PlatformJson.requiredBoolean(json, "revoked"),
                PlatformJson.requiredString(json, "scope"),
                PhoneAuthResponseValidation.requireCompleted(json),
                PlatformJson.requiredLong(json, "revoked_count"));
    }
}
