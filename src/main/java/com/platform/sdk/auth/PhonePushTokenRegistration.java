/*
 * Immutable result of a successful push-token registration. It holds the values parseRegistered
 * has already checked: status, the server's token id, account id, endpoint, provider and
 * registration instant.
 */
package com.platform.sdk.auth;

import java.time.Instant;
import java.util.Objects;

public final class PhonePushTokenRegistration {
  private final String status;
  private final String tokenId;
  private final String accountId;
  private final PhonePushEndpoint endpoint;
  private final PhonePushProvider provider;
  private final Instant registeredAt;

  /**
   * This package-private constructor only rejects null arguments with NullPointerException. All
   * value checks happen in PhonePushTokenClient before construction.
   */
  PhonePushTokenRegistration(
      String status,
      String tokenId,
      String accountId,
      PhonePushEndpoint endpoint,
      PhonePushProvider provider,
      Instant registeredAt
  ) {
    this.status = Objects.requireNonNull(status, "status");
    this.tokenId = Objects.requireNonNull(tokenId, "tokenId");
    this.accountId = Objects.requireNonNull(accountId, "accountId");
    this.endpoint = Objects.requireNonNull(endpoint, "endpoint");
    this.provider = Objects.requireNonNull(provider, "provider");
    this.registeredAt = Objects.requireNonNull(registeredAt, "registeredAt");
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

  public PhonePushProvider provider() {
    return provider;
  }

  public Instant registeredAt() {
    return registeredAt;
  }
}
