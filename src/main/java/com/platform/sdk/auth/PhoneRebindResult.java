/*
 * Parses and holds the reply to a Phone rebind request. fromJson first runs the JSON through the
 * two PhoneAuthResponseValidation rejections, then reads each field, taking the revocation status
 * from requireCompleted. The constructor applies the remaining value checks, so a result exists
 * only with a parseable update time, a non-negative revoked-session count and reauthentication
 * required.
 */
package com.platform.sdk.auth;

import com.platform.sdk.core.PlatformJson;

import java.time.Instant;

/** Summary returned by a Phone rebind request. */
public final class PhoneRebindResult {
  private final String accountId;
  private final String phoneMasked;
  private final String updatedAt;
  private final boolean idempotent;
  private final long sessionsRevoked;
  private final String revocationStatus;
  private final boolean reauthenticationRequired;
  private final String auditReceiptId;

  private PhoneRebindResult(
      String accountId,
      String phoneMasked,
      String updatedAt,
      boolean idempotent,
      long sessionsRevoked,
      String revocationStatus,
      boolean reauthenticationRequired,
      String auditReceiptId
  ) {
    // Parsed only to validate it; the original string is what gets stored. A malformed or null
    // value throws from Instant.parse.
    Instant.parse(updatedAt);
    if (sessionsRevoked < 0) throw new IllegalArgumentException("sessions_revoked is invalid");
    // A reply with reauthentication_required false is refused, so the stored flag is always true.
    if (!reauthenticationRequired) {
      throw new IllegalArgumentException("reauthentication_required must be true");
    }
    // The account id, masked phone, revocation status and audit receipt id are stored as given,
    // with no further checks here.
    this.accountId = accountId;
    this.phoneMasked = phoneMasked;
    this.updatedAt = updatedAt;
    this.idempotent = idempotent;
    this.sessionsRevoked = sessionsRevoked;
    this.revocationStatus = revocationStatus;
    this.reauthenticationRequired = true;
    this.auditReceiptId = auditReceiptId;
  }

  public String accountId() { return accountId; }
  public String phoneMasked() { return phoneMasked; }
  public String updatedAt() { return updatedAt; }
  public boolean idempotent() { return idempotent; }
  public long sessionsRevoked() { return sessionsRevoked; }
  public String revocationStatus() { return revocationStatus; }
  public boolean reauthenticationRequired() { return reauthenticationRequired; }
  public String auditReceiptId() { return auditReceiptId; }

  /**
   * Java evaluates constructor arguments left to right, so every JSON read, including
   * requireCompleted on the whole reply, happens before any constructor check runs.
   */
  static PhoneRebindResult fromJson(String json) {
    PhoneAuthResponseValidation.rejectForbiddenCredentialFields(json);
    PhoneAuthResponseValidation.rejectOpaqueCredentialFields(json);
    return new PhoneRebindResult(
        PlatformJson.requiredString(json, "account_id"),
        PlatformJson.requiredString(json, "phone_masked"),
        PlatformJson.requiredString(json, "updated_at"),
        PlatformJson.requiredBoolean(json, "idempotent"),
        PlatformJson.requiredLong(json, "sessions_revoked"),
        PhoneAuthResponseValidation.requireCompleted(json),
        PlatformJson.requiredBoolean(json, "reauthentication_required"),
        PlatformJson.requiredString(json, "audit_receipt_id")
    );
  }
}
