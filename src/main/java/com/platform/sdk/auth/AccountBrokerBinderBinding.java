/*
 * Validates each step of an account broker exchange against the caller's registration. validate
 * checks an incoming request and claims its nonce, producing a ValidatedRequest. validateResponse
 * later checks that the broker's response matches that request and lies within the lifetime
 * ceiling. The session methods reuse the same registration checks. Every registration must be the
 * fixed phone Android broker entry. Any failure leaves as an AccountBrokerException: ones thrown
 * by collaborators pass through unchanged, while other runtime errors are wrapped with the code
 * ACCOUNT_BROKER_BINDING_INVALID.
 */
package com.platform.sdk.auth;

import com.platform.sdk.core.PhoneAndroidAppIdentity;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.LongSupplier;

public final class AccountBrokerBinderBinding {
    /**
     * Five minutes (300,000 ms), the longest time a response's expiry may lie after the current
     * clock reading.
     */
    public static final long MAX_CHILD_TOKEN_TTL_MILLIS = 5L * 60L * 1000L;
    /**
     * The largest number of scopes a single request may list.
     */
    private static final int MAX_SCOPES = 4;

    private final AccountBrokerPolicy policy;
    private final InstallationBinding installations;
    private final NonceReplayGuard nonces;
    private final LongSupplier clock;

    public AccountBrokerBinderBinding(
        AccountBrokerPolicy policy,
        InstallationBinding installations,
        NonceReplayGuard nonces,
        LongSupplier clock) {
        this.policy = Objects.requireNonNull(policy, "policy");
        this.installations = Objects.requireNonNull(installations, "installations");
        this.nonces = Objects.requireNonNull(nonces, "nonces");
        this.clock = Objects.requireNonNull(clock, "clock");
    }

    public ValidatedRequest validate(
        AccountBrokerCallerIdentity caller,
        String signerDigest,
        String productId,
        String clientId,
        String appId,
        String audience,
        String installationId,
        String[] requestedScopes,
        String requestNonce) {
        try {
            // A null caller throws NullPointerException here, which the catch below turns into a
            // binding-invalid error.
            AccountBrokerCallerIdentity verifiedCaller = Objects.requireNonNull(caller, "caller");
            AccountBrokerAppRegistration registration = policy.requireRegistration(verifiedCaller);
            requirePhoneRegistration(registration);
            requireEqual(registration.productId(), productId, "product binding");
            requireEqual(registration.clientId(), clientId, "client binding");
            requireEqual(registration.appId(), appId, "App binding");
            requireEqual(registration.resourceAudience(), audience, "resource audience");
            // The signer digest claimed in the request must equal the certificate digest on the
            // verified caller identity, compared exactly.
            requireEqual(verifiedCaller.certificateSha256(), signerDigest, "signer binding");

            // The installation id may be 1 to 160 characters long, and the nonce 16 to 256, with
            // both bounds inclusive. Surrounding whitespace is rejected rather than trimmed.
            String safeInstall = bounded(installationId, "installationId", 160, 1);
            String safeNonce = bounded(requestNonce, "nonce", 256, 16);
            Set<String> scopes = normalizedScopes(requestedScopes);
            Set<String> authorizedScopes = registration.requireScopes(scopes);
            // requireScopes lowercases its input, so any mismatch here means the request was not
            // already canonical. For example, {"Read"} becomes {"read"}, and {"a","A"} collapses
            // to {"a"}. Both cases are rejected.
            if (!authorizedScopes.equals(scopes)) {
                throw new AccountBrokerException(
                    "ACCOUNT_BROKER_SCOPE_DENIED",
                    "scope casing is not canonical");
            }
            // The installation is checked before the nonce is claimed, so a request that fails any
            // earlier check never consumes its nonce.
            installations.requireBound(verifiedCaller, registration, safeInstall);
            long now = now();
            nonces.claim(verifiedCaller, registration, safeInstall, authorizedScopes, safeNonce, now);
            // The same timestamp that was passed to the nonce guard is recorded as the validation
            // time.
            return new ValidatedRequest(
                verifiedCaller, registration, safeInstall, safeNonce, authorizedScopes, now);
        } catch (AccountBrokerException authorization) {
            throw authorization;
        } catch (RuntimeException invalid) {
            throw invalid(invalid.getMessage(), invalid);
        }
    }

