/*
 * Immutable value for one registry policy, built only inside the consent package because its
 * constructor is package-private. Each field is stored once and returned by the getter of the same
 * name.
 */
package com.platform.sdk.consent;

/** One policy of the Account Consent registry, as the server gave it. */
public final class AccountConsentRegistryItem {
  private final String productId;
  private final String scope;
  private final String consentCode;
  private final String policyVersion;
  private final String title;
  private final String policyBody;
  /**
   * Stored as given; nothing here compares it with policyBody.
   */
  private final String policyBodySha256;
  private final String effectiveAt;
  /**
   * A primitive, so every item carries an explicit true or false.
   */
  private final boolean required;
  private final String status;
  private final String publishedAt;
  private final String deactivatedAt;

  /**
   * A null publishedAt or deactivatedAt becomes "".
   */
  AccountConsentRegistryItem(String productId, String scope, String consentCode, String policyVersion, String title, String policyBody, String policyBodySha256, String effectiveAt, boolean required, String status, String publishedAt, String deactivatedAt) {
    // Only the two timestamps are normalised. productId, title, policyBody, policyBodySha256,
    // status and the other strings keep a null if one is passed, so their getters can return null.
    this.productId = productId; this.scope = scope; this.consentCode = consentCode; this.policyVersion = policyVersion; this.title = title; this.policyBody = policyBody; this.policyBodySha256 = policyBodySha256; this.effectiveAt = effectiveAt; this.required = required; this.status = status; this.publishedAt = publishedAt == null ? "" : publishedAt; this.deactivatedAt = deactivatedAt == null ? "" : deactivatedAt;
  }
  public String productId() { return productId; } public String scope() { return scope; }
  public String consentCode() { return consentCode; } public String policyVersion() { return policyVersion; }
  public String title() { return title; } public String policyBody() { return policyBody; }
  public String policyBodySha256() { return policyBodySha256; } public String effectiveAt() { return effectiveAt; }
  public boolean required() { return required; } public String status() { return status; }
  public String publishedAt() { return publishedAt; } public String deactivatedAt() { return deactivatedAt; }
}
