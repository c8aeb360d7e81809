/*
 * Validates the deletion recovery access block. access_mode must be deletion_recovery, and
 * allowed_scopes must equal the two required scopes in order. Forbidden and opaque credential keys
 * are rejected before either field is read.
 */
package com.platform.sdk.auth;

import com.platform.sdk.core.PlatformJson;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class PhoneDeletionRecoveryAccess {
    /**
     * An unmodifiable fixed list that also serves as the stored scopes of every valid instance.
     */
    private static final List<String> REQUIRED_SCOPES =
            Collections.unmodifiableList(Arrays.asList(
                    "account:deletion:status",
                    "account:deletion:cancel"));

    private final String accessMode;
    private final List<String> allowedScopes;

    private PhoneDeletionRecoveryAccess(
            String accessMode,
            List<String> allowedScopes) {
        if (!"deletion_recovery".equals(accessMode)) {
            throw new IllegalArgumentException(
                    "access_mode must be deletion_recovery");
        }
        // List.equals compares order and size, so the same two scopes in reverse order, or with a
        // third scope added, fail.
        if (!REQUIRED_SCOPES.equals(allowedScopes)) {
            throw new IllegalArgumentException(
                    "deletion recovery scopes are invalid");
        }
        this.accessMode = accessMode;
        // The shared constant is stored instead of the parsed list, so allowedScopes() always
        // returns an unmodifiable list.
        this.allowedScopes = REQUIRED_SCOPES;
    }

    public String accessMode() {
        return accessMode;
    }

    public List<String> allowedScopes() {
        return allowedScopes;
    }

    static PhoneDeletionRecoveryAccess fromJson(String json) {
        PhoneAuthResponseValidation.rejectForbiddenCredentialFields(json);
        PhoneAuthResponseValidation.rejectOpaqueCredentialFields(json);
        return new PhoneDeletionRecoveryAccess(
                PlatformJson.requiredString(json, "access_mode"),
                PlatformJson.stringArray(json, "allowed_scopes"));
    }
}
