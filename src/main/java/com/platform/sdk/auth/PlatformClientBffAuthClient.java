/*
 * Wraps two GET calls to BFF mobile paths resolved from the SDK config. One fetches the OIDC
 * client config for non-phone products. The other loads the current account and checks it against
 * the configured product, client and app ids. The config call sends plain JSON headers, while the
 * account call picks one of three authenticated header sets from the config and draws a token from
 * the access-token provider on each call.
 */
package com.platform.sdk.auth;

import com.platform.sdk.core.PhoneAndroidAppIdentity;
import com.platform.sdk.core.PlatformAccessTokenProvider;
import com.platform.sdk.core.PlatformAppAttestationProvider;
import com.platform.sdk.core.PlatformHttpClient;
import com.platform.sdk.core.PlatformRequest;
import com.platform.sdk.core.PlatformRequestHeaders;
import com.platform.sdk.core.PlatformResponse;
import com.platform.sdk.core.PlatformSdkConfig;
import com.platform.sdk.core.PlatformUrlEncoding;

import java.net.URI;
import java.util.Map;

public final class PlatformClientBffAuthClient {

    private final PlatformSdkConfig config;
    private final PlatformHttpClient httpClient;
    private final PlatformAccessTokenProvider accessTokens;
    private final PlatformAppAttestationProvider attestation;

    public PlatformClientBffAuthClient(
            PlatformSdkConfig config,
            PlatformHttpClient httpClient,
            PlatformAccessTokenProvider accessTokens,
            PlatformAppAttestationProvider attestation) {
        this.config = config;
        this.httpClient = httpClient;
        this.accessTokens = accessTokens;
        this.attestation = attestation;
    }

    /**
     * Returns the raw response without checking its status, so callers must handle non-2xx codes
     * themselves; a phone product fails before any request is sent.
     */
    public PlatformResponse getClientConfig() {
        if ("phone".equals(config.productId())) {
            throw new IllegalStateException("Phone does not use OIDC client config");
        }
        // Both values are form-encoded, so reserved characters such as & or = inside an id cannot
        // split the query.
        String query = "?product_id=" + enc(config.productId()) + "&client_id=" + enc(config.clientId());
        URI uri = config.resolveBffPath("mobile/v1/config" + query);
        return httpClient.execute(new PlatformRequest("GET", uri, defaultHeaders(), ""));
    }

    public CurrentAccount getCurrentAccount() {
        URI uri = config.resolveBffPath("mobile/v1/me");
        PlatformResponse response = httpClient.execute(new PlatformRequest("GET", uri, accountHeaders("account.current"), ""));
        // Any status outside 200-299 fails with the status in the error code; for example, a 401
        // gives BFF_ACCOUNT_HTTP_401.
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            throw new OidcException(
                response.statusCode(), "BFF_ACCOUNT_HTTP_" + response.statusCode(), "current account request failed");
        }
        // account_id, product_id, client_id and session_id go through JsonSupport.requireString,
        // while app_id, endpoint_id and the lifecycle status are read with stringField.
        CurrentAccount account = new CurrentAccount(
            JsonSupport.requireString(response.body(), "account_id"),
            JsonSupport.requireString(response.body(), "product_id"),
            JsonSupport.requireString(response.body(), "client_id"),
            JsonSupport.stringField(response.body(), "app_id"),
            JsonSupport.stringField(response.body(), "endpoint_id"),
            JsonSupport.requireString(response.body(), "session_id"),
            JsonSupport.stringField(response.body(), "account_lifecycle_status"));
        // Context mismatches carry status 0 because the HTTP call itself succeeded; the account
        // must belong to the same product and client this SDK is configured for.
        if (!config.productId().equals(account.productId()) || !config.clientId().equals(account.clientId())) {
            throw new OidcException(0, "BFF_ACCOUNT_CONTEXT_MISMATCH", "current account product/client context mismatch");
        }
        // For the phone product, an empty app or endpoint id counts as missing context.
        if ("phone".equals(config.productId()) && (account.appId().isEmpty() || account.endpointId().isEmpty())) {
            throw new OidcException(0, "BFF_ACCOUNT_CONTEXT_MISMATCH", "Phone current account app/endpoint context is required");
        }
        // The app id is compared only when the account reports a non-empty one, so accounts
        // without an app context pass this check.
        if (!account.appId().isEmpty() && !config.appId().equals(account.appId())) {
            throw new OidcException(0, "BFF_ACCOUNT_CONTEXT_MISMATCH", "current account app context mismatch");
        }
        return account;
    }

    private Map<String, String> defaultHeaders() {
        return PlatformRequestHeaders.json(config);
    }

    /**
     * Only phone-android clients of the phone product get account-bound or broker-bound headers,
     * chosen by app id. Every other config, including a phone-android client with any other app
     * id, falls through to authenticated headers that also take the attestation provider.
     */
    private Map<String, String> accountHeaders(String purpose) {
        if ("phone".equals(config.productId()) && "phone-android".equals(config.clientId())) {
            if ("phone-account-android".equals(config.appId())) {
                return PlatformRequestHeaders.accountBoundJson(config, accessTokens.accessToken(), purpose);
            }
            if (PhoneAndroidAppIdentity.isBrokerApp(config.appId())) {
                return PlatformRequestHeaders.brokerBoundJson(config, accessTokens.accessToken(), purpose);
            }
        }
        return PlatformRequestHeaders.authenticatedJson(config, accessTokens.accessToken(), attestation, purpose);
    }

    private static String enc(String value) {
        return PlatformUrlEncoding.formComponent(value);
    }
}
