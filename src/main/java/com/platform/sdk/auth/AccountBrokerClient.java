/*
 * Requests an access token from the system broker for a registered caller, and accepts it only
 * after checking it against the caller's registration, the request nonce, the clock and a replay
 * store. acquire runs its steps in a fixed order. It checks transport availability, then looks up
 * the registration and narrows the scopes. It then draws a nonce and does the exchange. After that
 * come the binding checks, the lifetime bounds, a one-time replay claim and an active-session
 * check. Only then does it wrap the token in an AccountAccessSession, which receives the clock and
 * the transport's active check.
 */
package com.platform.sdk.auth;

import java.util.Objects;
import java.util.Set;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

/** Exchanges a caller request with the system broker and revalidates the returned Token result. */
public final class AccountBrokerClient {
    /**
     * Together with the skew constant this caps a token's remaining lifetime at 360,000 ms when it
     * is received.
     */
    public static final long MAX_BROKER_TOKEN_TTL_MILLIS = 300_000L;
    public static final long MAX_BROKER_TOKEN_CLOCK_SKEW_MILLIS = 60_000L;

    private final AccountBrokerPolicy policy; private final AccountBrokerTransport transport; private final AccountBrokerReplayStore replayStore;
    private final Supplier<String> nonceSource; private final LongSupplier clock;

    public AccountBrokerClient(AccountBrokerPolicy policy, AccountBrokerTransport transport, AccountBrokerReplayStore replayStore, Supplier<String> nonceSource, LongSupplier clock) {
        this.policy = Objects.requireNonNull(policy, "policy");
        this.transport = Objects.requireNonNull(transport, "transport");
        this.replayStore = Objects.requireNonNull(replayStore, "replayStore");
        this.nonceSource = Objects.requireNonNull(nonceSource, "nonceSource");
        this.clock = Objects.requireNonNull(clock, "clock");
    }
    public boolean isAvailable() {
        return transport.isAvailable();
    }

    public AccountAccessSession acquire(AccountBrokerCallerIdentity caller, String fixedSessionHint, Set<String> scopes) {
        if (!transport.isAvailable()) throw new AccountBrokerException("ACCOUNT_BROKER_UNAVAILABLE", "system Account Broker is unavailable");
        AccountBrokerAppRegistration registration = policy.requireRegistration(caller);
        Set<String> safeScopes = registration.requireScopes(scopes);
        String rawNonce = nonceSource.get();
        // Whitespace around the nonce is tolerated. The trimmed value must be 16 to 128 characters
        // drawn from letters, digits and . _ ~ -.
        if (rawNonce == null || !rawNonce.trim().matches("^[A-Za-z0-9._~-]{16,128}$")) {
            throw new AccountBrokerException("ACCOUNT_BROKER_NONCE_UNAVAILABLE", "broker nonce is unavailable");
        }
        String nonce = rawNonce.trim();
        AccountBrokerResponse response = transport.exchange(new AccountBrokerRequest(caller, registration, fixedSessionHint, safeScopes, nonce));
        if (response == null) throw invalid("broker response is missing");
        // The response must echo the exact trimmed nonce sent in this request, which ties it to
        // this exchange.
        if (!nonce.equals(response.requestNonce())) throw invalid("broker nonce mismatch");
        if (!registration.resourceAudience().equals(response.audience())) throw invalid("broker resource audience mismatch");
        if (!registration.productId().equals(response.productId())) throw invalid("broker product binding mismatch");
        if (!registration.appId().equals(response.appId())) throw invalid("broker app binding mismatch");
        if (!registration.clientId().equals(response.clientId())) throw invalid("broker client binding mismatch");
        // Scopes must match the narrowed set exactly, so a response with extra or missing scopes
        // fails.
        if (!response.scopes().equals(safeScopes)) throw invalid("broker scope mismatch");
        long now = clock.getAsLong();
        if (response.expiresAtEpochMillis() <= now) throw invalid("broker token is expired");
        // Example: with now = 1,000, an expiry of 361,000 is accepted (difference 360,000), but
        // 361,001 is rejected.
        if (response.expiresAtEpochMillis() - now > MAX_BROKER_TOKEN_TTL_MILLIS + MAX_BROKER_TOKEN_CLOCK_SKEW_MILLIS) {
            throw invalid("broker token lifetime exceeds the five-minute Account limit plus clock-skew tolerance");
        }
        // The claim comes after every binding and lifetime check, so a response that fails one of
        // them never records its ids. It also comes before requireActive, so a claim stays
        // recorded even if that later check throws.
        if (!replayStore.claimIfBothNew(response.responseId(), response.tokenId(),
                response.sourceAuthSessionId(), response.expiresAtEpochMillis(), now)) {
            throw new AccountBrokerException("ACCOUNT_BROKER_RESPONSE_REPLAYED", "broker response was already consumed");
        }
        transport.requireActive(response.sessionReference());
        return new AccountAccessSession(response.accessToken(), response.expiresAtEpochMillis(), response.subject(), response.accountId(),
                response.productId(), response.accountSessionId(), response.tokenId(), response.audience(), response.appId(), response.clientId(),
                response.scopes(), AccountAccessSession.Source.SYSTEM_BROKER, clock, transport::requireActive);
    }

    /**
     * Returns rather than throws, so each check reads as throw invalid(...).
     */
    private static AccountBrokerException invalid(String message) {
        return new AccountBrokerException("ACCOUNT_BROKER_RESPONSE_INVALID", message);
    }
}
