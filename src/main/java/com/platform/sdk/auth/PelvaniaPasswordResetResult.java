package com.platform.sdk.auth;

import com.platform.sdk.core.PlatformJson;

/** Closed result; successful password reset always forces full re-authentication. */
public final class PelvaniaPasswordResetResult {
  private final long sessionsRevoked;

  private PelvaniaPasswordResetResult(
      boolean reset, boolean reauthenticationRequired, long sessionsRevoked) {
    // Both flags are checked but not stored; the accessors return the only accepted values.
    if (!reset) {
      throw new IllegalArgumentException("reset must be true");
    }
    if (!reauthenticationRequired) {
      throw new IllegalArgumentException("reauthentication_required must be true");
    }
    // Zero is accepted, unlike a phone rebind, which requires at least one revoked session.
    if (sessionsRevoked < 0) {
      throw new IllegalArgumentException("sessions_revoked is invalid");
    }
    this.sessionsRevoked = sessionsRevoked;
  }

  /** Returns the non-negative number of revoked account sessions. */
  public long sessionsRevoked() {
    return sessionsRevoked;
  }

  static PelvaniaPasswordResetResult fromJson(String json) {
    // No extra keys are passed; the reset flags and count are read afterward.
    PelvaniaAccountResponseValidation.requireAllowedCriticalRootKeys(json);
    return new PelvaniaPasswordResetResult(
        PlatformJson.requiredBoolean(json, "reset"),
        PlatformJson.requiredBoolean(json, "reauthentication_required"),
        PlatformJson.requiredLong(json, "sessions_revoked"));
  }

  /** Returns true; this terminal value exists only after a password reset was confirmed. */
  public boolean reauthenticationRequired() {
    return true;
  }

  /** Returns true; a false reset value is never exposed. */
  public boolean reset() {
    return true;
  }
}
