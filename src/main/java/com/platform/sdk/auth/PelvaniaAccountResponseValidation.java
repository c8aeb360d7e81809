/*
 * Static checks that a Pelvania account JSON response carries no credential, identity, engine or
 * provider fields, and only the security-relevant root keys a caller permits.
 * rejectAlwaysForbidden scans every key returned by PlatformJson.objectKeysDeep, while
 * requireAllowedCriticalRootKeys looks only at the keys from PlatformJson.objectKeys. Both report
 * a failure by throwing IllegalArgumentException that names the offending key.
 */
package com.platform.sdk.auth;

import com.platform.sdk.core.PlatformJson;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

final class PelvaniaAccountResponseValidation {
    private static final Set<String> ALWAYS_FORBIDDEN = new HashSet<String>(Arrays.asList(
        "access_token", "refresh_token", "refresh_expires_in", "session_token", "setup_access_token",
        "id_token", "provider_token", "supplier_token", "provider_access_token", "supplier_access_token",
        "provider_api_key", "supplier_api_key", "api_key", "private_key", "signing_key",
        "account_id", "identity_domain", "product_id", "client_id", "phone", "phone_number",
        "amount", "currency", "credit", "engine_session_reference", "engine_identity_reference",
        "engine_flow_reference", "engine_credential_reference", "provider_session_reference",
        "provider_identity_reference", "provider_flow_reference"
    ));

    private static final Set<String> CRITICAL_ROOT = new HashSet<String>(Arrays.asList(
        "challenge_id", "scope", "session_id", "session_class", "app_id", "endpoint_id", "installation_id"
    ));

    private PelvaniaAccountResponseValidation() {}

    static void rejectAlwaysForbidden(String json) {
        for (String key : PlatformJson.objectKeysDeep(json)) {
            if (ALWAYS_FORBIDDEN.contains(key) || isUnknownSecurityField(key)) {
                throw new IllegalArgumentException("forbidden Pelvania Account response field: " + key);
            }
        }
    }

    /**
     * Prefix and suffix rules catch unlisted names, so engine_token or backup_credentials is
     * refused even though neither is in the fixed set.
     */
    private static boolean isUnknownSecurityField(String key) {
        return key.startsWith("engine_")
            || key.startsWith("provider_")
            || key.startsWith("supplier_")
            || key.endsWith("_ciphertext")
            || key.endsWith("_credential")
            || key.endsWith("_credentials")
            || key.endsWith("_reference")
            || key.endsWith("_references");
    }

    static void requireAllowedCriticalRootKeys(String json, String... allowed) {
        final Set<String> allowedSet = new HashSet<String>(Arrays.asList(allowed));
        for (String key : PlatformJson.objectKeys(json)) {
            // Only keys in the critical set are restricted: with allowed set to session_id, a root
            // scope key throws, while keys outside the critical set pass.
            if (CRITICAL_ROOT.contains(key) && !allowedSet.contains(key)) {
                throw new IllegalArgumentException("unexpected Pelvania Account security field: " + key);
            }
        }
    }
}
