package com.platform.sdk.auth;

import com.platform.sdk.core.PlatformJson;

/** Closed result for terminal phone rebinding; a full re-authentication is always required. */
public final class PelvaniaPhoneRebindResult {
  private final long sessionsRevoked;

  private PelvaniaPhoneRebindResult(
      boolean rebound, long sessionsRevoked, boolean reauthenticationRequired) {
    // Both flags are checked but not stored; the accessors return constants that match them.
    if (!rebound) {
      throw new IllegalArgumentException("rebound must be true");
    }
    // At least one session must be reported as revoked; zero is rejected even though a reset
    // accepts it.
    if (sessionsRevoked < 1) {
      throw new IllegalArgumentException("sessions_revoked is invalid");
    }
    if (!reauthenticationRequired) {
      throw new IllegalArgumentException("reauthentication_required must be true");
    }
    this.sessionsRevoked = sessionsRevoked;
  }

  /** Returns the positive number of revoked account sessions. */
  public long sessionsRevoked() {
    return sessionsRevoked;
  }

  static PelvaniaPhoneRebindResult fromJson(String json) {
    // No extra keys are passed; the flags and count are read afterward.
    PelvaniaAccountResponseValidation.requireAllowedCriticalRootKeys(json);
    return new PelvaniaPhoneRebindResult(
        PlatformJson.requiredBoolean(json, "rebound"),
        PlatformJson.requiredLong(json, "sessions_revoked"),
        PlatformJson.requiredBoolean(json, "reauthentication_required"));
  }

  /** Returns true; this terminal value exists only after a phone rebind was confirmed. */
  public boolean reauthenticationRequired() {
    return true;
  }

  /** Returns true; a false rebinding value is never exposed. */
  public boolean rebound() {
    return true;
  }
}
