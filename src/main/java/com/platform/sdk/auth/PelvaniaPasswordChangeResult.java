package com.platform.sdk.auth;

import com.platform.sdk.core.PlatformJson;

/** Closed authenticated password-change result; the current session is retained. */
public final class PelvaniaPasswordChangeResult {
  private final String sessionId;

  private final long sessionsRevoked;

  private PelvaniaPasswordChangeResult(
      boolean changed, String sessionId, long sessionsRevoked, boolean reauthenticationRequired) {
    // The changed and reauthentication flags are checked but not stored; the accessors return the
    // only values that pass.
    if (!changed) {
      throw new IllegalArgumentException("changed must be true");
    }
    if (sessionId == null || sessionId.trim().isEmpty() || sessionId.length() > 160) {
      throw new IllegalArgumentException("session_id is required");
    }
    // There is no upper bound, and zero is accepted when no other sessions existed.
    if (sessionsRevoked < 0) {
      throw new IllegalArgumentException("sessions_revoked is invalid");
    }
    // A true value is rejected because this result keeps the current session.
    if (reauthenticationRequired) {
      throw new IllegalArgumentException("reauthentication_required must be false");
    }
    this.sessionId = sessionId;
    this.sessionsRevoked = sessionsRevoked;
  }

  /** Returns the retained current session identifier. */
  public String sessionId() {
    return sessionId;
  }

  /** Returns the Platform-confirmed number of sessions revoked by this change. */
  public long sessionsRevoked() {
    return sessionsRevoked;
  }

  static PelvaniaPasswordChangeResult fromJson(String json) {
    // The key checks run before the constructor, so unexpected keys fail before any flag is
    // checked.
    PelvaniaAccountResponseValidation.requireAllowedCriticalRootKeys(json, "session_id");
    return new PelvaniaPasswordChangeResult(
        PlatformJson.requiredBoolean(json, "changed"),
        PlatformJson.requiredString(json, "session_id"),
        PlatformJson.requiredLong(json, "sessions_revoked"),
        PlatformJson.requiredBoolean(json, "reauthentication_required"));
  }

  /** Returns true because this result exists only when the Platform accepted the change. */
  public boolean changed() {
    return true;
  }

  /** Returns false; this authenticated password change never invalidates the current session. */
  public boolean reauthenticationRequired() {
    return false;
  }
}
