/*
 * Immutable view of one current consent as returned by the consent endpoints, built only through
 * package-private constructors. The nine-argument constructor serves v1 entries and stores no
 * policy digest. The ten-argument one carries the digest for phone entries, where the client
 * passes empty strings for account id, decision id and timestamps.
 */
package com.platform.sdk.consent;

public final class AccountConsentCurrent {
  private final String accountId;
  private final String productId;
  private final String scope;
  private final String consentCode;
  private final String policyVersion;
  private final String policyBodySha256;
  private final String decision;
  private final String decisionId;
  private final String updatedAt;
  private final String revokedAt;

  AccountConsentCurrent(String accountId, String productId, String scope, String consentCode, String policyVersion, String decision, String decisionId, String updatedAt, String revokedAt) {
    this(accountId, productId, scope, consentCode, policyVersion, null, decision, decisionId, updatedAt, revokedAt);
  }
  AccountConsentCurrent(String accountId, String productId, String scope, String consentCode, String policyVersion, String policyBodySha256, String decision, String decisionId, String updatedAt, String revokedAt) {
    // A null digest and a null revokedAt become "", so those two getters never return null; the
    // other fields are stored as passed.
    this.accountId = accountId; this.productId = productId; this.scope = scope; this.consentCode = consentCode; this.policyVersion = policyVersion; this.policyBodySha256 = policyBodySha256 == null ? "" : policyBodySha256; this.decision = decision; this.decisionId = decisionId; this.updatedAt = updatedAt; this.revokedAt = revokedAt == null ? "" : revokedAt;
  }
  public String accountId() { return accountId; } public String productId() { return productId; }
  public String scope() { return scope; } public String consentCode() { return consentCode; }
  public String policyVersion() { return policyVersion; }
  public String policyBodySha256() { return policyBodySha256; }
  public String decision() { return decision; } public String decisionId() { return decisionId; }
  public String updatedAt() { return updatedAt; } public String revokedAt() { return revokedAt; }
  /**
   * Only the exact value "granted" counts; "denied", "revoked" or any other string gives false.
   */
  public boolean isGranted() { return "granted".equals(decision); }
}
