package com.platform.sdk.auth;

import com.platform.sdk.core.PlatformJson;

/** Closed confirmation for current-session or all-sessions revocation. */
public final class PelvaniaLogoutResult {
  /** True only when one or more account sessions were revoked. */
  private final boolean revoked;

  private final String scope;
  private final long sessionsRevoked;

  private PelvaniaLogoutResult(boolean revoked, String scope, long sessionsRevoked) {
    // Only the exact strings are accepted; case or padding differences fail.
    if (!"current_session".equals(scope) && !"all_sessions".equals(scope)) {
      throw new IllegalArgumentException("scope is invalid");
    }
    // At most two sessions can be reported for the current-session scope; all-sessions has no upper bound.
    if (sessionsRevoked < 0 || ("current_session".equals(scope) && sessionsRevoked > 2)) {
      throw new IllegalArgumentException("sessions_revoked is invalid");
    }
    // The flag must match the count: true with a positive count, false with 0. A zero count may still be a
    // valid result.
    if (revoked != sessionsRevoked > 0) {
      throw new IllegalArgumentException("logout revocation result is invalid");
    }
    this.revoked = revoked;
    this.scope = scope;
    this.sessionsRevoked = sessionsRevoked;
  }

  /** Returns whether the Platform confirmed at least one session revocation. */
  public boolean revoked() {
    return revoked;
  }

  /** Returns the confirmed logout scope. */
  public String scope() {
    return scope;
  }

  /** Returns the Platform-confirmed number of revoked account sessions. */
  public long sessionsRevoked() {
    return sessionsRevoked;
  }

  static PelvaniaLogoutResult fromJson(String json) {
    // The key checks run before the fields are read, so a response with other keys fails before
    // the constructor runs.
    PelvaniaAccountResponseValidation.requireAllowedCriticalRootKeys(json, "scope");
    return new PelvaniaLogoutResult(
        PlatformJson.requiredBoolean(json, "revoked"),
        PlatformJson.requiredString(json, "scope"),
        PlatformJson.requiredLong(json, "sessions_revoked"));
  }
}
