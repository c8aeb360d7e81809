/*
 * Wraps the Account Consent HTTP endpoints: reading the policy registry, reading the caller's
 * current consents, recording decisions, and fetching the user agreement or privacy policy. Each
 * call picks one of two modes from the configuration through isPhoneIdentity. The phone identity
 * uses v3 paths, account-bound headers and the stricter checks in ConsentJson. Any other identity
 * uses v1 paths and authenticated headers built with the attestation provider. Registry and policy
 * reads go through executePublic with no access token, while current and decide go through
 * execute; every response body is screened by rejectForbiddenResponseFields before parsing, and
 * any non-2xx status becomes a PlatformSdkException.
 */
package com.platform.sdk.consent;

import com.platform.sdk.core.PlatformAccessTokenProvider;
import com.platform.sdk.core.PlatformAppAttestationProvider;
import com.platform.sdk.core.PlatformHttpClient;
import com.platform.sdk.core.PlatformRequest;
import com.platform.sdk.core.PlatformRequestHeaders;
import com.platform.sdk.core.PlatformResponse;
import com.platform.sdk.core.PlatformSdkConfig;
import com.platform.sdk.core.PlatformSdkException;
import com.platform.sdk.core.PlatformUrlEncoding;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class AccountConsentClient {
  private final PlatformSdkConfig config;
  private final PlatformHttpClient http;
  private final PlatformAccessTokenProvider accessTokens;
  /**
   * Used only outside phone mode, where it is handed to the authenticated header builder;
   * phone-mode headers never touch it.
   */
  private final PlatformAppAttestationProvider attestation;

  public AccountConsentClient(PlatformSdkConfig config, PlatformHttpClient http, PlatformAccessTokenProvider accessTokens, PlatformAppAttestationProvider attestation) {
    this.config = config;
    this.http = http;
    this.accessTokens = accessTokens;
    this.attestation = attestation;
    // A product id of "phone" is accepted only with the exact client id and app id that
    // isPhoneIdentity checks, so a partial match fails at construction instead of quietly running
    // every later call in v1 mode.
    if ("phone".equals(config.productId()) && !isPhoneIdentity(config))
      throw new IllegalArgumentException("Phone Account Consent requires the canonical Phone app identity");
  }

  public List<AccountConsentRegistryItem> registry() {
    // The product id is form-encoded into the query string, and the registry is read without an
    // access token.
    PlatformResponse response = executePublic("GET", apiVersion() + "/consents/registry?product_id=" + enc(config.productId()));
    ConsentJson.rejectForbiddenResponseFields(response.body());
    List<AccountConsentRegistryItem> result = new ArrayList<AccountConsentRegistryItem>();
    for (String item : ConsentJson.objectArray(response.body(), "items")) {
      // In phone mode each item must pass requirePhonePolicy, including the digest check against
      // its own body, before it is built; one bad item fails the whole call rather than being
      // skipped.
      if (isPhoneAccountApp())
        ConsentJson.requirePhonePolicy(item);
      // Only published_at and deactivated_at are read through the optional stringField accessor;
      // every other field goes through a required accessor.
      result.add(new AccountConsentRegistryItem(ConsentJson.requiredString(item, "product_id"), ConsentJson.requiredString(item, "scope"), ConsentJson.requiredString(item, "consent_code"), ConsentJson.requiredString(item, "policy_version"), ConsentJson.requiredString(item, "title"), ConsentJson.requiredString(item, "policy_body"), ConsentJson.requiredString(item, "policy_body_sha256"), ConsentJson.requiredString(item, "effective_at"), ConsentJson.booleanField(item, "required"), ConsentJson.requiredString(item, "status"), ConsentJson.stringField(item, "published_at"), ConsentJson.stringField(item, "deactivated_at")));
    }
    return result;
  }

  public List<AccountConsentCurrent> current() {
    // The operation name is used only by phone-mode headers; v1 headers derive their label from
    // the method instead, giving "consent.get".
    PlatformResponse response = execute("GET", apiVersion() + "/consents/current?product_id=" + enc(config.productId()), "", "phone.consent.current");
    ConsentJson.rejectForbiddenResponseFields(response.body());
    // Phone mode parses with parsePhoneCurrent, which validates each entry and keeps the policy
    // digest but leaves account id, decision id and timestamps empty.
    return isPhoneAccountApp() ? parsePhoneCurrent(response.body(), "consents") : parseCurrent(response.body(), "consents");
  }

  /**
   * Builds the request JSON by hand, one object per decision in list order, and applies the
   * phone-mode rules to each decision while building. It then parses the recorded decisions and
   * the new current state from the same response body. Example: a phone-mode call with one
   * decision revoking the privacy policy makes requiresCompletedRevocation true, so the result
   * constructor demands a completed revocation.
   */
  public AccountConsentDecisionResult decide(List<AccountConsentDecision> decisions) {
    if (decisions == null || decisions.isEmpty())
      throw new IllegalArgumentException("decisions are required");
    StringBuilder requestBody = new StringBuilder("{\"decisions\":[");
    for (int index = 0; index < decisions.size(); index++) {
      // A comma goes before each element after the first, so the array never ends with a trailing
      // comma.
      if (index > 0)
        requestBody.append(',');
      AccountConsentDecision decision = decisions.get(index);
      // Phone mode needs the digest that the six-argument AccountConsentDecision constructor
      // validates, and it refuses "denied" even though the decision class allows that value.
      if (isPhoneAccountApp() && decision.policyBodySha256() == null)
        throw new IllegalArgumentException("Phone Consent policy body digest is required");
      if (isPhoneAccountApp() && !"granted".equals(decision.decision()) && !"revoked".equals(decision.decision()))
        throw new IllegalArgumentException("Phone Consent decision must be granted or revoked");
      // The product id always comes from the config, not the decision; each string value passes
      // through escape before it is placed between quotes.
      requestBody.append("{\"product_id\":\"").append(ConsentJson.escape(config.productId()))
        .append("\",\"scope\":\"").append(ConsentJson.escape(decision.scope()))
        .append("\",\"consent_code\":\"").append(ConsentJson.escape(decision.consentCode()))
        .append("\",\"policy_version\":\"").append(ConsentJson.escape(decision.policyVersion()));
      // Phone payloads carry policy_body_sha256 and never source; other payloads carry no digest
      // even if one was set on the decision.
      if (isPhoneAccountApp()) {
        requestBody.append("\",\"policy_body_sha256\":\"").append(ConsentJson.escape(decision.policyBodySha256()))
          .append("\",\"decision\":\"").append(ConsentJson.escape(decision.decision())).append('"');
      } else {
        requestBody.append("\",\"decision\":\"").append(ConsentJson.escape(decision.decision())).append('"');
        // AccountConsentDecision turns a null source into "", so an empty string means the source
        // key is left out entirely.
        if (!decision.source().isEmpty())
          requestBody.append(",\"source\":\"").append(ConsentJson.escape(decision.source())).append('"');
      }
      requestBody.append('}');
    }
    requestBody.append("]}");
    // The name "phone.consent.decide" matters only to phone-mode headers; v1 headers use
    // "consent.post".
    PlatformResponse response = execute("POST", apiVersion() + "/consents/decisions", requestBody.toString(), "phone.consent.decide");
    String body = response.body();
    ConsentJson.rejectForbiddenResponseFields(body);
    List<AccountConsentRecordedDecision> recordedDecisions = new ArrayList<AccountConsentRecordedDecision>();
    // In phone mode each returned decision must pass requirePhoneDecision; identifiers and
    // timestamps are not read and are stored as empty strings.
    for (String item : ConsentJson.objectArray(body, "decisions")) {
      if (isPhoneAccountApp()) {
        ConsentJson.requirePhoneDecision(item);
        recordedDecisions.add(new AccountConsentRecordedDecision("", "",
          ConsentJson.requiredString(item, "product_id"), ConsentJson.requiredString(item, "scope"),
          ConsentJson.requiredString(item, "consent_code"), ConsentJson.requiredString(item, "policy_version"),
          ConsentJson.requiredString(item, "policy_body_sha256"), ConsentJson.requiredString(item, "decision"),
          "", ""));
      } else {
        recordedDecisions.add(new AccountConsentRecordedDecision(ConsentJson.requiredString(item, "decision_id"), ConsentJson.requiredString(item, "account_id"), ConsentJson.requiredString(item, "product_id"), ConsentJson.requiredString(item, "scope"), ConsentJson.requiredString(item, "consent_code"), ConsentJson.requiredString(item, "policy_version"), ConsentJson.requiredString(item, "decision"), ConsentJson.requiredString(item, "decided_at"), ConsentJson.stringField(item, "revoked_at")));
      }
    }
    // revocation_status, sessions_revoked and reauthentication_required are read through optional
    // accessors. The last argument is true only in phone mode when a decision on a required policy
    // is anything but granted, and the result constructor then throws unless the server reported a
    // completed revocation.
    AccountConsentDecisionResult result = new AccountConsentDecisionResult(recordedDecisions, isPhoneAccountApp() ? parsePhoneCurrent(body, "current") : parseCurrent(body, "current"), ConsentJson.stringField(body, "revocation_status"), ConsentJson.longField(body, "sessions_revoked"), ConsentJson.optionalBooleanField(body, "reauthentication_required"), isPhoneAccountApp() && requiresCompletedRevocation(decisions));
    return result;
  }

  public AccountConsentRegistryItem getUserAgreementPolicy() {
    return getPolicy("legal", "user_agreement");
  }

  public AccountConsentRegistryItem getPrivacyPolicy() {
    return getPolicy("privacy", "privacy_policy");
  }

  /**
   * Only the two scope and code pairs shown map to an endpoint, and both are read without an
   * access token; any other pair throws IllegalArgumentException before a request is made.
   */
  public AccountConsentRegistryItem getPolicy(String scope, String consentCode) {
    PlatformResponse response;
    if ("legal".equals(scope) && "user_agreement".equals(consentCode))
      response = executePublic("GET", apiVersion() + "/policies/user-agreement?product_id=" + enc(config.productId()));
    else if ("privacy".equals(scope) && "privacy_policy".equals(consentCode))
      response = executePublic("GET", apiVersion() + "/policies/privacy?product_id=" + enc(config.productId()));
    else throw new IllegalArgumentException("unsupported policy");
    return parsePolicy(response.body());
  }

  /**
   * Used outside phone mode; the policy digest is not read, so the nine-argument constructor
   * stores it as "".
   */
  private List<AccountConsentCurrent> parseCurrent(String body, String arrayName) {
    List<AccountConsentCurrent> consents = new ArrayList<AccountConsentCurrent>();
    for (String item : ConsentJson.objectArray(body, arrayName)) consents.add(new AccountConsentCurrent(ConsentJson.requiredString(item, "account_id"), ConsentJson.requiredString(item, "product_id"), ConsentJson.requiredString(item, "scope"), ConsentJson.requiredString(item, "consent_code"), ConsentJson.requiredString(item, "policy_version"), ConsentJson.requiredString(item, "decision"), ConsentJson.requiredString(item, "decision_id"), ConsentJson.requiredString(item, "updated_at"), ConsentJson.stringField(item, "revoked_at")));
    return consents;
  }

  private List<AccountConsentCurrent> parsePhoneCurrent(String body, String arrayName) {
    List<AccountConsentCurrent> consents = new ArrayList<AccountConsentCurrent>();
    for (String item : ConsentJson.objectArray(body, arrayName)) {
      ConsentJson.requirePhoneDecision(item);
      consents.add(new AccountConsentCurrent("", ConsentJson.requiredString(item, "product_id"),
        ConsentJson.requiredString(item, "scope"), ConsentJson.requiredString(item, "consent_code"),
        ConsentJson.requiredString(item, "policy_version"), ConsentJson.requiredString(item, "policy_body_sha256"),
        ConsentJson.requiredString(item, "decision"), "", "", ""));
    }
    return consents;
  }

  /**
   * Policies arrive wrapped in an "item" object, and the forbidden-field screen runs on the whole
   * body before the item is extracted.
   */
  private AccountConsentRegistryItem parsePolicy(String body) {
    ConsentJson.rejectForbiddenResponseFields(body);
    String item = ConsentJson.requiredObject(body, "item");
    if (isPhoneAccountApp())
      ConsentJson.requirePhonePolicy(item);
    return new AccountConsentRegistryItem(ConsentJson.requiredString(item, "product_id"), ConsentJson.requiredString(item, "scope"), ConsentJson.requiredString(item, "consent_code"), ConsentJson.requiredString(item, "policy_version"), ConsentJson.requiredString(item, "title"), ConsentJson.requiredString(item, "policy_body"), ConsentJson.requiredString(item, "policy_body_sha256"), ConsentJson.requiredString(item, "effective_at"), ConsentJson.booleanField(item, "required"), ConsentJson.requiredString(item, "status"), ConsentJson.stringField(item, "published_at"), ConsentJson.stringField(item, "deactivated_at"));
  }

  /**
   * The access token is requested on every call. Phone mode labels the request with the caller's
   * operation name; otherwise the label is "consent." plus the lowercased method, e.g.
   * "consent.post" for POST.
   */
  private PlatformResponse execute(String method, String path, String body, String operationName) {
    Map<String, String> headers = isPhoneAccountApp()
      ? PlatformRequestHeaders.accountBoundJson(config, accessTokens.accessToken(), operationName)
      : PlatformRequestHeaders.authenticatedJson(config, accessTokens.accessToken(), attestation, "consent." + method.toLowerCase());
    PlatformResponse response = http.execute(new PlatformRequest(method, config.resolveAccountPath(path), headers, body));
    // Any status outside 200 to 299 throws, e.g. 404 becomes code "CONSENT_HTTP_404"; the response
    // body is not passed to the exception.
    if (response.statusCode() < 200 || response.statusCode() >= 300) throw new PlatformSdkException(response.statusCode(), "CONSENT_HTTP_" + response.statusCode(), "Account Consent request failed", "", "");
    return response;
  }

  /**
   * Sends plain JSON headers with no access token or attestation, and applies the same status rule
   * as execute.
   */
  private PlatformResponse executePublic(String method, String path) {
    PlatformResponse response = http.execute(new PlatformRequest(method, config.resolveAccountPath(path), PlatformRequestHeaders.json(config), ""));
    if (response.statusCode() < 200 || response.statusCode() >= 300) throw new PlatformSdkException(response.statusCode(), "CONSENT_HTTP_" + response.statusCode(), "Account Consent request failed", "", "");
    return response;
  }

  private static String enc(String value) { return PlatformUrlEncoding.formComponent(value); }

  /**
   * Phone mode targets v3 paths and every other identity v1, so the version always follows the
   * same identity test as the headers and the parsing.
   */
  private String apiVersion() {
    return isPhoneAccountApp() ? "v3" : "v1";
  }

  private boolean isPhoneAccountApp() {
    return isPhoneIdentity(config);
  }

  /**
   * All three config values must match exactly; a product id of "phone" with any other client or
   * app id is already refused by the constructor.
   */
  private static boolean isPhoneIdentity(PlatformSdkConfig config) {
    return "phone".equals(config.productId())
      && "phone-android".equals(config.clientId())
      && "phone-account-android".equals(config.appId());
  }

  // True when a required policy (user agreement or privacy policy) is not being granted.
  private static boolean requiresCompletedRevocation(List<AccountConsentDecision> decisions) {
    // Only the user agreement and privacy policy pairs count, and decisions on other pairs are
    // ignored. "denied" or "revoked" on either pair returns true at the first match. Example:
    // [privacy/privacy_policy granted, legal/user_agreement revoked] returns true at the second
    // element.
    for (AccountConsentDecision decision : decisions)
      if (("legal".equals(decision.scope()) && "user_agreement".equals(decision.consentCode()) || "privacy".equals(decision.scope()) && "privacy_policy".equals(decision.consentCode())) && !"granted".equals(decision.decision()))
        return true;
    return false;
  }
}
