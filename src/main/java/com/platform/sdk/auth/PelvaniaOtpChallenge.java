/*
 * Validates a one-time password challenge response against the purpose the caller expects, then
 * holds the identifier, purpose, lifetime and resend delay unchanged.
 */
package com.platform.sdk.auth;

import com.platform.sdk.core.PlatformJson;

/** Platform-issued one-time password challenge. */
public final class PelvaniaOtpChallenge {
  /** Opaque challenge identifier issued by the Platform. */
  private final String challengeId;

  private final String purpose;
  private final long expiresIn;
  private final long retryAfter;

  private PelvaniaOtpChallenge(
      String challengeId,
      String purpose,
      long expiresIn,
      long retryAfter,
      String expectedPurpose) {
    // A password_reset challenge needs at least 16 non-blank characters after trimming, and any
    // other purpose just one, so a three-character id passes for other purposes but fails for
    // password_reset.
    var minimumLength = "password_reset".equals(expectedPurpose) ? 16 : 1;
    // The 160 cap is measured on the untrimmed string, and the id is stored untrimmed.
    if (challengeId == null || challengeId.trim().length() < minimumLength || challengeId.length() > 160) {
      throw new IllegalArgumentException("challenge_id is invalid");
    }
    // expectedPurpose must not be null; a null would raise NullPointerException here rather than
    // IllegalArgumentException.
    if (!expectedPurpose.equals(purpose)) {
      throw new IllegalArgumentException("OTP purpose is invalid");
    }
    if (expiresIn < 1 || expiresIn > 900) {
      throw new IllegalArgumentException("expires_in is invalid");
    }
    // Zero is allowed for retryAfter, unlike expiresIn, which must be at least 1; both share the
    // upper bound of 900.
    if (retryAfter < 0 || retryAfter > 900) {
      throw new IllegalArgumentException("retry_after is invalid");
    }
    this.challengeId = challengeId;
    this.purpose = purpose;
    this.expiresIn = expiresIn;
    this.retryAfter = retryAfter;
  }

  /** Returns the Platform-issued one-time challenge identifier. */
  public String challengeId() {
    return challengeId;
  }

  /** Returns the validated OTP purpose. */
  public String purpose() {
    return purpose;
  }

  /** Returns the challenge lifetime. */
  public long expiresIn() {
    return expiresIn;
  }

  /** Returns the delay before another send may be requested. */
  public long retryAfter() {
    return retryAfter;
  }

  static PelvaniaOtpChallenge fromJson(String json, String expectedPurpose) {
    PelvaniaAccountResponseValidation.requireAllowedCriticalRootKeys(json, "challenge_id");
    return new PelvaniaOtpChallenge(
        PlatformJson.requiredString(json, "challenge_id"),
        PlatformJson.requiredString(json, "purpose"),
        PlatformJson.requiredLong(json, "expires_in"),
        PlatformJson.requiredLong(json, "retry_after"),
        expectedPurpose);
  }
}
