/*
 * Holds one access token together with its account, product, app, client and token bindings, and
 * lets the token out only through accessToken. That method checks the injected clock against the
 * expiry and then hands a fresh AccountSessionReference to the injected active check, which can
 * refuse the read by throwing. The creator supplies the clock and the check, so expiry and
 * revocation are decided at each read rather than once at construction.
 */
package com.platform.sdk.auth;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

/**
 * An Account access token with its bindings. Each read of the token checks that it has not
 * expired and that its source session is still active.
 */
public final class AccountAccessSession {
    public enum Source { SYSTEM_BROKER }

    private final String accessToken;
    private final long expiresAtEpochMillis;
    private final String subject;
    private final String accountId;
    private final String productId;
    private final String accountSessionId;
    private final String tokenId;
    private final String audience;
    private final String appId;
    private final String clientId;
    private final Set<String> scopes;
    private final Source source;
    private final LongSupplier clock;
    private final Consumer<AccountSessionReference> activeCheck;

    public AccountAccessSession(
        String accessToken, long expiresAtEpochMillis, String subject, String accountId, String productId,
        String accountSessionId, String tokenId, String audience, String appId, String clientId,
        Set<String> scopes, Source source, LongSupplier clock, Consumer<AccountSessionReference> activeCheck) {
        this.accessToken = Objects.requireNonNull(accessToken, "accessToken");
        this.expiresAtEpochMillis = expiresAtEpochMillis;
        this.subject = subject;
        this.accountId = accountId;
        this.productId = productId;
        this.accountSessionId = accountSessionId;
        this.tokenId = tokenId;
        this.audience = audience;
        this.appId = appId;
        this.clientId = clientId;
        // Copies the given scopes into an insertion-ordered set and wraps it, so later changes to
        // the caller's set do not show here and readers cannot modify it.
        this.scopes = Collections.unmodifiableSet(new LinkedHashSet<>(scopes));
        this.source = Objects.requireNonNull(source, "source");
        this.clock = Objects.requireNonNull(clock, "clock");
        this.activeCheck = Objects.requireNonNull(activeCheck, "activeCheck");
    }

    /** Throws ACCOUNT_ACCESS_TOKEN_EXPIRED once expired, or the active check's failure. */
    public String accessToken() {
        // Expiry is inclusive: with expiresAtEpochMillis 1000, a clock reading of 1000 already
        // throws.
        if (clock.getAsLong() >= expiresAtEpochMillis) {
            throw new AccountBrokerException("ACCOUNT_ACCESS_TOKEN_EXPIRED", "Account access session is expired");
        }
        // Runs after the expiry check, so an expired token fails without consulting the check; the
        // check throws to refuse the read.
        activeCheck.accept(reference());
        return accessToken;
    }

    public AccountSessionReference reference() {
        // Built anew on each call from the stored ids; it carries no token and no expiry.
        return new AccountSessionReference(accountSessionId, tokenId, accountId, productId, appId, clientId);
    }

    public long expiresAtEpochMillis() { return expiresAtEpochMillis; }
    public String subject() { return subject; }
    public String accountId() { return accountId; }
    public String productId() { return productId; }
    public String accountSessionId() { return accountSessionId; }
    public String tokenId() { return tokenId; }
    public String audience() { return audience; }
    public String appId() { return appId; }
    public String clientId() { return clientId; }
    public Set<String> scopes() { return scopes; }
    public Source source() { return source; }
}
