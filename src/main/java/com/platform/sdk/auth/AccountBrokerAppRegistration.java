/*
 * Holds the fixed registration of one broker client app: its product, client and app ids, its
 * package name, accepted signing-certificate digests and allowed scopes. The constructor trims
 * every string and lowercases every set member, and rejects any blank value. Certificate digests
 * must be 64 lowercase hex characters once lowercased. After construction, requireCaller matches a
 * caller's package and certificate against the registration. requireScopes lowercases the
 * requested scopes and checks that each one is allowed.
 */
package com.platform.sdk.auth;

import com.platform.sdk.core.PlatformClientId;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

public final class AccountBrokerAppRegistration {
    public static final String ACCOUNT_RESOURCE_AUDIENCE = "account-platform";

    private final String productId;
    private final String clientId;
    private final String appId;
    private final String packageName;
    private final Set<String> certificateSha256;
    private final Set<String> allowedScopes;

    public AccountBrokerAppRegistration(
        String productId,
        String clientId,
        String appId,
        String packageName,
        Set<String> certificateSha256,
        Set<String> allowedScopes) {
        this.productId = required(productId, "productId");
        this.clientId = required(clientId, "clientId");
        // The product and client pair is checked by PlatformClientId right after both are trimmed,
        // before any other field is validated.
        PlatformClientId.requireAllowedForProduct(this.productId, this.clientId);
        this.appId = required(appId, "appId");
        this.packageName = required(packageName, "packageName");
        this.certificateSha256 = normalizedSet(certificateSha256, "certificateSha256");
        for (String digest : this.certificateSha256) {
            // Runs after lowercasing, so an uppercase hex digest is accepted and stored in
            // lowercase. Anything not exactly 64 hex characters is rejected.
            if (!digest.matches("^[0-9a-f]{64}$")) {
                throw new IllegalArgumentException("certificateSha256 must contain SHA-256 digests");
            }
        }
        this.allowedScopes = normalizedSet(allowedScopes, "allowedScopes");
    }

    public String productId() { return productId; }
    public String clientId() { return clientId; }
    public String appId() { return appId; }
    public String packageName() { return packageName; }
    public Set<String> certificateSha256() { return certificateSha256; }
    public String resourceAudience() { return ACCOUNT_RESOURCE_AUDIENCE; }
    public Set<String> allowedScopes() { return allowedScopes; }

    /**
     * The package name is compared exactly against the trimmed stored value. The caller's digest
     * must already be lowercase to be found in the set, since the stored digests were lowercased.
     */
    public void requireCaller(AccountBrokerCallerIdentity caller) {
        if (!packageName.equals(caller.packageName())
            || !certificateSha256.contains(caller.certificateSha256())) {
            throw new AccountBrokerException(
                "ACCOUNT_BROKER_CALLER_NOT_REGISTERED",
                "caller package or signing certificate is not registered");
        }
    }

    /**
     * Returns the lowercased form of the request, so {"Read"} comes back as {"read"}. A null or
     * empty request throws IllegalArgumentException instead of being treated as no scopes.
     */
    public Set<String> requireScopes(Set<String> requested) {
        Set<String> normalized = normalizedSet(requested, "requestedScopes");
        if (!allowedScopes.containsAll(normalized)) {
            throw new AccountBrokerException(
                "ACCOUNT_BROKER_SCOPE_DENIED",
                "requested scope is not registered");
        }
        return normalized;
    }

    /**
     * Each member is trimmed and lowercased into an insertion-ordered set. Values that differ only
     * in case or surrounding spaces collapse into one member. The returned set is read-only.
     */
    private static Set<String> normalizedSet(Set<String> values, String field) {
        if (values == null || values.isEmpty()) {
            throw new IllegalArgumentException(field + " is required");
        }
        LinkedHashSet<String> normalized = new LinkedHashSet<>();
        for (String value : values) {
            normalized.add(required(value, field).toLowerCase(Locale.ROOT));
        }
        return Collections.unmodifiableSet(normalized);
    }

    private static String required(String value, String field) {
        if (value == null || value.trim().isEmpty()) throw new IllegalArgumentException(field + " is required");
        return value.trim();
    }
}
