/*
 * Immutable result of a successful push-token revocation. It carries the checked status, token id,
 * account id, endpoint and revocation instant, and unlike the registration result it has no
 * provider.
 */
package com.platform.sdk.auth;

import java.time.Instant;
import java.util.Objects;

public final class PhonePushTokenRevocation {
  private final String status;
  private final String tokenId;
  private final String accountId;
  private final PhonePushEndpoint endpoint;
  private final Instant revokedAt;

  /**
   * This package-private constructor rejects null arguments with NullPointerException and performs
   * no other checks.
   */
  PhonePushTokenRevocation(
      String status,
      String tokenId,
      String accountId,
      PhonePushEndpoint endpoint,
      Instant revokedAt
  ) {
    this.status = Objects.requireNonNull(status, "status");
    this.tokenId = Objects.requireNonNull(tokenId, "tokenId");
    this.accountId = Objects.requireNonNull(accountId, "accountId");
    this.endpoint = Objects.requireNonNull(endpoint, "endpoint");
    this.revokedAt = Objects.requireNonNull(revokedAt, "revokedAt");
  }

  public String status() {
    return status;
  }

  public String tokenId() {
    return tokenId;
  }

  public String accountId() {
    return accountId;
  }

  public PhonePushEndpoint endpoint() {
    return endpoint;
  }

  public Instant revokedAt() {
    return revokedAt;
  }
}
