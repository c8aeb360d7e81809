/*
 * Parses one listed account session into an immutable summary. The summary is rejected unless its
 * session class and app form a known pair and its expiry falls strictly after its issue time.
 * fromJson screens the root keys through PelvaniaAccountResponseValidation, reads every field as
 * required and hands them to the constructor. The constructor trims the identifiers and keeps the
 * timestamps as received.
 */
package com.platform.sdk.auth;

import com.platform.sdk.core.PlatformJson;

import java.time.Instant;

/** Account-owned session summary without bearer token. */
public final class PelvaniaSessionSummary {
  /** Platform-issued session identifier. */
  private final String sessionId;

  private final String sessionClass;
  private final String appId;
  private final String endpointId;
  private final String installationId;
  private final String issuedAt;
  private final String expiresAt;
  private final boolean current;

  private PelvaniaSessionSummary(
      String sessionId,
      String sessionClass,
      String appId,
      String endpointId,
      String installationId,
      String issuedAt,
      String expiresAt,
      boolean current) {
    this.sessionId = required(sessionId, "sessionId", 160);
    this.sessionClass = required(sessionClass, "sessionClass", 16);
    this.appId = required(appId, "appId", 160);
    // The pair test uses the raw arguments, not the trimmed fields, so a sessionClass of " mobile"
    // passes required but fails here. Mobile accepts the android or ios app, and hardware accepts
    // only the hardware app.
    var mobileBinding =
        "mobile".equals(sessionClass)
            && ("pelvania-android".equals(appId) || "pelvania-ios".equals(appId));
    var hardwareBinding = "hardware".equals(sessionClass) && "pelvania-hardware".equals(appId);
    if (!mobileBinding && !hardwareBinding) {
      throw new IllegalArgumentException("Pelvania session class and app binding is invalid");
    }
    this.endpointId = required(endpointId, "endpointId", 160);
    this.installationId = required(installationId, "installationId", 160);
    // Parsing issuedAt on its own first makes a malformed issue time fail before expiresAt is
    // examined; a malformed value throws DateTimeParseException, not IllegalArgumentException.
    Instant.parse(issuedAt);
    Instant.parse(expiresAt);
    // isAfter is strict, so equal issue and expiry instants are rejected.
    if (!Instant.parse(expiresAt).isAfter(Instant.parse(issuedAt))) {
      throw new IllegalArgumentException("Pelvania session expiry is invalid");
    }
    // The text is stored as received, not normalized, so two texts naming the same instant with
    // different offsets stay distinct.
    this.issuedAt = issuedAt;
    this.expiresAt = expiresAt;
    this.current = current;
  }

  /** Returns the Platform-issued session identifier. */
  public String sessionId() {
    return sessionId;
  }

  /** Returns the mobile or hardware session class. */
  public String sessionClass() {
    return sessionClass;
  }

  /** Returns the Pelvania application channel bound to the session class. */
  public String appId() {
    return appId;
  }

  /** Returns the endpoint identifier of the session. */
  public String endpointId() {
    return endpointId;
  }

  /** Returns the installation identifier of the session. */
  public String installationId() {
    return installationId;
  }

  /** Returns when the listed session was created. */
  public String issuedAt() {
    return issuedAt;
  }

  /** Returns when the listed session will expire. */
  public String expiresAt() {
    return expiresAt;
  }

  /** Returns whether this is the current session. */
  public boolean current() {
    return current;
  }

  static PelvaniaSessionSummary fromJson(String json) {
    PelvaniaAccountResponseValidation.requireAllowedCriticalRootKeys(
        json, "session_id", "session_class", "app_id", "endpoint_id", "installation_id");
    return new PelvaniaSessionSummary(
        PlatformJson.requiredString(json, "session_id"),
        PlatformJson.requiredString(json, "session_class"),
        PlatformJson.requiredString(json, "app_id"),
        PlatformJson.requiredString(json, "endpoint_id"),
        PlatformJson.requiredString(json, "installation_id"),
        PlatformJson.requiredString(json, "issued_at"),
        PlatformJson.requiredString(json, "expires_at"),
        PlatformJson.requiredBoolean(json, "current"));
  }

  /**
   * Blankness is tested on the trimmed value but the max on the raw length, so surrounding spaces
   * count toward the limit; the trimmed value is returned.
   */
  private static String required(String value, String name, int max) {
    if (value == null || value.trim().isEmpty() || value.length() > max) {
      throw new IllegalArgumentException(name + " is required");
    }
    return value.trim();
  }
}
