/*
 * Static checks that throw IllegalArgumentException, naming the key, when a phone auth response
 * JSON holds credential-like keys or a revocation that is not completed. The forbidden-key check
 * scans every key that PlatformJson.objectKeysDeep returns. The opaque check covers the root keys
 * plus the keys from nestedObjectKeys. The root check looks only at top-level keys for
 * session_token. Each parser picks the combination that fits where tokens may appear.
 */
package com.platform.sdk.auth;

import com.platform.sdk.core.PlatformJson;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

final class PhoneAuthResponseValidation {
    /**
     * Keys are matched exactly and case-sensitively, so "Access_Token" would not match
     * "access_token".
     */
    private static final Set<String> FORBIDDEN = new HashSet<>(Arrays.asList(
            "refresh_token",
            "refresh_expires_in",
            "id_token",
            "oidc_client_id",
            "grant_type",
            "mfa_required",
            "mfa_method",
            "second_factor",
            "aal2",
            "totp",
            "webauthn",
            "provider_token",
            "provider_access_token",
            "supplier_token",
            "supplier_access_token",
            "provider_api_key",
            "supplier_api_key",
            "provider_secret",
            "supplier_secret",
            "provider_api_secret",
            "supplier_api_secret",
            "provider_credentials",
            "supplier_credentials",
            "provider_url",
            "supplier_url",
            "access_token",
            "api_key",
            "private_key",
            "signing_key"));

    /**
     * These keys are rejected only by rejectOpaqueCredentialFields, so parsers that expect a token
     * in a nested object can skip that check.
     */
    private static final Set<String> OPAQUE_CREDENTIALS =
            new HashSet<>(Arrays.asList(
                    "session_token",
                    "setup_access_token"));

    private PhoneAuthResponseValidation() {
    }

    static void rejectForbiddenCredentialFields(String json) {
        for (String key : PlatformJson.objectKeysDeep(json)) {
            if (FORBIDDEN.contains(key)) {
                throw new IllegalArgumentException(
                        "forbidden Phone auth response field: " + key);
            }
        }
    }

    static void rejectOpaqueCredentialFields(String json) {
        // Root and nested keys are merged into one set; a key found at both levels is checked
        // once.
        Set<String> keys = new HashSet<>(PlatformJson.objectKeys(json));
        keys.addAll(PlatformJson.nestedObjectKeys(json));
        for (String key : keys) {
            if (OPAQUE_CREDENTIALS.contains(key)) {
                throw new IllegalArgumentException(
                        "opaque Phone auth credential is not allowed here: " + key);
            }
        }
    }

    /**
     * Only session_token is refused here. It may still appear inside nested objects such as
     * session, and setup_access_token is allowed at the root.
     */
    static void rejectRootCredentialFields(String json) {
        for (String key : PlatformJson.objectKeys(json)) {
            if ("session_token".equals(key)) {
                throw new IllegalArgumentException(
                        "opaque Phone auth credential is not allowed at response root: " + key);
            }
        }
    }

    /**
     * Returns the status string, which is always "completed" on success, so callers can pass the
     * call straight as a constructor argument.
     */
    static String requireCompleted(String json) {
        String status = PlatformJson.requiredString(json, "revocation_status");
        if (!"completed".equals(status)) {
            throw new IllegalArgumentException("revocation_status must be completed");
        }
        return status;
    }
}
