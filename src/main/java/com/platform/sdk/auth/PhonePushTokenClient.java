/*
 * Registers and revokes a device push token for the current account through the account endpoints
 * API. Each public call validates the account state and its arguments, builds a JSON body by hand,
 * and sends it through execute with account-bound headers and an Idempotency-Key. It then checks
 * that the reply's status, account, endpoint and provider or token id match what was sent. A
 * non-200 reply becomes a PlatformSdkException via safeError, and a malformed 200 reply becomes
 * the fixed 502 from invalidResponse. The constructor accepts only one product, client and app
 * binding, which endpointJson and requireEndpointMatches repeat.
 */
package com.platform.sdk.auth;

import com.platform.sdk.core.PlatformAccessTokenProvider;
import com.platform.sdk.core.PlatformHttpClient;
import com.platform.sdk.core.PlatformJson;
import com.platform.sdk.core.PlatformRequest;
import com.platform.sdk.core.PlatformRequestHeaders;
import com.platform.sdk.core.PlatformResponse;
import com.platform.sdk.core.PlatformSdkConfig;
import com.platform.sdk.core.PlatformSdkException;
import com.platform.sdk.core.PlatformUrlEncoding;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class PhonePushTokenClient {
  private static final String BASE_PATH = "/v2/account/endpoints";
  /**
   * The exact key set a response endpoint object must carry. parseEndpoint rejects an endpoint
   * that has any of these keys missing or has any other key.
   */
  private static final String[] ENDPOINT_FIELDS = {
      "identity_domain",
      "product_id",
      "app_id",
      "endpoint_id",
      "installation_id",
      "platform"
  };
  /**
   * These are the 21 key names that must not appear in a success reply, either at its top level or
   * among the keys nestedObjectKeys reports. A single match turns the whole reply into
   * invalidResponse. "token" is sent in the registration request but is refused if it comes back.
   */
  private static final String[] FORBIDDEN_FIELDS = {
      "token",
      "provider_token",
      "supplier_token",
      "provider_secret",
      "supplier_secret",
      "provider_payload",
      "notification_payload",
      "supplier_url",
      "provider_url",
      "access_token",
      "refresh_token",
      "id_token",
      "credential",
      "credentials",
      "provider_credentials",
      "supplier_credentials",
      "secret",
      "payload",
      "url",
      "webhook_url",
      "private_key"
  };
  /**
   * 64 × 1024 = 65,536 bytes, passed with every request this client builds.
   */
  private static final long MAXIMUM_RESPONSE_BYTES = 64L * 1024L;

  private final PlatformSdkConfig config;
  private final PlatformHttpClient http;
  private final PlatformAccessTokenProvider tokens;

  public PhonePushTokenClient(
      PlatformSdkConfig config,
      PlatformHttpClient http,
      PlatformAccessTokenProvider tokens
  ) {
    this.config = Objects.requireNonNull(config, "config");
    this.http = Objects.requireNonNull(http, "http");
    this.tokens = Objects.requireNonNull(tokens, "tokens");
    // The binding is checked once here, so every later request carries these product, client and
    // app values. endpointJson and requireEndpointMatches repeat them as literals.
    if (!"phone".equals(config.productId())
        || !"phone-android".equals(config.clientId())
        || !"phone-account-android".equals(config.appId())) {
      throw new IllegalArgumentException("PhonePushTokenClient requires the Phone account App binding");
    }
  }

  /**
   * All checks run before any network call, so invalid input throws IllegalArgumentException or
   * NullPointerException without sending anything. Bounds are in code points: provider token
   * 16..4096, request id 8..128, idempotency key 8..256.
   */
  public PhonePushTokenRegistration register(
      PhoneCurrentAccount currentAccount,
      PhonePushProvider provider,
      String providerToken,
      String requestId,
      String idempotencyKey
  ) {
    PhoneCurrentAccount completeAccount = requireCompleteAccount(currentAccount);
    PhonePushProvider checkedProvider = Objects.requireNonNull(provider, "provider");
    String token = bounded(providerToken, "providerToken", 16, 4096);
    String checkedRequestId = bounded(requestId, "requestId", 8, 128);
    String checkedIdempotencyKey = bounded(idempotencyKey, "idempotencyKey", 8, 256);
    String body = registrationBody(completeAccount, checkedProvider, token, checkedRequestId, checkedIdempotencyKey);
    // The endpoint id is passed through pathSegment, giving
    // /v2/account/endpoints/{endpointId}/push-tokens before config.resolveAccountPath resolves it.
    // The idempotency key travels both in the body and in the header.
    PlatformResponse response = execute(
        "POST",
        BASE_PATH + "/" + PlatformUrlEncoding.pathSegment(completeAccount.endpointId()) + "/push-tokens",
        "account.notification.push_token.register",
        body,
        checkedIdempotencyKey
    );
    // The reply is checked against the account and the provider that were requested, not only
    // parsed.
    return parseRegistered(response.body(), completeAccount, checkedProvider);
  }

  /**
   * Uses the same order as register: the account first, then token id (1..256), request id and
   * idempotency key, all before any request is sent.
   */
  public PhonePushTokenRevocation revoke(
      PhoneCurrentAccount currentAccount,
      String tokenId,
      String requestId,
      String idempotencyKey
  ) {
    PhoneCurrentAccount completeAccount = requireCompleteAccount(currentAccount);
    String checkedTokenId = bounded(tokenId, "tokenId", 1, 256);
    String checkedRequestId = bounded(requestId, "requestId", 8, 128);
    String checkedIdempotencyKey = bounded(idempotencyKey, "idempotencyKey", 8, 256);
    String body = revocationBody(completeAccount, checkedTokenId, checkedRequestId, checkedIdempotencyKey);
    // The endpoint id and the token id each go through PlatformUrlEncoding.pathSegment before they
    // are joined into the path.
    PlatformResponse response = execute(
        "DELETE",
        BASE_PATH + "/" + PlatformUrlEncoding.pathSegment(completeAccount.endpointId())
            + "/push-tokens/" + PlatformUrlEncoding.pathSegment(checkedTokenId),
        "account.notification.push_token.revoke",
        body,
        checkedIdempotencyKey
    );
    return parseRevoked(response.body(), completeAccount, checkedTokenId);
  }

  private String registrationBody(
      PhoneCurrentAccount currentAccount,
      PhonePushProvider provider,
      String providerToken,
      String requestId,
      String idempotencyKey
  ) {
    // The provider value is concatenated without escaping because it can only be "fcm" or "hms".
    // Every string a caller supplies goes through PlatformJson.escape.
    return "{"
        + "\"account_id\":\"" + PlatformJson.escape(currentAccount.accountId()) + "\","
        + "\"endpoint\":" + endpointJson(currentAccount.endpointId()) + ","
        + "\"provider\":\"" + provider.wireValue() + "\","
        + "\"token\":\"" + PlatformJson.escape(providerToken) + "\","
        + "\"request_id\":\"" + PlatformJson.escape(requestId) + "\","
        + "\"idempotency_key\":\"" + PlatformJson.escape(idempotencyKey) + "\""
        + "}";
  }

  private String revocationBody(
      PhoneCurrentAccount currentAccount,
      String tokenId,
      String requestId,
      String idempotencyKey
  ) {
    // Has the same shape as the registration body, with token_id in place of provider and token.
    return "{"
        + "\"account_id\":\"" + PlatformJson.escape(currentAccount.accountId()) + "\","
        + "\"endpoint\":" + endpointJson(currentAccount.endpointId()) + ","
        + "\"token_id\":\"" + PlatformJson.escape(tokenId) + "\","
        + "\"request_id\":\"" + PlatformJson.escape(requestId) + "\","
        + "\"idempotency_key\":\"" + PlatformJson.escape(idempotencyKey) + "\""
        + "}";
  }

  /**
   * Only the endpoint id and the configured installation id vary. The other four values are fixed
   * to the binding the constructor enforces, and requireEndpointMatches expects the same values
   * back.
   */
  private String endpointJson(String endpointId) {
    return "{"
        + "\"identity_domain\":\"phone\","
        + "\"product_id\":\"phone\","
        + "\"app_id\":\"phone-account-android\","
        + "\"endpoint_id\":\"" + PlatformJson.escape(endpointId) + "\","
        + "\"installation_id\":\"" + PlatformJson.escape(config.installationId()) + "\","
        + "\"platform\":\"android\""
        + "}";
  }

  private PlatformResponse execute(
      String method,
      String path,
      String scope,
      String body,
      String idempotencyKey
  ) {
    // An access token is requested from the provider on every call; this class keeps no copy of
    // it.
    Map<String, String> headers = PlatformRequestHeaders.accountBoundJson(
        config,
        tokens.accessToken(),
        scope
    );
    // Added after the shared headers, so the map accountBoundJson returns must accept put. Any
    // Idempotency-Key it already held is replaced.
    headers.put("Idempotency-Key", idempotencyKey);
    PlatformResponse response = http.execute(new PlatformRequest(
        method,
        config.resolveAccountPath(path),
        headers,
        body,
        MAXIMUM_RESPONSE_BYTES
    ));
    // Only exactly 200 counts as success; a 201 or 204 goes to safeError like any error status.
    if (response.statusCode() != 200) {
      throw safeError(response);
    }
    return response;
  }

  private PhonePushTokenRegistration parseRegistered(
      String body,
      PhoneCurrentAccount currentAccount,
      PhonePushProvider requestedProvider
  ) {
    try {
      // Forbidden keys are rejected before any value is read.
      rejectForbiddenFields(body);
      requireFields(
          body,
          "status",
          "token_id",
          "account_id",
          "endpoint",
          "provider",
          "registered_at"
      );
      exact(PlatformJson.requiredString(body, "status"), "active");
      String accountId = bounded(PlatformJson.requiredString(body, "account_id"), "account_id", 1, 256);
      exact(accountId, currentAccount.accountId());
      // token_id is only bounds-checked here, because no expected id exists before registration.
      String tokenId = bounded(PlatformJson.requiredString(body, "token_id"), "token_id", 1, 256);
      PhonePushEndpoint endpoint = parseEndpoint(PlatformJson.requiredObject(body, "endpoint"));
      requireEndpointMatches(endpoint, currentAccount);
      PhonePushProvider provider = PhonePushProvider.fromWire(PlatformJson.requiredString(body, "provider"));
      exact(provider, requestedProvider);
      // The status passed here is the literal just matched against the reply.
      return new PhonePushTokenRegistration(
          "active",
          tokenId,
          accountId,
          endpoint,
          provider,
          instant(PlatformJson.requiredString(body, "registered_at"))
      );
    } catch (PlatformSdkException exception) {
      // Rethrown unchanged so the 502 raised by the checks is not replaced. Every other runtime
      // failure in the block, such as an IllegalArgumentException from bounded, PhonePushEndpoint
      // or PhonePushProvider.fromWire, becomes that same 502.
      throw exception;
    } catch (RuntimeException exception) {
      throw invalidResponse();
    }
  }

  private PhonePushTokenRevocation parseRevoked(
      String body,
      PhoneCurrentAccount currentAccount,
      String expectedTokenId
  ) {
    try {
      rejectForbiddenFields(body);
      requireFields(body, "status", "token_id", "account_id", "endpoint", "revoked_at");
      // Unlike registration, status must be "revoked", token_id must equal the id in the request
      // path, and no provider field is read.
      exact(PlatformJson.requiredString(body, "status"), "revoked");
      String accountId = bounded(PlatformJson.requiredString(body, "account_id"), "account_id", 1, 256);
      exact(accountId, currentAccount.accountId());
      String tokenId = bounded(PlatformJson.requiredString(body, "token_id"), "token_id", 1, 256);
      exact(tokenId, expectedTokenId);
      PhonePushEndpoint endpoint = parseEndpoint(PlatformJson.requiredObject(body, "endpoint"));
      requireEndpointMatches(endpoint, currentAccount);
      return new PhonePushTokenRevocation(
          "revoked",
          tokenId,
          accountId,
          endpoint,
          instant(PlatformJson.requiredString(body, "revoked_at"))
      );
    } catch (PlatformSdkException exception) {
      throw exception;
    } catch (RuntimeException exception) {
      throw invalidResponse();
    }
  }

  /**
   * After the exact-key check, PhonePushEndpoint's constructor applies its own bounds. An
   * IllegalArgumentException from it reaches the caller's catch and becomes invalidResponse.
   */
  private PhonePushEndpoint parseEndpoint(String body) {
    requireExactFields(body, ENDPOINT_FIELDS);
    return new PhonePushEndpoint(
        PlatformJson.requiredString(body, "identity_domain"),
        PlatformJson.requiredString(body, "product_id"),
        PlatformJson.requiredString(body, "app_id"),
        PlatformJson.requiredString(body, "endpoint_id"),
        PlatformJson.requiredString(body, "installation_id"),
        PlatformJson.requiredString(body, "platform")
    );
  }

  /**
   * Compares the parsed endpoint with the four fixed binding values and with the two that vary:
   * the account's endpoint id and the configured installation id.
   */
  private void requireEndpointMatches(
      PhonePushEndpoint endpoint,
      PhoneCurrentAccount currentAccount
  ) {
    exact(endpoint.identityDomain(), "phone");
    exact(endpoint.productId(), "phone");
    exact(endpoint.appId(), "phone-account-android");
    exact(endpoint.platform(), "android");
    exact(endpoint.endpointId(), currentAccount.endpointId());
    exact(endpoint.installationId(), config.installationId());
  }

  /**
   * Used by both register and revoke. The account must have lifecycle "active", auth stage
   * "complete" and no pending password setup; a null account throws NullPointerException.
   */
  private static PhoneCurrentAccount requireCompleteAccount(PhoneCurrentAccount currentAccount) {
    PhoneCurrentAccount checked = Objects.requireNonNull(currentAccount, "currentAccount");
    if (!"active".equals(checked.lifecycleStatus())
        || !"complete".equals(checked.authStage())
        || checked.requiresPasswordSetup()) {
      throw new IllegalArgumentException("Phone push-token registration requires an active complete account");
    }
    return checked;
  }

  /**
   * Top-level keys and nested keys are gathered into one list, and each key is compared with every
   * forbidden name.
   */
  private static void rejectForbiddenFields(String body) {
    List<String> keys = new ArrayList<String>(PlatformJson.objectKeys(body));
    keys.addAll(PlatformJson.nestedObjectKeys(body));
    for (String key : keys) {
      for (String forbiddenField : FORBIDDEN_FIELDS) {
        if (forbiddenField.equals(key)) {
          throw invalidResponse();
        }
      }
    }
  }

  /**
   * Looks only at top-level keys and allows extra ones; a missing key throws invalidResponse.
   */
  private static void requireFields(String body, String... fields) {
    List<String> actual = PlatformJson.objectKeys(body);
    for (String field : fields) {
      if (!actual.contains(field)) {
        throw invalidResponse();
      }
    }
  }

  /**
   * The count check plus requireFields means the object holds exactly these keys. With six names,
   * all six present and six keys in total leaves no room for any other key.
   */
  private static void requireExactFields(String body, String... fields) {
    if (PlatformJson.objectKeys(body).size() != fields.length) {
      throw invalidResponse();
    }
    requireFields(body, fields);
  }

  /**
   * Uses Objects.equals, so two nulls compare equal. It is used for both strings and the provider
   * enum.
   */
  private static void exact(Object actual, Object expected) {
    if (!Objects.equals(actual, expected)) {
      throw invalidResponse();
    }
  }

  /**
   * An unparseable timestamp becomes invalidResponse instead of escaping as a
   * DateTimeParseException.
   */
  private static Instant instant(String value) {
    try {
      return Instant.parse(value);
    } catch (DateTimeParseException exception) {
      throw invalidResponse();
    }
  }

  /**
   * Applies the same rules as PhonePushEndpoint.bounded. Here it checks both caller arguments and,
   * inside the parse methods, response values whose failures become invalidResponse.
   */
  private static String bounded(String value, String name, int minimum, int maximum) {
    if (value == null || !value.equals(value.trim())) {
      throw new IllegalArgumentException(name + " must be normalized");
    }
    int length = value.codePointCount(0, value.length());
    if (length < minimum || length > maximum) {
      throw new IllegalArgumentException(name + " length is invalid");
    }
    for (int index = 0; index < value.length(); ) {
      int codePoint = value.codePointAt(index);
      if (Character.isISOControl(codePoint)) {
        throw new IllegalArgumentException(name + " contains control characters");
      }
      index += Character.charCount(codePoint);
    }
    return value;
  }

  /**
   * Builds the exception for a non-200 reply only from a strictly shaped error body. Top-level
   * keys are limited to error, request_id and an optional trace_id, and error must hold exactly
   * code and message.
   */
  private static PlatformSdkException safeError(PlatformResponse response) {
    try {
      String body = response.body();
      List<String> fields = PlatformJson.objectKeys(body);
      if (!fields.contains("error") || !fields.contains("request_id")) {
        throw invalidResponse();
      }
      for (String field : fields) {
        if (!"error".equals(field) && !"request_id".equals(field) && !"trace_id".equals(field)) {
          throw invalidResponse();
        }
      }
      String error = PlatformJson.requiredObject(body, "error");
      requireExactFields(error, "code", "message");
      String code = bounded(PlatformJson.requiredString(error, "code"), "error.code", 1, 128);
      // The error code may hold only letters, digits, underscore, dot and hyphen, 1..128 code
      // points long.
      if (!code.matches("[A-Za-z0-9_.-]+")) {
        throw new IllegalArgumentException("unsafe error code");
      }
      // The message is limited to 1..512 code points and request_id to 8..128. trace_id is
      // validated when present and otherwise reported as an empty string.
      return new PlatformSdkException(
          response.statusCode(),
          code,
          bounded(PlatformJson.requiredString(error, "message"), "error.message", 1, 512),
          bounded(PlatformJson.requiredString(body, "request_id"), "request_id", 8, 128),
          fields.contains("trace_id")
              ? bounded(PlatformJson.requiredString(body, "trace_id"), "trace_id", 8, 128)
              : ""
      );
    } catch (RuntimeException exception) {
      // Any runtime failure during the checks falls back to a generic exception that keeps only
      // the status. A 503 with an unusable body yields code PHONE_PUSH_TOKEN_HTTP_503 and empty
      // request and trace ids.
      return new PlatformSdkException(
          response.statusCode(),
          "PHONE_PUSH_TOKEN_HTTP_" + response.statusCode(),
          "Phone push-token request failed",
          "",
          ""
      );
    }
  }

  /**
   * Returns a new exception on each call, always with status 502, a fixed code and message, and no
   * request or trace id.
   */
  private static PlatformSdkException invalidResponse() {
    return new PlatformSdkException(
        502,
        "INVALID_PHONE_PUSH_TOKEN_RESPONSE",
        "Phone push-token response is invalid",
        "",
        ""
    );
  }
}
