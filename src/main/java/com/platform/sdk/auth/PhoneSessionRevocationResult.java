/*
 * Parses and holds the confirmation of a revoked Phone session. It is accepted only when the
 * session id is non-blank and revoked is true.
 */
package com.platform.sdk.auth;

import com.platform.sdk.core.PlatformJson;

/** Confirmation returned when a Phone session is revoked. */
public final class PhoneSessionRevocationResult {
  private final String sessionId;
  private final boolean revoked;
  private final String revocationStatus;

  private PhoneSessionRevocationResult(
      String sessionId,
      boolean revoked,
      String revocationStatus
  ) {
    // The blank test uses trim, and the stored id is the trimmed value: " s-1 " is stored as
    // "s-1", while "  " throws.
    if (sessionId == null || sessionId.trim().isEmpty()) {
      throw new IllegalArgumentException("sessionId is required");
    }
    // revoked false is refused, so the getter always returns true.
    if (!revoked) throw new IllegalArgumentException("revoked must be true");
    this.sessionId = sessionId.trim();
    this.revoked = true;
    this.revocationStatus = revocationStatus;
  }

  public String sessionId() { return sessionId; }
  public boolean revoked() { return revoked; }
  public String revocationStatus() { return revocationStatus; }

  static PhoneSessionRevocationResult fromJson(String json) {
    PhoneAuthResponseValidation.rejectForbiddenCredentialFields(json);
    PhoneAuthResponseValidation.rejectOpaqueCredentialFields(json);
    // revocationStatus comes from requireCompleted and is stored without further checks.
    return new PhoneSessionRevocationResult(
        PlatformJson.requiredString(json, "session_id"),
        PlatformJson.requiredBoolean(json, "revoked"),
        PhoneAuthResponseValidation.requireCompleted(json)
    );
  }
}
