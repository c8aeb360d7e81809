/*
 * Immutable record of one decision as reported back by the decisions endpoint, built only by
 * AccountConsentClient.decide within the package. The nine-argument constructor holds the v1
 * shape, with ids and timestamps but no digest. The ten-argument one holds the phone shape, where
 * the client passes empty strings for decision id, account id, decided-at and revoked-at.
 */
package com.platform.sdk.consent;

public final class AccountConsentRecordedDecision {
  private final String decisionId;
  private final String accountId;
  private final String productId;
  private final String scope;
  private final String consentCode;
  private final String policyVersion;
  private final String policyBodySha256;
  private final String decision;
  private final String decidedAt;
  private final String revokedAt;

  AccountConsentRecordedDecision(String decisionId, String accountId, String productId, String scope, String consentCode, String policyVersion, String decision, String decidedAt, String revokedAt) {
    this(decisionId, accountId, productId, scope, consentCode, policyVersion, null, decision, decidedAt, revokedAt);
  }
  AccountConsentRecordedDecision(String decisionId, String accountId, String productId, String scope, String consentCode, String policyVersion, String policyBodySha256, String decision, String decidedAt, String revokedAt) {
    // A null digest and a null revokedAt are stored as "", so those two getters never return null;
    // the other fields keep whatever was passed.
    this.decisionId = decisionId; this.accountId = accountId; this.productId = productId; this.scope = scope; this.consentCode = consentCode; this.policyVersion = policyVersion; this.policyBodySha256 = policyBodySha256 == null ? "" : policyBodySha256; this.decision = decision; this.decidedAt = decidedAt; this.revokedAt = revokedAt == null ? "" : revokedAt;
  }
  public String decisionId() { return decisionId; } public String accountId() { return accountId; } public String productId() { return productId; }
  public String scope() { return scope; } public String consentCode() { return consentCode; } public String policyVersion() { return policyVersion; }
  public String policyBodySha256() { return policyBodySha256; }
  public String decision() { return decision; }
  public String decidedAt() { return decidedAt; } public String revokedAt() { return revokedAt; }
}
