/*
 * Fetches the Pelvania consent registry and the signed-in user's current consents from the Account
 * service, and turns each JSON body into a validated, read-only list. Both public methods do their
 * work inside parse, which calls execute for the HTTP GET. The body is then screened for forbidden
 * keys before items are built through each item type's fromJson. Within one response, each item's
 * scope:consentCode key must be unique, and registry() also requires exactly the two known pairs.
 * Only current() attaches the user's bearer token.
 */
package com.platform.sdk.consent;

import com.platform.sdk.core.PelvaniaAndroidAppIdentity;
import com.platform.sdk.core.PlatformAccessTokenProvider;
import com.platform.sdk.core.PlatformHttpClient;
import com.platform.sdk.core.PlatformJson;
import com.platform.sdk.core.PlatformRequest;
import com.platform.sdk.core.PlatformRequestHeaders;
import com.platform.sdk.core.PlatformResponse;
import com.platform.sdk.core.PlatformSdkConfig;
import com.platform.sdk.core.PlatformSdkException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Reads Pelvania consent data from the Account service and validates each response strictly; any
 * malformed or unexpected payload ends as a PlatformSdkException.
 */
public final class PelvaniaAccountConsentClient {
  private final PlatformSdkConfig config;
  private final PlatformHttpClient http;
  /**
   * Read only by current(); registry() requests go out without a user token.
   */
  private final PlatformAccessTokenProvider accessTokens;

  public PelvaniaAccountConsentClient(
      PlatformSdkConfig config,
      PlatformHttpClient http,
      PlatformAccessTokenProvider accessTokens) {
    this.config = Objects.requireNonNull(config, "config");
    this.http = Objects.requireNonNull(http, "http");
    this.accessTokens = Objects.requireNonNull(accessTokens, "accessTokens");
    // Runs on every construction, before any request can be sent; anything it throws leaves the
    // constructor unwrapped, since it is outside parse.
    PelvaniaAndroidAppIdentity.requireMobileBinding(config);
  }

  public List<PelvaniaConsentRegistryItem> registry() {
    return parse(() -> {
      // With requireUser false, execute adds no Authorization header and never asks for a token.
      String body = execute("v2/pelvania/consents/registry", false).body();
      ConsentJson.rejectForbiddenResponseFields(body);
      rejectUnexpectedSecurityFields(body);
      List<PelvaniaConsentRegistryItem> items = new ArrayList<>();
      Set<String> bindings = new HashSet<>();
      for (String object : PlatformJson.objectArray(body, "items")) {
        PelvaniaConsentRegistryItem item = PelvaniaConsentRegistryItem.fromJson(object);
        // Keys look like "legal:user_agreement"; a second item with the same key aborts the whole
        // response instead of keeping either copy.
        String binding = item.scope() + ":" + item.consentCode();
        if (!bindings.add(binding)) {
          throw new IllegalArgumentException("Pelvania Consent Registry bindings must be unique");
        }
        items.add(item);
      }
      // fromJson admits only the two known bindings and duplicates were already rejected, so this
      // passes only when each appears once; an empty or one-item list fails.
      if (items.size() != 2
          || !bindings.contains("legal:user_agreement")
          || !bindings.contains("privacy:privacy_policy")) {
        throw new IllegalArgumentException("Pelvania Consent Registry must contain both required policies");
      }
      // Callers get a read-only view; add or remove throws UnsupportedOperationException.
      return Collections.unmodifiableList(items);
    });
  }

  public List<PelvaniaConsentCurrent> current() {
    return parse(() -> {
      // With requireUser true, execute reads the access token and attaches it before sending.
      String body = execute("v2/pelvania/consents/current", true).body();
      ConsentJson.rejectForbiddenResponseFields(body);
      rejectUnexpectedSecurityFields(body);
      List<PelvaniaConsentCurrent> items = new ArrayList<>();
      Set<String> bindings = new HashSet<>();
      for (String object : PlatformJson.objectArray(body, "consents")) {
        PelvaniaConsentCurrent item = PelvaniaConsentCurrent.fromJson(object);
        String binding = item.scope() + ":" + item.consentCode();
        if (!bindings.add(binding)) {
          throw new IllegalArgumentException("Pelvania current Consent bindings must be unique");
        }
        items.add(item);
      }
      // Unlike registry(), zero or one entries are accepted, e.g. a user who has decided only on
      // the privacy policy yields a single item.
      if (items.size() > 2) {
        throw new IllegalArgumentException("Pelvania current Consent list is invalid");
      }
      return Collections.unmodifiableList(items);
    });
  }

  private PlatformResponse execute(String accountPath, boolean requireUser) {
    // The headers are copied into a mutable map so Authorization can be added without touching the
    // map that PlatformRequestHeaders.json returned. Header insertion order is kept.
    Map<String, String> headers = new LinkedHashMap<>(PlatformRequestHeaders.json(config));
    if (requireUser) {
      String accessToken = accessTokens.accessToken();
      // A null, empty or whitespace-only token stops the call before any network traffic.
      if (accessToken == null || accessToken.trim().isEmpty()) {
        throw new IllegalStateException("Pelvania Account session is required");
      }
      // Trimmed so surrounding whitespace never reaches the header, e.g. " abc " is sent as
      // "Bearer abc".
      headers.put("Authorization", "Bearer " + accessToken.trim());
    }
    // config resolves the relative path against the Account base; the request body is empty for
    // this GET.
    PlatformResponse response = http.execute(
        new PlatformRequest("GET", config.resolveAccountPath(accountPath), headers, ""));
    // Any non-2xx status fails and keeps its code, e.g. 404 gives PELVANIA_CONSENT_HTTP_404.
    if (response.statusCode() < 200 || response.statusCode() >= 300) {
      throw new PlatformSdkException(
          response.statusCode(),
          "PELVANIA_CONSENT_HTTP_" + response.statusCode(),
          "Pelvania Account Consent request failed",
          "",
          "");
    }
    return response;
  }

  /**
   * Runs after the generic forbidden-field check, against every key objectKeysDeep reports. One
   * match rejects the whole response and names the key in the message, which parse then wraps.
   */
  private static void rejectUnexpectedSecurityFields(String body) {
    Set<String> forbidden = new HashSet<>();
    Collections.addAll(
        forbidden,
        "account_id",
        "identity_domain",
        "client_id",
        "phone",
        "phone_number",
        "session_id",
        "session_class",
        "app_id",
        "endpoint_id",
        "installation_id",
        "amount",
        "currency",
        "credit",
        "git_sha",
        "commit_sha",
        "source_tree");
    for (String key : PlatformJson.objectKeysDeep(body)) {
      if (forbidden.contains(key)) {
        throw new IllegalArgumentException("unexpected Pelvania Consent security field: " + key);
      }
    }
  }

  /**
   * SDK exceptions, such as HTTP failures from execute, pass through with their status. Every
   * other runtime exception becomes INVALID_PELVANIA_CONSENT_RESPONSE with status 0, including the
   * missing-session IllegalStateException.
   */
  private static <T> T parse(Parser<T> parser) {
    try {
      return parser.parse();
    } catch (PlatformSdkException error) {
      throw error;
    } catch (RuntimeException error) {
      throw new PlatformSdkException(
          0,
          "INVALID_PELVANIA_CONSENT_RESPONSE",
          "Pelvania Account Consent response is invalid: " + error.getMessage(),
          "",
          "");
    }
  }

  private interface Parser<T> {
    T parse();
  }
}
