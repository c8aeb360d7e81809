/*
 * Parses a recovery login response into an account identifier and a recovery session. The response
 * is accepted only when it has no unexpected keys, names the pelvania domain and product, and has
 * a deletion_requested lifecycle status.
 */
package com.platform.sdk.auth;

import com.platform.sdk.core.PlatformJson;

/** Account-bound login for an account whose deletion was requested. */
public final class PelvaniaDeletionRecoveryLogin {
  /** Opaque account identifier returned by the recovery login. */
  private final String accountId;

  private final PelvaniaDeletionRecoverySession session;

  private PelvaniaDeletionRecoveryLogin(String accountId, PelvaniaDeletionRecoverySession session) {
    // Blankness is judged after trimming, but the 160 limit applies to the untrimmed length, and
    // the value is stored untrimmed.
    if (accountId == null || accountId.trim().isEmpty() || accountId.length() > 160) {
      throw new IllegalArgumentException("account_id is invalid");
    }
    this.accountId = accountId;
    this.session = session;
  }

  /** Returns the Platform-issued account identifier. */
  public String accountId() {
    return accountId;
  }

  /** Returns the exact lifecycle status accepted by this recovery-only response. */
  public String accountLifecycleStatus() {
    // The status is a constant because fromJson refuses any other status before an instance is
    // built.
    return "deletion_requested";
  }

  /** Returns the recovery-only session. */
  public PelvaniaDeletionRecoverySession session() {
    return session;
  }

  static PelvaniaDeletionRecoveryLogin fromJson(String json) {
    // Key screening runs first, so a response with an extra sensitive or nested field fails before
    // any value is read.
    PelvaniaLifecycleResponseValidation.rejectUnknownSensitiveOrStructured(
        json,
        "account_id",
        "identity_domain",
        "product_id",
        "account_lifecycle_status",
        "session");
    PelvaniaLifecycleResponseValidation.requireExact(
        PlatformJson.requiredString(json, "identity_domain"), "pelvania", "identity_domain");
    PelvaniaLifecycleResponseValidation.requireExact(
        PlatformJson.requiredString(json, "product_id"), "pelvania", "product_id");
    PelvaniaLifecycleResponseValidation.requireExact(
        PlatformJson.requiredString(json, "account_lifecycle_status"),
        "deletion_requested",
        "account_lifecycle_status");
    return new PelvaniaDeletionRecoveryLogin(
        PlatformJson.requiredString(json, "account_id"),
        PelvaniaDeletionRecoverySession.fromJson(PlatformJson.requiredObject(json, "session")));
  }
}
