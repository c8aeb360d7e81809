/*
 * Holds the broker app registrations, indexed both by package name and by App id, and resolves
 * callers against them. Construction rejects a null or empty list and any duplicate key in either
 * index, so each lookup finds at most one registration.
 */
package com.platform.sdk.auth;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Immutable caller policy keyed by package name and App id. */
public final class AccountBrokerPolicy {
    private final Map<String, AccountBrokerAppRegistration> byPackage;
    private final Map<String, AccountBrokerAppRegistration> byAppId;

    public AccountBrokerPolicy(List<AccountBrokerAppRegistration> registrations) {
        if (registrations == null || registrations.isEmpty()) throw new IllegalArgumentException("registrations are required");
        LinkedHashMap<String, AccountBrokerAppRegistration> packages = new LinkedHashMap<>();
        LinkedHashMap<String, AccountBrokerAppRegistration> appIds = new LinkedHashMap<>();
        for (AccountBrokerAppRegistration registration : registrations) {
            // put returns the earlier entry for a repeated key, which is how duplicates are found.
            // The half-built maps are discarded along with the exception.
            if (packages.put(registration.packageName(), registration) != null) throw new IllegalArgumentException("duplicate broker package registration");
            if (appIds.put(registration.appId(), registration) != null) throw new IllegalArgumentException("duplicate broker App registration");
        }
        byPackage = Collections.unmodifiableMap(packages);
        byAppId = Collections.unmodifiableMap(appIds);
    }

    public AccountBrokerAppRegistration requireRegistration(AccountBrokerCallerIdentity caller) {
        AccountBrokerAppRegistration registration = byPackage.get(caller.packageName());
        if (registration == null) throw new AccountBrokerException("ACCOUNT_BROKER_CALLER_NOT_REGISTERED", "caller package is not registered");
        // A matching package name alone is not enough; the registration runs its own checks on the
        // full caller identity before it is returned.
        registration.requireCaller(caller);
        return registration;
    }

    /**
     * Lookup by App id only; unlike requireRegistration, it runs no caller identity check.
     */
    public AccountBrokerAppRegistration requireRegistrationForApp(String appId) {
        AccountBrokerAppRegistration registration = byAppId.get(appId);
        if (registration == null) throw new AccountBrokerException("ACCOUNT_BROKER_CALLER_NOT_REGISTERED", "caller App is not registered");
        return registration;
    }
}
