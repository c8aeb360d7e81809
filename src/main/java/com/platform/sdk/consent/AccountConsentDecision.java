/*
 * Caller-built consent decision that validates its inputs on construction and is serialized by
 * AccountConsentClient.decide. The five-argument constructor leaves the policy digest null, which
 * is fine for v1 but is rejected by decide in phone mode.
 */
package com.platform.sdk.consent;

public final class AccountConsentDecision {
  private final String scope;
  private final String consentCode;
  private final String policyVersion;
  private final String policyBodySha256;
  private final String decision;
  private final String source;

  public AccountConsentDecision(String scope, String consentCode, String policyVersion, String decision, String source) {
    this(scope, consentCode, policyVersion, null, decision, source);
  }
  public AccountConsentDecision(String scope, String consentCode, String policyVersion, String policyBodySha256, String decision, String source) {
    // required rejects null or whitespace-only values but stores the original, untrimmed string.
    this.scope = required(scope, "scope"); this.consentCode = required(consentCode, "consentCode"); this.policyVersion = required(policyVersion, "policyVersion");
    // A digest must be exactly 64 lowercase hex characters, so an uppercase or 63-character value
    // throws; null is allowed.
    if (policyBodySha256 != null && !policyBodySha256.matches("^[0-9a-f]{64}$")) throw new IllegalArgumentException("policyBodySha256 must be lowercase SHA-256");
    this.policyBodySha256 = policyBodySha256;
    if (!"granted".equals(decision) && !"denied".equals(decision) && !"revoked".equals(decision)) throw new IllegalArgumentException("decision must be granted, denied, or revoked");
    // A null source becomes "", which decide treats as a signal to omit the source key.
    this.decision = decision; this.source = source == null ? "" : source;
  }
  public String scope() { return scope; } public String consentCode() { return consentCode; }
  public String policyVersion() { return policyVersion; } public String policyBodySha256() { return policyBodySha256; }
  public String decision() { return decision; } public String source() { return source; }
  private static String required(String value, String name) { if (value == null || value.trim().isEmpty()) throw new IllegalArgumentException(name + " is required"); return value; }
}
