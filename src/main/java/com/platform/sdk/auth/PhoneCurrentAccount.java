/*
 * Read-only view of the signed-in account, built only by fromJson. The constructor stores values
 * without checks, so fromJson is the only validation. It rejects forbidden and opaque credential
 * keys, requires identity_domain to be exactly "phone", and requires all six stored fields to be
 * present.
 */
package com.platform.sdk.auth;

import com.platform.sdk.core.PlatformJson;

public final class PhoneCurrentAccount {
    private final String accountId;
    private final String lifecycleStatus;
    private final String authStage;
    private final boolean requiresPasswordSetup;
    private final String sessionId;
    private final String endpointId;

    private PhoneCurrentAccount(
            String accountId,
            String lifecycleStatus,
            String authStage,
            boolean requiresPasswordSetup,
            String sessionId,
            String endpointId) {
        this.accountId = accountId;
        this.lifecycleStatus = lifecycleStatus;
        this.authStage = authStage;
        this.requiresPasswordSetup = requiresPasswordSetup;
        this.sessionId = sessionId;
        this.endpointId = endpointId;
    }

    public String accountId() {
        return accountId;
    }

    public String lifecycleStatus() {
        return lifecycleStatus;
    }

    public String authStage() {
        return authStage;
    }

    public boolean requiresPasswordSetup() {
        return requiresPasswordSetup;
    }

    public String sessionId() {
        return sessionId;
    }

    public String endpointId() {
        return endpointId;
    }

    static PhoneCurrentAccount fromJson(String json) {
        // Both credential checks apply, so a session_token or setup_access_token at the root or in
        // a nested object rejects the whole response.
        PhoneAuthResponseValidation.rejectForbiddenCredentialFields(json);
        PhoneAuthResponseValidation.rejectOpaqueCredentialFields(json);
        // identity_domain is checked here but not stored.
        if (!"phone".equals(PlatformJson.requiredString(json, "identity_domain"))) {
            throw new IllegalArgumentException("identity_domain must be phone");
        }
        // Each field comes straight from PlatformJson without trimming or length checks; a missing
        // field makes the required getter fail.
        return new PhoneCurrentAccount(
                PlatformJson.requiredString(json, "account_id"),
                PlatformJson.requiredString(json, "account_lifecycle_status"),
                PlatformJson.requiredString(json, "auth_stage"),
                PlatformJson.requiredBoolean(json, "requires_password_setup"),
                PlatformJson.requiredString(json, "session_id"),
                PlatformJson.requiredString(json, "endpoint_id"));
    }
}
