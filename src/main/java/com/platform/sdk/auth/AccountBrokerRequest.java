package com.platform.sdk.auth;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/**
 * One token request to the system broker: the caller, its registration's bindings, the scopes and
 * a fresh nonce. The caller's fixed session hint is the installation the token is bound to.
 */
public final class AccountBrokerRequest {
    private final AccountBrokerCallerIdentity caller;
    private final AccountBrokerAppRegistration registration;
    private final String installationId;
    private final Set<String> scopes;
    private final String nonce;

    public AccountBrokerRequest(
        AccountBrokerCallerIdentity caller,
        AccountBrokerAppRegistration registration,
        String fixedSessionHint,
        Set<String> scopes,
        String nonce) {
        this.caller = Objects.requireNonNull(caller, "caller");
        this.registration = Objects.requireNonNull(registration, "registration");
        this.installationId = fixedSessionHint;
        this.scopes = Collections.unmodifiableSet(new LinkedHashSet<>(Objects.requireNonNull(scopes, "scopes")));
        this.nonce = Objects.requireNonNull(nonce, "nonce");
    }

    public AccountBrokerCallerIdentity caller() { return caller; }
    public String productId() { return registration.productId(); }
    public String clientId() { return registration.clientId(); }
    public String appId() { return registration.appId(); }
    public String resourceAudience() { return registration.resourceAudience(); }
    public String installationId() { return installationId; }
    public Set<String> scopes() { return scopes; }
    public String nonce() { return nonce; }
}
