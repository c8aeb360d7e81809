/*
 * Thin helpers over PlatformJson that AccountConsentClient uses to parse, escape and validate
 * consent responses. Most methods only forward to PlatformJson. The added checks are a screen for
 * credential-like field names and two phone-mode validators: one for published policies, which
 * also recomputes the body digest, and one for recorded or current decisions. Each check reports
 * failure by throwing IllegalArgumentException, which aborts the whole client call.
 */
package com.platform.sdk.consent;

import com.platform.sdk.core.PlatformJson;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class ConsentJson {
  private ConsentJson() {}
  static String requiredString(String json, String field) { return PlatformJson.requiredString(json, field); }
  static String requiredObject(String json, String field) { return PlatformJson.requiredObject(json, field); }
  static String stringField(String json, String field) { return PlatformJson.stringField(json, field); }
  /**
   * booleanField maps to the required accessor while optionalBooleanField maps to
   * PlatformJson.booleanField, so these names don't line up with PlatformJson's.
   */
  static boolean booleanField(String json, String field) { return PlatformJson.requiredBoolean(json, field); }
  static Boolean optionalBooleanField(String json, String field) { return PlatformJson.booleanField(json, field); }
  static Long longField(String json, String field) { return PlatformJson.longField(json, field); }
  static List<String> objectArray(String json, String field) { return PlatformJson.objectArray(json, field); }
  static String escape(String value) { return PlatformJson.escape(value); }

  /**
   * Rebuilds the forbidden name set on each call and throws on the first forbidden key found,
   * naming it in the message.
   */
  static void rejectForbiddenResponseFields(String json) {
    Set<String> forbidden = new HashSet<String>();
    for (String value : new String[] {
      "refresh_token", "access_token", "session_token", "setup_access_token",
      "id_token", "api_key", "supplier_api_secret", "provider_api_key",
      "private_key", "signing_key"
    })
      forbidden.add(value);
    Set<String> names = new HashSet<String>(PlatformJson.objectKeys(json));
    // Top-level keys and those from nestedObjectKeys are merged into one set, so a forbidden name
    // in either place fails the response.
    names.addAll(PlatformJson.nestedObjectKeys(json));
    for (String name : names)
      if (forbidden.contains(name))
        throw new IllegalArgumentException("forbidden Account Consent response field: " + name);
  }

  static void requirePhonePolicy(String json) {
    if (!"phone".equals(requiredString(json, "product_id")))
      throw new IllegalArgumentException("Phone Consent product_id must be phone");
    String scope = requiredString(json, "scope");
    String code = requiredString(json, "consent_code");
    boolean validPolicy = "legal".equals(scope) && "user_agreement".equals(code)
      || "privacy".equals(scope) && "privacy_policy".equals(code);
    if (!validPolicy)
      throw new IllegalArgumentException("Phone Consent scope and code are invalid");
    // A policy must be both required and in "published" status; an optional or deactivated policy
    // fails even when its digest is right.
    if (!requiredBoolean(json, "required") || !"published".equals(requiredString(json, "status")))
      throw new IllegalArgumentException("Phone Consent policy must be published and required");
    String body = requiredString(json, "policy_body");
    String digest = requiredString(json, "policy_body_sha256");
    // The digest must be 64 lowercase hex characters and equal the SHA-256 of the UTF-8 body
    // recomputed here, so an uppercase digest of the right bytes still fails.
    if (!digest.matches("^[0-9a-f]{64}$") || !digest.equals(sha256(body)))
      throw new IllegalArgumentException("Phone Consent policy body digest does not match");
  }

  static void requirePhoneDecision(String json) {
    if (!"phone".equals(requiredString(json, "product_id")))
      throw new IllegalArgumentException("Phone Consent product_id must be phone");
    String scope = requiredString(json, "scope");
    String code = requiredString(json, "consent_code");
    boolean validPolicy = "legal".equals(scope) && "user_agreement".equals(code)
      || "privacy".equals(scope) && "privacy_policy".equals(code);
    if (!validPolicy)
      throw new IllegalArgumentException("Phone Consent scope and code are invalid");
    // Unlike requirePhonePolicy, this checks only the digest's format, since decision entries
    // carry no body to hash.
    if (!requiredString(json, "policy_body_sha256").matches("^[0-9a-f]{64}$"))
      throw new IllegalArgumentException("Phone Consent body digest is invalid");
    String decision = requiredString(json, "decision");
    // "denied" is not accepted here, matching the check decide applies before sending.
    if (!"granted".equals(decision) && !"revoked".equals(decision))
      throw new IllegalArgumentException("Phone Consent decision is invalid");
  }

  private static boolean requiredBoolean(String json, String field) {
    return PlatformJson.requiredBoolean(json, field);
  }

  private static String sha256(String value) {
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      byte[] bytes = digest.digest(value.getBytes(StandardCharsets.UTF_8));
      StringBuilder out = new StringBuilder(64);
      // %02x prints each signed byte as two unsigned hex digits, e.g. -1 as "ff" and 10 as "0a",
      // so 32 bytes give exactly 64 characters.
      for (byte item : bytes) out.append(String.format("%02x", item));
      return out.toString();
    } catch (NoSuchAlgorithmException e) {
      // Every Java platform is required to provide SHA-256, so this branch is not expected to run
      // in practice.
      throw new IllegalStateException("SHA-256 is unavailable", e);
    }
  }
}