    public void validateResponse(ValidatedRequest request, AccountBrokerResponse response) {
        try {
            ValidatedRequest verifiedRequest = Objects.requireNonNull(request, "request");
            AccountBrokerResponse verifiedResponse = Objects.requireNonNull(response, "response");
            AccountBrokerAppRegistration registration = verifiedRequest.registration();
            requireEqual(verifiedRequest.nonce(), verifiedResponse.requestNonce(), "nonce binding");
            requireEqual(registration.productId(), verifiedResponse.productId(), "product binding");
            requireEqual(registration.clientId(), verifiedResponse.clientId(), "client binding");
            requireEqual(registration.appId(), verifiedResponse.appId(), "App binding");
            requireEqual(registration.resourceAudience(), verifiedResponse.audience(), "resource audience");
            // The response must carry exactly the request's scope set, not a subset or a superset.
            if (!verifiedRequest.scopes().equals(verifiedResponse.scopes())) {
                throw invalid("scope ceiling mismatch", null);
            }
            long now = now();
            long expiresAt = verifiedResponse.expiresAtEpochMillis();
            // The expiry must be strictly in the future and at most the ceiling away. For example,
            // with now = 1,000,000 it must fall in the range (1,000,000, 1,300,000].
            if (expiresAt <= now || expiresAt - now > MAX_CHILD_TOKEN_TTL_MILLIS) {
                throw invalid("child token lifetime is outside the 300 second ceiling", null);
            }
            // A null token or session id throws on trim, and the catch below reports it as a
            // binding error.
            if (verifiedResponse.accessToken().trim().isEmpty()
                || verifiedResponse.accountSessionId().trim().isEmpty()) {
                throw invalid("child token or source session is missing", null);
            }
        } catch (AccountBrokerException authorization) {
            throw authorization;
        } catch (RuntimeException invalid) {
            throw invalid(invalid.getMessage(), invalid);
        }
    }

    /**
     * Applies only the registration checks, with no nonce, installation or scope handling. It
     * returns the matched registration.
     */
    public AccountBrokerAppRegistration validateSessionStatus(
        AccountBrokerCallerIdentity caller,
        String productId,
        String clientId,
        String appId) {
        try {
            AccountBrokerAppRegistration registration = policy.requireRegistration(caller);
            requirePhoneRegistration(registration);
            requireEqual(registration.productId(), productId, "product binding");
            requireEqual(registration.clientId(), clientId, "client binding");
            requireEqual(registration.appId(), appId, "App binding");
            return registration;
        } catch (AccountBrokerException authorization) {
            throw authorization;
        } catch (RuntimeException invalid) {
            throw invalid(invalid.getMessage(), invalid);
        }
    }

    public AccountBrokerAppRegistration validateSessionReference(
        AccountBrokerCallerIdentity caller,
        String productId,
        String clientId,
        String appId,
        String sessionId,
        String tokenId,
        String accountId) {
        try {
            // Any AccountBrokerException from this call, including already-wrapped ones, passes
            // straight through the catch below.
            AccountBrokerAppRegistration registration =
                validateSessionStatus(caller, productId, clientId, appId);
            // The three identifiers are only checked for length and whitespace; the trimmed
            // results are not used.
            bounded(sessionId, "accountSessionId", 256, 1);
            bounded(tokenId, "tokenId", 256, 1);
            bounded(accountId, "accountId", 256, 1);
            return registration;
        } catch (AccountBrokerException authorization) {
            throw authorization;
        } catch (RuntimeException invalid) {
            throw invalid(invalid.getMessage(), invalid);
        }
    }

    public AccountBrokerAppRegistration registrationForApp(String appId) {
        AccountBrokerAppRegistration registration = policy.requireRegistrationForApp(appId);
        requirePhoneRegistration(registration);
        return registration;
    }

    /**
     * The registration must be the phone product with the phone-android client, an app that
     * PhoneAndroidAppIdentity recognises as a broker app, and exactly the scope set that identity
     * defines for that app.
     */
    private static void requirePhoneRegistration(AccountBrokerAppRegistration registration) {
        if (!"phone".equals(registration.productId())
            || !"phone-android".equals(registration.clientId())
            || !PhoneAndroidAppIdentity.isBrokerApp(registration.appId())
            || !PhoneAndroidAppIdentity.brokerScopesFor(registration.appId())
                .equals(registration.allowedScopes())) {
            throw invalid("Phone Broker registration is outside the released client registry", null);
        }
    }

