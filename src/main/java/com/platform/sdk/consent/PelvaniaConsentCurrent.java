/*
 * Holds one validated current-consent entry parsed from a JSON object. fromJson reads seven
 * required string fields, and the private constructor checks each one before storing any, so no
 * instance exists in a partly valid state. The scope and code rule is shared with the registry
 * item type.
 */
package com.platform.sdk.consent;

import com.platform.sdk.core.PlatformJson;

import java.time.Instant;

/**
 * One user's decision on a single Pelvania policy binding, validated on construction.
 */
public final class PelvaniaConsentCurrent {
  private final String scope;
  private final String consentCode;
  private final String policyVersion;
  private final String policyBodySha256;
  private final String decision;
  private final String decidedAt;

  private PelvaniaConsentCurrent(
      String productId,
      String scope,
      String consentCode,
      String policyVersion,
      String policyBodySha256,
      String decision,
      String decidedAt) {
    // Checked but not stored; productId() can return the constant because no other value passes.
    if (!"pelvania".equals(productId)) {
      throw new IllegalArgumentException("product_id must be pelvania");
    }
    PelvaniaConsentRegistryItem.validateBinding(scope, consentCode);
    // Length is counted on the untrimmed value: 1 to 80 characters, with at least one that is not
    // whitespace.
    if (policyVersion == null || policyVersion.trim().isEmpty() || policyVersion.length() > 80) {
      throw new IllegalArgumentException("policy_version is invalid");
    }
    // Exactly 64 lowercase hex digits; any uppercase digit fails.
    if (policyBodySha256 == null || !policyBodySha256.matches("^[0-9a-f]{64}$")) {
      throw new IllegalArgumentException("policy_body_sha256 is invalid");
    }
    if (!"granted".equals(decision)
        && !"denied".equals(decision)
        && !"revoked".equals(decision)) {
      throw new IllegalArgumentException("decision is invalid");
    }
    // Only validates: the parsed Instant is dropped and the original string is kept. A bad
    // timestamp throws DateTimeParseException, a runtime exception, which the client's parse step
    // reports as an invalid response.
    Instant.parse(decidedAt);
    this.scope = scope;
    this.consentCode = consentCode;
    this.policyVersion = policyVersion;
    this.policyBodySha256 = policyBodySha256;
    this.decision = decision;
    this.decidedAt = decidedAt;
  }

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

  public String decision() {
    return decision;
  }

  public String decidedAt() {
    return decidedAt;
  }

  /**
   * Both denied and revoked give false.
   */
  public boolean granted() {
    return "granted".equals(decision);
  }

  static PelvaniaConsentCurrent fromJson(String json) {
    return new PelvaniaConsentCurrent(
        PlatformJson.requiredString(json, "product_id"),
        PlatformJson.requiredString(json, "scope"),
        PlatformJson.requiredString(json, "consent_code"),
        PlatformJson.requiredString(json, "policy_version"),
        PlatformJson.requiredString(json, "policy_body_sha256"),
        PlatformJson.requiredString(json, "decision"),
        PlatformJson.requiredString(json, "decided_at"));
  }
}
