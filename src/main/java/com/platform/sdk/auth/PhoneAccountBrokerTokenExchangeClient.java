/*
 * Exchanges the phone account's primary session token for a short-lived access token scoped to one
 * registered app, and asks the broker for the status of an issued token. Both public calls go
 * through execute, which reads a fresh primary session token from the supplier, sends it as the
 * Bearer credential and uses it as the HMAC-SHA256 key that signs a JSON assertion about the
 * caller and the request. exchange checks the app registration and scopes against the policy
 * before any network call, then parse binds the response to that same request and registration. A
 * non-200 status or a response that fails validation surfaces as an AccountBrokerException with
 * its own code. The constructor accepts only a config bound to product "phone" and app
 * "phone-account-android".
 */
package com.platform.sdk.auth;

import com.platform.sdk.core.PlatformHttpClient;
import com.platform.sdk.core.PlatformJson;
import com.platform.sdk.core.PlatformRequest;
import com.platform.sdk.core.PlatformResponse;
import com.platform.sdk.core.PlatformSdkConfig;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class PhoneAccountBrokerTokenExchangeClient {
    /**
     * Both paths are relative and are turned into full URLs by config.resolveAccountPath in
     * execute.
     */
    public static final String TOKEN_EXCHANGE_PATH = "v3/auth/broker/token-exchange";
    public static final String SESSION_STATUS_PATH = "v3/auth/broker/session-status";
    /**
     * Carries the signed assertion built by signAssertion, beside the Authorization header.
     */
    private static final String BINDER_ASSERTION_HEADER = "X-Phone-Broker-Binder-Assertion";
    /**
     * 128 * 1024 = 131072 bytes, passed with every request as the response body limit.
     */
    private static final long MAX_RESPONSE_BODY_BYTES = 128L * 1024L;
    /**
     * All of these keys must appear in an exchange response, at any nesting depth, or parse
     * rejects it before reading any value.
     */
    private static final Set<String> REQUIRED_RESPONSE_KEYS = new LinkedHashSet<>(Arrays.asList(
            "exchange_id", "response_id", "request_nonce", "access_token", "token_id",
            "issued_token_type", "token_type", "expires_in", "expires_at", "scope", "scopes",
            "subject", "account_id", "source_auth_session_id", "source_endpoint_id", "product_id",
            "source_app_id", "broker_id", "app_id", "package_name", "signing_certificate_sha256",
            "audience", "installation_id"));
    /**
     * If any of these keys appears at any depth in an exchange response, the whole response is
     * rejected, even when the required keys are all present.
     */
    private static final Set<String> FORBIDDEN_RESPONSE_KEYS = new LinkedHashSet<>(Arrays.asList(
            "refresh_token", "refresh_expires_in", "id_token", "oidc_client_id",
            "consumer_oidc_client_id", "broker_oidc_client_id", "source_account_session_id",
            "client_id", "grant_type", "offline_access", "provider_token", "provider_access_token",
            "supplier_token", "supplier_access_token", "provider_api_key", "supplier_api_key",
            "provider_secret", "supplier_secret", "provider_api_secret", "supplier_api_secret",
            "provider_credentials", "supplier_credentials", "provider_url", "supplier_url"));
    private final PlatformSdkConfig config;
    private final PlatformHttpClient http;
    /**
     * Queried once per request in execute. The value is both the Bearer credential and the key of
     * the assertion HMAC.
     */
    private final Supplier<String> primarySessionTokens;
    /**
     * Resolves the app registration that the request's scopes and the response's bindings are
     * checked against.
     */
    private final AccountBrokerPolicy policy;

    public PhoneAccountBrokerTokenExchangeClient(
            PlatformSdkConfig config,
            PlatformHttpClient http,
            Supplier<String> primarySessionTokens,
            AccountBrokerPolicy policy) {
        this.config = Objects.requireNonNull(config, "config");
        this.http = Objects.requireNonNull(http, "http");
        this.primarySessionTokens = Objects.requireNonNull(primarySessionTokens, "primarySessionTokens");
        this.policy = Objects.requireNonNull(policy, "policy");
        // Construction fails for any other product or app binding, so no client instance exists
        // for other configs.
        if (!"phone".equals(config.productId()) || !"phone-account-android".equals(config.appId())) {
            throw new IllegalArgumentException("Phone Account App binding is required");
        }
    }

    public AccountBrokerResponse exchange(
            PhoneAccountBrokerTokenExchangeRequest input,
            PhoneAccountBrokerTrustedCaller caller) {
        Objects.requireNonNull(input, "request");
        Objects.requireNonNull(caller, "caller");
        // The policy checks run before execute, so an unregistered app or scope fails without
        // reading a session token or contacting the broker.
        AccountBrokerAppRegistration registration = policy.requireRegistrationForApp(input.appId());
        registration.requireScopes(input.scopes());
        PlatformResponse response = execute(TOKEN_EXCHANGE_PATH, body(input),
                exchangeAssertionPayload(input, caller));
        // Only 200 counts as success. Any other status, including other 2xx codes, throws before
        // the body is read.
        if (response.statusCode() != 200) {
            throw new AccountBrokerException(
                    "ACCOUNT_BROKER_TOKEN_EXCHANGE_FAILED",
                    "Phone Account Broker token exchange failed with HTTP " + response.statusCode());
        }
        // The same input and registration used for the request are passed on, so parse can match
        // the response against them.
        return parse(response.body(), input, registration);
    }

    public PhoneBrokerSessionStatus sessionStatus(
            String tokenId,
            PhoneAccountBrokerTrustedCaller caller) {
        // Trimmed here, and a null or blank id throws IllegalStateException. The trimmed value is
        // used in the body, the assertion and the later match.
        String normalizedTokenId = required(tokenId, "tokenId");
        Objects.requireNonNull(caller, "caller");
        PlatformResponse response = execute(SESSION_STATUS_PATH,
                "{\"token_id\":\"" + PlatformJson.escape(normalizedTokenId) + "\"}",
                statusAssertionPayload(normalizedTokenId, caller));
        if (response.statusCode() != 200) {
            throw new AccountBrokerException(
                    "ACCOUNT_BROKER_SESSION_STATUS_FAILED",
                    "Phone Account Broker session status failed with HTTP " + response.statusCode());
        }
        // A parse failure and a token_id mismatch are both wrapped in the same
        // AccountBrokerException code.
        try {
            PhoneBrokerSessionStatus status = PhoneBrokerSessionStatus.fromJson(response.body());
            // Rejects a status that is well formed but describes a different token than the one
            // requested.
            if (!normalizedTokenId.equals(status.tokenId())) {
                throw new IllegalArgumentException("Broker session status token_id mismatch");
            }
            return status;
        } catch (RuntimeException e) {
            throw new AccountBrokerException(
                    "ACCOUNT_BROKER_SESSION_STATUS_RESPONSE_INVALID",
                    "Phone Account Broker session status response is invalid", e);
        }
    }

    /**
     * Builds the headers for one POST and hands the request to the shared HTTP client. The session
     * token is fetched here, not cached, so each call signs with whatever the supplier returns at
     * that moment.
     */
    private PlatformResponse execute(
            String endpointPath, String body, String assertionPayload) {
        // A null or blank token throws IllegalStateException before any header is built or request
        // sent.
        String primarySessionToken = required(primarySessionTokens.get(), "primarySessionToken");
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/json");
        headers.put("Authorization", "Bearer " + primarySessionToken);
        // The same trimmed token serves as both the Bearer value and the HMAC key for the
        // assertion.
        headers.put(BINDER_ASSERTION_HEADER, signAssertion(assertionPayload, primarySessionToken));
        return http.execute(new PlatformRequest(
                "POST",
                config.resolveAccountPath(endpointPath),
                headers,
                body,
                MAX_RESPONSE_BODY_BYTES));
    }

    /**
     * Builds a compact JSON assertion with a fixed field order. uid is written as an unquoted
     * number, and scopes keep the set's iteration order, so {"read","write"} gives
     * "scopes":["read","write"].
     */
    private static String exchangeAssertionPayload(
            PhoneAccountBrokerTokenExchangeRequest request,
            PhoneAccountBrokerTrustedCaller caller) {
        StringBuilder scopes = new StringBuilder();
        for (String scope : request.scopes()) {
            // Puts a comma before every scope except the first, so no trailing comma is written.
            if (scopes.length() > 0) {
                scopes.append(',');
            }
            scopes.append('"').append(PlatformJson.escape(scope)).append('"');
        }
        return "{"
                + "\"operation\":\"token_exchange\","
                + "\"uid\":" + caller.uid() + ","
                + "\"package_name\":\"" + PlatformJson.escape(caller.packageName()) + "\","
                + "\"signing_certificate_sha256\":\""
                + PlatformJson.escape(caller.signingCertificateSha256()) + "\","
                + "\"app_id\":\"" + PlatformJson.escape(request.appId()) + "\","
                + "\"installation_id\":\"" + PlatformJson.escape(request.installationId()) + "\","
                + "\"nonce\":\"" + PlatformJson.escape(request.nonce()) + "\","
                + "\"scopes\":[" + scopes + "]"
                + "}";
    }

    /**
     * The same caller fields as the exchange assertion, with operation "session_status" and the
     * token id in place of the app, installation, nonce and scope fields.
     */
    private static String statusAssertionPayload(
            String tokenId, PhoneAccountBrokerTrustedCaller caller) {
        return "{"
                + "\"operation\":\"session_status\","
                + "\"uid\":" + caller.uid() + ","
                + "\"package_name\":\"" + PlatformJson.escape(caller.packageName()) + "\","
                + "\"signing_certificate_sha256\":\""
                + PlatformJson.escape(caller.signingCertificateSha256()) + "\","
                + "\"token_id\":\"" + PlatformJson.escape(tokenId) + "\""
                + "}";
    }

    /**
     * The result has the form "b1." + base64url(payload) + "." + base64url(HMAC). For example, the
     * payload "{}" encodes to "b1.e30", and the 32-byte MAC adds a 43-character unpadded segment.
     * The MAC covers the whole "b1." prefixed string, not just the raw payload.
     */
    private static String signAssertion(String payload, String primarySessionToken) {
        String encodedPayload = "b1." + Base64.getUrlEncoder().withoutPadding()
                .encodeToString(payload.getBytes(StandardCharsets.UTF_8));
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(
                    primarySessionToken.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return encodedPayload + "." + Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(mac.doFinal(encodedPayload.getBytes(StandardCharsets.US_ASCII)));
        } catch (GeneralSecurityException e) {
            // Every Java SE platform must provide HmacSHA256, so this is turned into an unchecked
            // exception.
            throw new IllegalStateException("HmacSHA256 is unavailable", e);
        }
    }

    /**
     * Runs the checks in order: key presence and absence, then fixed and bound values, then
     * scopes, then lifetime. The first failure throws, and the catch turns it into one
     * invalid-response error.
     */
    private static AccountBrokerResponse parse(
            String body,
            PhoneAccountBrokerTokenExchangeRequest input,
            AccountBrokerAppRegistration registration) {
        try {
            requireResponseKeys(body);
            // These two values only have to be present strings. Neither is kept in the result.
            PlatformJson.requiredString(body, "exchange_id");
            PlatformJson.requiredString(body, "source_endpoint_id");
            // Each value is compared either to a fixed string, to the request (nonce, app,
            // installation) or to the registration (product, audience, package). The certificate
            // only has to be one of the registration's accepted hashes.
            if (!"urn:ietf:params:oauth:token-type:access_token".equals(
                    PlatformJson.requiredString(body, "issued_token_type"))
                    || !"Bearer".equals(PlatformJson.requiredString(body, "token_type"))
                    || !input.nonce().equals(PlatformJson.requiredString(body, "request_nonce"))
                    || !input.appId().equals(PlatformJson.requiredString(body, "app_id"))
                    || !input.installationId().equals(
                    PlatformJson.requiredString(body, "installation_id"))
                    || !registration.productId().equals(
                    PlatformJson.requiredString(body, "product_id"))
                    || !"phone-account-android".equals(
                    PlatformJson.requiredString(body, "source_app_id"))
                    || !"phone-system".equals(PlatformJson.requiredString(body, "broker_id"))
                    || !registration.resourceAudience().equals(
                    PlatformJson.requiredString(body, "audience"))
                    || !registration.packageName().equals(
                    PlatformJson.requiredString(body, "package_name"))
                    || !registration.certificateSha256().contains(
                    PlatformJson.requiredString(body, "signing_certificate_sha256"))) {
                throw new IllegalArgumentException("token exchange response binding mismatch");
            }
            // For a request of {read,write}, scopes ["write","read"] with scope "read write"
            // passes, because set equality ignores order. ["read","read","write"] fails, since 3
            // array entries collapse to a set of 2.
            List<String> scopeValues = PlatformJson.stringArray(body, "scopes");
            Set<String> scopes = new LinkedHashSet<>(scopeValues);
            // Trimming before the whitespace split stops a leading space from producing an empty
            // first element. " read write" gives [read, write].
            Set<String> scopeText = new LinkedHashSet<>(Arrays.asList(
                    PlatformJson.requiredString(body, "scope").trim().split("\\s+")));
            if (scopeValues.size() != scopes.size()
                    || scopes.size() != scopeText.size()
                    || !scopes.equals(input.scopes())
                    || !scopeText.equals(input.scopes())) {
                throw new IllegalArgumentException("token exchange scope mismatch");
            }
            long expiresIn = PlatformJson.requiredLong(body, "expires_in");
            // The accepted lifetime is 1 to 300 seconds inclusive. 300 passes, while 0 and 301 are
            // rejected.
            if (expiresIn < 1L || expiresIn > 5L * 60L) {
                throw new IllegalArgumentException("token exchange expires_in is invalid");
            }
            // Instant.parse needs an ISO-8601 instant such as one ending in Z. The value is stored
            // as epoch milliseconds.
            long expiresAt = Instant.parse(PlatformJson.requiredString(body, "expires_at"))
                    .toEpochMilli();
            // clientId comes from the registration rather than the response. scopes is the
            // validated set, and the other fields are read again from the body.
            return new AccountBrokerResponse(
                    PlatformJson.requiredString(body, "response_id"),
                    PlatformJson.requiredString(body, "access_token"),
                    expiresAt,
                    PlatformJson.requiredString(body, "subject"),
                    PlatformJson.requiredString(body, "account_id"),
                    PlatformJson.requiredString(body, "product_id"),
                    PlatformJson.requiredString(body, "source_auth_session_id"),
                    PlatformJson.requiredString(body, "token_id"),
                    PlatformJson.requiredString(body, "audience"),
                    PlatformJson.requiredString(body, "app_id"),
                    registration.clientId(),
                    scopes,
                    PlatformJson.requiredString(body, "request_nonce"));
        } catch (RuntimeException e) {
            // An AccountBrokerException raised inside is rethrown as it is, so its code is not
            // replaced by the generic invalid-response code.
            if (e instanceof AccountBrokerException) throw e;
            throw new AccountBrokerException(
                    "ACCOUNT_BROKER_TOKEN_EXCHANGE_RESPONSE_INVALID",
                    "Phone Account Broker token exchange response is invalid", e);
        }
    }

    /**
     * The request body carries the same app, installation, nonce and scope values that the
     * exchange assertion signs.
     */
    private static String body(PhoneAccountBrokerTokenExchangeRequest request) {
        return "{\"app_id\":\"" + PlatformJson.escape(request.appId())
                + "\",\"installation_id\":\"" + PlatformJson.escape(request.installationId())
                + "\",\"nonce\":\"" + PlatformJson.escape(request.nonce())
                + "\",\"scopes\":" + stringArray(request.scopes()) + "}";
    }

    private static void requireResponseKeys(String body) {
        // Keys are collected from every nesting level, so a forbidden key inside a nested object
        // also causes rejection.
        List<String> keys = PlatformJson.objectKeysDeep(body);
        if (!keys.containsAll(REQUIRED_RESPONSE_KEYS)
                || keys.stream().anyMatch(FORBIDDEN_RESPONSE_KEYS::contains)) {
            throw new IllegalArgumentException("token exchange response fields are invalid");
        }
    }

    /**
     * Returns the trimmed value. A null or blank value raises IllegalStateException, not
     * IllegalArgumentException.
     */
    private static String required(String value, String name) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalStateException(name + " is required");
        }
        return value.trim();
    }

    /**
     * Quotes and escapes each value in iteration order. {"a","b"} gives ["a","b"], and an empty
     * set gives [].
     */
    private static String stringArray(Set<String> values) {
        StringBuilder out = new StringBuilder("[");
        boolean first = true;
        for (String value : values) {
            if (!first) out.append(',');
            out.append('"').append(PlatformJson.escape(value)).append('"');
            first = false;
        }
        return out.append(']').toString();
    }
}
