/*
 * Parses one session entry into allow-listed metadata. fromJson rejects credential fields, passes
 * the eight permitted key names to NativeAccountTokenPair.requireAllowedKeys, and reads the
 * fields. The constructor then validates the ids, the status and both timestamps. App version and
 * region are kept as read.
 */
package com.platform.sdk.auth;

import com.platform.sdk.core.PlatformJson;

import java.time.Instant;

/** Allow-listed metadata for one Phone session. */
public final class PhoneSessionSummary {
  private final String sessionId;
  private final String endpointId;
  private final String status;
  private final String createdAt;
  private final String expiresAt;
  private final boolean current;
  private final String appVersion;
  private final String region;

  private PhoneSessionSummary(
      String sessionId,
      String endpointId,
      String status,
      String createdAt,
      String expiresAt,
      boolean current,
      String appVersion,
      String region
  ) {
    // Both ids go through required, so they must be non-blank and are stored trimmed.
    this.sessionId = required(sessionId, "sessionId");
    this.endpointId = required(endpointId, "endpointId");
    // The match is exact and case-sensitive on the untrimmed value: "active" and "revoked" pass,
    // while "Active" or " active" throws.
    if (!"active".equals(status) && !"revoked".equals(status)) {
      throw new IllegalArgumentException("session status is invalid");
    }
    this.status = status;
    // Both timestamps are parsed only to validate them; the stored strings are the originals, and
    // a null or malformed value throws from Instant.parse.
    Instant.parse(createdAt);
    Instant.parse(expiresAt);
    this.createdAt = createdAt;
    this.expiresAt = expiresAt;
    this.current = current;
    this.appVersion = appVersion;
    this.region = region;
  }

  public String sessionId() { return sessionId; }
  public String endpointId() { return endpointId; }
  public String status() { return status; }
  public String createdAt() { return createdAt; }
  public String expiresAt() { return expiresAt; }
  public boolean current() { return current; }
  public String appVersion() { return appVersion; }
  public String region() { return region; }

  /**
   * app_version and region are read with PlatformJson.stringField rather than a required reader,
   * and the constructor applies no check to them.
   */
  static PhoneSessionSummary fromJson(String json) {
    PhoneAuthResponseValidation.rejectForbiddenCredentialFields(json);
    NativeAccountTokenPair.requireAllowedKeys(json, new String[] {
        "session_id", "endpoint_id", "status", "created_at", "expires_at",
        "current", "app_version", "region"
    });
    return new PhoneSessionSummary(
        PlatformJson.requiredString(json, "session_id"),
        PlatformJson.requiredString(json, "endpoint_id"),
        PlatformJson.requiredString(json, "status"),
        PlatformJson.requiredString(json, "created_at"),
        PlatformJson.requiredString(json, "expires_at"),
        PlatformJson.requiredBoolean(json, "current"),
        PlatformJson.stringField(json, "app_version"),
        PlatformJson.stringField(json, "region")
    );
  }

  /**
   * Returns the trimmed value, so " abc " becomes "abc". Null, empty or whitespace-only input
   * throws, with the field name in the message.
   */
  private static String required(String value, String field) {
    if (value == null || value.trim().isEmpty()) {
      throw new IllegalArgumentException(field + " is required");
    }
    return value.trim();
  }
}
