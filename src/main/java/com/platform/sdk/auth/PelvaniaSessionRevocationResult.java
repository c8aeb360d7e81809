package com.platform.sdk.auth;

import com.platform.sdk.core.PlatformJson;

/** Closed confirmation for revocation of a single session. */
public final class PelvaniaSessionRevocationResult {
  /** True only when the requested session was actually revoked. */
  private final boolean revoked;

  private final String sessionId;
  private final String sessionClass;
  private final long sessionsRevoked;

  private PelvaniaSessionRevocationResult(
      boolean revoked, String sessionId, String sessionClass, long sessionsRevoked) {
    // This is an exact match on the raw value, so " mobile" is rejected.
    if (!"mobile".equals(sessionClass) && !"hardware".equals(sessionClass)) {
      throw new IllegalArgumentException("session_class is invalid");
    }
    // Only two combinations pass: revoked true with a count of 1, or false with 0. A count of 2 is
    // always invalid.
    if (sessionsRevoked < 0 || sessionsRevoked > 1 || revoked != (sessionsRevoked == 1)) {
      throw new IllegalArgumentException("session revocation result is invalid");
    }
    this.revoked = revoked;
    // The 160 limit applies before trimming; the stored identifier is trimmed.
    this.sessionId = required(sessionId);
    this.sessionClass = sessionClass;
    this.sessionsRevoked = sessionsRevoked;
  }

  /** Returns whether the Platform confirmed one session revocation. */
  public boolean revoked() {
    return revoked;
  }

  /** Returns the revoked session identifier. */
  public String sessionId() {
    return sessionId;
  }

  /** Returns the revoked session class. */
  public String sessionClass() {
    return sessionClass;
  }

  /** Returns the exact Platform-confirmed revocation count. */
  public long sessionsRevoked() {
    return sessionsRevoked;
  }

  static PelvaniaSessionRevocationResult fromJson(String json) {
    // session_id and session_class are passed here, and the other fields are read afterward.
    PelvaniaAccountResponseValidation.requireAllowedCriticalRootKeys(
        json, "session_id", "session_class");
    return new PelvaniaSessionRevocationResult(
        PlatformJson.requiredBoolean(json, "revoked"),
        PlatformJson.requiredString(json, "session_id"),
        PlatformJson.requiredString(json, "session_class"),
        PlatformJson.requiredLong(json, "sessions_revoked"));
  }

  private static String required(String value) {
    if (value == null || value.trim().isEmpty() || value.length() > 160) {
      throw new IllegalArgumentException("session_id is required");
    }
    return value.trim();
  }
}
