/*
 * Parses and validates the result of a phone sign-in. fromJson first rejects forbidden keys and a
 * root session_token, then reads five required strings, the setup flag, an optional setup token
 * and lifetime, and optional session and deletion_recovery_access objects, each parsed by its own
 * class. The constructor accepts exactly three shapes: password setup, deletion recovery, or
 * account complete. Each shape fixes which of the setup token, session and recovery access must be
 * present or absent, so callers can branch on authStage and rely on those fields.
 */
package com.platform.sdk.auth;

import com.platform.sdk.core.PlatformJson;

public final class PhoneAuthenticationResult {
    private final String accountId;
    private final String endpointId;
    private final String accountLifecycleStatus;
    private final String authStage;
    private final String nextAction;
    private final boolean requiresPasswordSetup;
    private final String setupAccessToken;
    private final Long setupTokenExpiresIn;
    private final PhonePrimarySession session;
    private final PhoneDeletionRecoveryAccess deletionRecoveryAccess;

    private PhoneAuthenticationResult(
            String accountId,
            String endpointId,
            String accountLifecycleStatus,
            String authStage,
            String nextAction,
            boolean requiresPasswordSetup,
            String setupAccessToken,
            Long setupTokenExpiresIn,
            PhonePrimarySession session,
            PhoneDeletionRecoveryAccess deletionRecoveryAccess) {
        // These five values are trimmed and must be non-blank. The setup token, its lifetime and
        // the nested objects are stored as given and are checked only by the shape rules below.
        this.accountId = required(accountId, "accountId");
        this.endpointId = required(endpointId, "endpointId");
        this.accountLifecycleStatus = required(
                accountLifecycleStatus,
                "accountLifecycleStatus");
        this.authStage = required(authStage, "authStage");
        this.nextAction = required(nextAction, "nextAction");
        this.requiresPasswordSetup = requiresPasswordSetup;
        this.setupAccessToken = setupAccessToken;
        this.setupTokenExpiresIn = setupTokenExpiresIn;
        this.session = session;
        this.deletionRecoveryAccess = deletionRecoveryAccess;
        // When requiresPasswordSetup is true the setup shape is the only one allowed. It needs a
        // token of at least 16 characters and a lifetime of 1 to 600. For example, 300 passes
        // while 0, 601 or a 15-character token throws. Session and recovery access must both be
        // null.
        if (requiresPasswordSetup) {
            if (!"password_setup_required".equals(authStage)
                    || !"password_setup".equals(nextAction)
                    || setupAccessToken == null
                    || setupAccessToken.length() < 16
                    || setupTokenExpiresIn == null
                    || setupTokenExpiresIn < 1
                    || setupTokenExpiresIn > 600
                    || session != null
                    || deletionRecoveryAccess != null) {
                throw new IllegalArgumentException("password setup response is invalid");
            }
        } else if ("deletion_recovery".equals(authStage)) {
            if (!"deletion_requested".equals(accountLifecycleStatus)
                    || !"manage_account_deletion".equals(nextAction)
                    || setupAccessToken != null
                    || setupTokenExpiresIn != null
                    || session == null
                    || deletionRecoveryAccess == null) {
                throw new IllegalArgumentException("deletion recovery response is invalid");
            }
        } else if (!"account_complete".equals(authStage)
                || !"account_complete".equals(nextAction)
                || !"active".equals(accountLifecycleStatus)
                || setupAccessToken != null
                || setupTokenExpiresIn != null
                || session == null
                || deletionRecoveryAccess != null) {
            throw new IllegalArgumentException("completed Phone auth response is invalid");
        }
    }

    public String accountId() {
        return accountId;
    }

    public String endpointId() {
        return endpointId;
    }

    public String accountLifecycleStatus() {
        return accountLifecycleStatus;
    }

    public String authStage() {
        return authStage;
    }

    public String nextAction() {
        return nextAction;
    }

    public boolean requiresPasswordSetup() {
        return requiresPasswordSetup;
    }

    public String setupAccessToken() {
        return setupAccessToken;
    }

    public Long setupTokenExpiresIn() {
        return setupTokenExpiresIn;
    }

    public PhonePrimarySession session() {
        return session;
    }

    public PhoneDeletionRecoveryAccess deletionRecoveryAccess() {
        return deletionRecoveryAccess;
    }

    /**
     * The key checks run before any field is read. Nested objects are parsed only when present,
     * and their own fromJson applies further checks, so a bad nested object fails the whole
     * result.
     */
    static PhoneAuthenticationResult fromJson(String json) {
        PhoneAuthResponseValidation.rejectForbiddenCredentialFields(json);
        PhoneAuthResponseValidation.rejectRootCredentialFields(json);
        String sessionJson = PlatformJson.objectField(json, "session");
        String recoveryJson =
                PlatformJson.objectField(json, "deletion_recovery_access");
        return new PhoneAuthenticationResult(
                PlatformJson.requiredString(json, "account_id"),
                PlatformJson.requiredString(json, "endpoint_id"),
                PlatformJson.requiredString(json, "account_lifecycle_status"),
                PlatformJson.requiredString(json, "auth_stage"),
                PlatformJson.requiredString(json, "next_action"),
                PlatformJson.requiredBoolean(json, "requires_password_setup"),
                PlatformJson.stringField(json, "setup_access_token"),
                PlatformJson.longField(json, "setup_token_expires_in"),
                sessionJson == null ? null : PhonePrimarySession.fromJson(sessionJson),
                recoveryJson == null
                        ? null
                        : PhoneDeletionRecoveryAccess.fromJson(recoveryJson));
    }

    /**
     * Trims and rejects null or blank input; no length limit is applied here.
     */
    private static String required(String value, String name) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException(name + " is required");
        }
        return value.trim();
    }
}