    private long now() {
        long value = clock.getAsLong();
        // A negative epoch reading is rejected before it is used for nonce claims or expiry
        // checks.
        if (value < 0L) throw invalid("clock is invalid", null);
        return value;
    }

    private static Set<String> normalizedScopes(String[] raw) {
        // Between 1 and MAX_SCOPES entries are allowed. Exact duplicates are rejected here;
        // entries that differ only in case are caught later by the canonical check in validate.
        if (raw == null || raw.length == 0 || raw.length > MAX_SCOPES) {
            throw invalid("scope ceiling is invalid", null);
        }
        LinkedHashSet<String> scopes = new LinkedHashSet<>();
        for (String scope : raw) {
            String value = bounded(scope, "scope", 160, 1);
            if (!scopes.add(value)) throw invalid("duplicate scope is not allowed", null);
        }
        return Collections.unmodifiableSet(scopes);
    }

    private static String bounded(String value, String field, int max, int min) {
        if (value == null) throw invalid(field + " is required", null);
        String trimmed = value.trim();
        if (!trimmed.equals(value)) {
            throw invalid(field + " must not contain surrounding whitespace", null);
        }
        if (trimmed.length() < min || trimmed.length() > max) {
            throw invalid(field + " is outside its contract bounds", null);
        }
        return trimmed;
    }

    private static void requireEqual(String expected, String provided, String field) {
        // A null on either side fails the check, even when both sides are null.
        if (expected == null || provided == null || !expected.equals(provided)) {
            throw invalid(field + " mismatch", null);
        }
    }

    private static AccountBrokerException invalid(String message, Throwable cause) {
        // A blank or null message, for example from a wrapped exception that has no message, is
        // replaced with a generic text. The error code stays the same either way.
        String safeMessage = message == null || message.trim().isEmpty()
            ? "Account Broker binding is invalid"
            : message;
        return cause == null
            ? new AccountBrokerException("ACCOUNT_BROKER_BINDING_INVALID", safeMessage)
            : new AccountBrokerException(
                "ACCOUNT_BROKER_BINDING_INVALID",
                safeMessage,
                cause);
    }

    /**
     * Called by validate with the trimmed installation id. It is expected to throw if that
     * installation is not bound to the caller and registration.
     */
    public interface InstallationBinding {
        void requireBound(
            AccountBrokerCallerIdentity caller,
            AccountBrokerAppRegistration registration,
            String installationId);
    }

    /**
     * Called only after every other check in validate has passed. It receives the canonical scopes
     * and the clock reading, and is expected to throw if the nonce cannot be claimed.
     */
    public interface NonceReplayGuard {
        void claim(
            AccountBrokerCallerIdentity caller,
            AccountBrokerAppRegistration registration,
            String installationId,
            Set<String> scopes,
            String nonce,
            long nowEpochMillis);
    }

    /**
     * Instances can be created only by validate, which is why validateResponse can rely on the
     * registration, nonce and scopes it carries.
     */
    public static final class ValidatedRequest {
        private final AccountBrokerCallerIdentity caller;
        private final AccountBrokerAppRegistration registration;
        private final String installationId;
        private final String nonce;
        private final Set<String> scopes;
        private final long validatedAtEpochMillis;

        private ValidatedRequest(
            AccountBrokerCallerIdentity caller,
            AccountBrokerAppRegistration registration,
            String installationId,
            String nonce,
            Set<String> scopes,
            long validatedAtEpochMillis) {
            this.caller = caller;
            this.registration = registration;
            this.installationId = installationId;
            this.nonce = nonce;
            this.scopes = scopes;
            this.validatedAtEpochMillis = validatedAtEpochMillis;
        }

        public AccountBrokerCallerIdentity caller() { return caller; }
        public AccountBrokerAppRegistration registration() { return registration; }
        public String installationId() { return installationId; }
        public String nonce() { return nonce; }
        public Set<String> scopes() { return scopes; }
        public long validatedAtEpochMillis() { return validatedAtEpochMillis; }
    }
}
