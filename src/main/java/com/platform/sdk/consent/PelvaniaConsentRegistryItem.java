/*
 * Holds one registry policy parsed from a JSON object. fromJson reads six string fields and one
 * boolean, and the constructor validates all of them before any field is set. validateBinding is
 * package-visible so the current-consent type can apply the identical scope and code rule.
 */
package com.platform.sdk.consent;

import com.platform.sdk.core.PlatformJson;

import java.time.Instant;

/**
 * One required Pelvania policy from the registry, validated on construction.
 */
public final class PelvaniaConsentRegistryItem {
  private final String scope;
  private final String consentCode;
  private final String policyVersion;
  private final String policyBodySha256;
  private final String effectiveAt;

  private PelvaniaConsentRegistryItem(
      String productId,
      String scope,
      String consentCode,
      String policyVersion,
      String policyBodySha256,
      boolean required,
      String effectiveAt) {
    if (!"pelvania".equals(productId)) {
      throw new IllegalArgumentException("product_id must be pelvania");
    }
    validateBinding(scope, consentCode);
    // Same rule as for current consents: non-blank and at most 80 characters, counted before
    // trimming.
    if (policyVersion == null || policyVersion.trim().isEmpty() || policyVersion.length() > 80) {
      throw new IllegalArgumentException("policy_version is invalid");
    }
    // Must be exactly 64 lowercase hex characters.
    if (policyBodySha256 == null || !policyBodySha256.matches("^[0-9a-f]{64}$")) {
      throw new IllegalArgumentException("policy_body_sha256 is invalid");
    }
    // An item whose required flag is false is rejected outright, so every instance is required and
    // required() can return the constant true.
    if (!required) {
      throw new IllegalArgumentException("Pelvania policy must be required");
    }
    // Parsed only to check the format; a failure throws DateTimeParseException, and the stored
    // value stays the unparsed string.
    Instant.parse(effectiveAt);
    this.scope = scope;
    this.consentCode = consentCode;
    this.policyVersion = policyVersion;
    this.policyBodySha256 = policyBodySha256;
    this.effectiveAt = effectiveAt;
  }

  /**
   * Constant because the constructor accepts no other product.
   */
  public String productId() {
    return "pelvania";
  }

  public String scope() {
    return scope;
  }

  public String consentCode() {
    return consentCode;
  }

  public String policyVersion() {
    return policyVersion;
  }

  public String policyBodySha256() {
    return policyBodySha256;
  }

  public boolean required() {
    return true;
  }

  public String effectiveAt() {
    return effectiveAt;
  }

  /**
   * Anything thrown by the constructor propagates unchanged; the consent client's parse step wraps
   * it.
   */
  static PelvaniaConsentRegistryItem fromJson(String json) {
    return new PelvaniaConsentRegistryItem(
        PlatformJson.requiredString(json, "product_id"),
        PlatformJson.requiredString(json, "scope"),
        PlatformJson.requiredString(json, "consent_code"),
        PlatformJson.requiredString(json, "policy_version"),
        PlatformJson.requiredString(json, "policy_body_sha256"),
        PlatformJson.requiredBoolean(json, "required"),
        PlatformJson.requiredString(json, "effective_at"));
  }

  /**
   * Only two pairs pass: legal with user_agreement, and privacy with privacy_policy. Crossed pairs
   * such as legal with privacy_policy fail. PelvaniaConsentCurrent uses the same check, so both
   * types accept the same bindings.
   */
  static void validateBinding(String scope, String consentCode) {
    boolean validUserAgreement = "legal".equals(scope) && "user_agreement".equals(consentCode);
    boolean validPrivacyPolicy = "privacy".equals(scope) && "privacy_policy".equals(consentCode);
    if (!validUserAgreement && !validPrivacyPolicy) {
      throw new IllegalArgumentException("Pelvania Consent binding is invalid");
    }
  }
}
