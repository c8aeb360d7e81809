/*
 * Holds the validated input for one token exchange: app id, installation id, nonce and requested
 * scopes. The constructor checks the app id with PhoneAndroidAppIdentity, then trims and
 * length-bounds each string, and requires a nonce of at least 16 characters. It turns the scopes
 * into an unmodifiable insertion-ordered set of 1 to 4 unique entries, each of which must be
 * registered for that app id.
 */
package com.platform.sdk.auth;

import com.platform.sdk.core.PhoneAndroidAppIdentity;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class PhoneAccountBrokerTokenExchangeRequest {
    private static final int MAX_SCOPES = 4;
    private final String appId;
    private final String installationId;
    private final String nonce;
    private final Set<String> scopes;

    public PhoneAccountBrokerTokenExchangeRequest(
            String appId,
            String installationId,
            String nonce,
            Set<String> scopes) {
        // This check runs on appId exactly as passed, before it is trimmed.
        PhoneAndroidAppIdentity.requireBrokerAppId(appId);
        this.appId = required(appId, "appId", 160);
        this.installationId = required(
                installationId, "installationId", 160);
        this.nonce = required(nonce, "nonce", 256);
        // The length is measured after trimming, so the accepted nonce range is 16 to 256
        // characters.
        if (this.nonce.length() < 16) {
            throw new IllegalArgumentException(
                    "nonce must be at least 16 characters");
        }
        this.scopes = normalizedScopes(scopes);
        // Uses the trimmed appId and normalized scopes, so a scope that differs only by
        // surrounding spaces is checked in its trimmed form.
        if (!PhoneAndroidAppIdentity.brokerScopesFor(this.appId).containsAll(this.scopes)) {
            throw new IllegalArgumentException("scope is not registered for Phone Android appId");
        }
    }

    public String appId() { return appId; }
    public String installationId() { return installationId; }
    public String nonce() { return nonce; }
    public Set<String> scopes() { return scopes; }

    /**
     * Throws IllegalArgumentException for a null or empty input, a blank or over-long scope,
     * duplicates, or more than four scopes.
     */
    private static Set<String> normalizedScopes(Set<String> value) {
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("scopes is required");
        }
        LinkedHashSet<String> scopes = new LinkedHashSet<>();
        for (String scope : value) {
            scopes.add(required(scope, "scope", 160));
        }
        // Duplicates are counted after trimming. {"read", " read"} collapses to one entry, so 1 !=
        // 2 and the input is rejected.
        if (scopes.size() != value.size()) {
            throw new IllegalArgumentException("scopes must be unique");
        }
        if (scopes.size() > MAX_SCOPES) {
            throw new IllegalArgumentException("scopes must not exceed " + MAX_SCOPES + " entries");
        }
        // The returned set cannot be changed, so scopes() can hand it out directly.
        return Collections.unmodifiableSet(scopes);
    }

    private static String required(String value, String name, int maxLength) {
        // null is treated as empty, so it fails with the same message as a blank value.
        String trimmed = value == null ? "" : value.trim();
        if (trimmed.isEmpty() || trimmed.length() > maxLength) {
            throw new IllegalArgumentException(
                    name + " is required and must not exceed " + maxLength + " characters");
        }
        return trimmed;
    }
}
