package com.platform.sdk.auth;

import com.platform.sdk.core.PlatformJson;

import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Five-minute session limited to deletion status and cancel scopes. */
public final class PelvaniaDeletionRecoverySession {
  /**
   * The order matters: List.equals in fromJson compares by position, so the same scopes in the
   * other order are rejected.
   */
  private static final List<String> SCOPES =
      Collections.unmodifiableList(
          Arrays.asList(new String[] {"account:deletion:status", "account:deletion:cancel"}));

  /** Recovery-only bearer token. */
  private final String sessionToken;

  private final String sessionId;
  private final long expiresIn;
  private final String expiresAt;
  private final String appId;
  private final String sessionClass;
  private final String endpointId;
  private final String installationId;

  private PelvaniaDeletionRecoverySession(
      String token,
      String id,
      long expiresIn,
      String expiresAtValue,
      String appId,
      String sessionClass,
      String endpointId,
      String installationId) {
    // Tokens shorter than 32 or longer than 4096 characters after trimming are rejected.
    this.sessionToken = bounded(token, "session_token", 32, 4096);
    this.sessionId = bounded(id, "session_id", 1, 160);
    // Only 300 is accepted, which is the fixed five minutes; any other lifetime rejects the whole
    // session.
    if (expiresIn != 300) {
      throw new IllegalArgumentException("expires_in must be exactly 300");
    }
    this.expiresIn = expiresIn;
    // Stored in Instant.toString form, so the value is always UTC with a Z suffix, whatever valid
    // form was received.
    this.expiresAt = timestamp(expiresAtValue, "expires_at");
    // Only two pairs are accepted: pelvania-android with mobile, or pelvania-hardware with hardware.
    // Mixed pairs and iOS are rejected.
    if (!"pelvania-android".equals(appId) || !"mobile".equals(sessionClass)) {
      if (!"pelvania-hardware".equals(appId) || !"hardware".equals(sessionClass)) {
        throw new IllegalArgumentException("Pelvania recovery App and session class do not match");
      }
    }
    this.appId = appId;
    this.sessionClass = sessionClass;
    this.endpointId = bounded(endpointId, "endpoint_id", 1, 160);
    this.installationId = bounded(installationId, "installation_id", 1, 160);
  }

  /** Returns the secret bearer credential. Callers must not log or persist it in ordinary storage. */
  public String sessionToken() {
    return sessionToken;
  }

  /** Returns the recovery session identifier. */
  public String sessionId() {
    return sessionId;
  }

  /** Returns the fixed five-minute recovery session lifetime. */
  public long expiresIn() {
    return expiresIn;
  }

  /** Returns the normalized RFC 3339 recovery session expiry. */
  public String expiresAt() {
    return expiresAt;
  }

  /** Returns the server-confirmed Pelvania application channel for this recovery session. */
  public String appId() {
    return appId;
  }

  /** Returns the session class matching the application channel. */
  public String sessionClass() {
    return sessionClass;
  }

  /** Returns the endpoint identifier of this recovery session. */
  public String endpointId() {
    return endpointId;
  }

  /** Returns the installation identifier of this recovery session. */
  public String installationId() {
    return installationId;
  }

  /** Returns the fixed recovery-only access mode. */
  public String accessMode() {
    return "account_deletion_recovery";
  }

  /** Returns the fixed status and cancel scopes. */
  public List<String> allowedScopes() {
    return SCOPES;
  }

  static PelvaniaDeletionRecoverySession fromJson(String json) {
    // token_type, identity_domain, product_id, access_mode, assurance and allowed_scopes are
    // checked but not stored; the accessors return fixed values that match them.
    PelvaniaLifecycleResponseValidation.rejectUnknownSensitiveOrStructured(
        json,
        "session_token",
        "session_id",
        "token_type",
        "expires_in",
        "expires_at",
        "identity_domain",
        "product_id",
        "app_id",
        "session_class",
        "endpoint_id",
        "installation_id",
        "access_mode",
        "assurance",
        "allowed_scopes");
    PelvaniaLifecycleResponseValidation.requireExact(
        PlatformJson.requiredString(json, "token_type"), "Bearer", "token_type");
    PelvaniaLifecycleResponseValidation.requireExact(
        PlatformJson.requiredString(json, "identity_domain"), "pelvania", "identity_domain");
    PelvaniaLifecycleResponseValidation.requireExact(
        PlatformJson.requiredString(json, "product_id"), "pelvania", "product_id");
    PelvaniaLifecycleResponseValidation.requireExact(
        PlatformJson.requiredString(json, "access_mode"),
        "account_deletion_recovery",
        "access_mode");
    var assurance = PlatformJson.requiredObject(json, "assurance");
    // This rejects extra keys only; the required lookups after it make both keys mandatory.
    PelvaniaLifecycleResponseValidation.requireExactFields(assurance, "level", "methods");
    PelvaniaLifecycleResponseValidation.requireExact(
        PlatformJson.requiredString(assurance, "level"), "aal1", "assurance.level");
    // The array must be exactly ["password"]; an empty array, a duplicate or any additional method
    // fails.
    if (!Collections.singletonList("password")
        .equals(PlatformJson.stringArray(assurance, "methods"))) {
      throw new IllegalArgumentException("assurance.methods must contain only password");
    }
    if (!SCOPES.equals(PlatformJson.stringArray(json, "allowed_scopes"))) {
      throw new IllegalArgumentException("allowed_scopes are invalid");
    }
    return new PelvaniaDeletionRecoverySession(
        PlatformJson.requiredString(json, "session_token"),
        PlatformJson.requiredString(json, "session_id"),
        PlatformJson.requiredLong(json, "expires_in"),
        PlatformJson.requiredString(json, "expires_at"),
        PlatformJson.requiredString(json, "app_id"),
        PlatformJson.requiredString(json, "session_class"),
        PlatformJson.requiredString(json, "endpoint_id"),
        PlatformJson.requiredString(json, "installation_id"));
  }

  private static String timestamp(String value, String name) {
    // Any RuntimeException is mapped to one message, both a length failure from bounded and a
    // parse failure.
    try {
      return Instant.parse(bounded(value, name, 1, 64)).toString();
    } catch (RuntimeException exception) {
      throw new IllegalArgumentException(name + " must be an RFC3339 timestamp");
    }
  }

  /**
   * Length is measured after trimming, so "  x  " passes a minimum of 1 and is stored as "x".
   */
  private static String bounded(String value, String name, int min, int max) {
    if (value == null || value.trim().length() < min || value.trim().length() > max) {
      throw new IllegalArgumentException(name + " has invalid length");
    }
    return value.trim();
  }
}
