/*
 * Immutable set of endpoints and labels for one deployment environment. It is filled through a
 * mutable Builder and validated as a whole in the private constructor when build() is called. Web
 * URLs must be https and the realtime URL must be wss. Only the issuer URL may be absent, and its
 * getter throws when it is.
 */
package com.platform.sdk.core;

import java.net.URI;
import java.util.Objects;
import java.util.Optional;

public final class PlatformEnvironmentManifest {
  private final String environment;
  private final URI bffBaseUrl;
  private final URI accountBaseUrl;
  private final URI issuerUrl;
  private final URI realtimeBaseUrl;
  private final String contractVersion;

  /**
   * Checks run in field order, so the first invalid value decides the exception. A missing URI
   * throws NullPointerException carrying the field name; a wrong scheme or a blank string throws
   * IllegalArgumentException.
   */
  private PlatformEnvironmentManifest(Builder builder) {
    this.environment = requireNonBlank(builder.environment, "environment");
    this.bffBaseUrl = requireHttps(builder.bffBaseUrl, "bffBaseUrl");
    this.accountBaseUrl = requireHttps(builder.accountBaseUrl, "accountBaseUrl");
    this.issuerUrl = optionalHttps(builder.issuerUrl, "issuerUrl");
    this.realtimeBaseUrl = requireWebSocket(builder.realtimeBaseUrl, "realtimeBaseUrl");
    this.contractVersion = requireNonBlank(builder.contractVersion, "contractVersion");
  }

  public String environment() {
    return environment;
  }

  public URI bffBaseUrl() {
    return bffBaseUrl;
  }

  public URI accountBaseUrl() {
    return accountBaseUrl;
  }

  /**
   * Throws IllegalStateException when no issuer was set; optionalIssuerUrl gives the same value
   * without throwing.
   */
  public URI issuerUrl() {
    if (issuerUrl == null) {
      throw new IllegalStateException("issuerUrl is required for OIDC");
    }
    return issuerUrl;
  }

  public Optional<URI> optionalIssuerUrl() {
    return Optional.ofNullable(issuerUrl);
  }

  public URI realtimeBaseUrl() {
    return realtimeBaseUrl;
  }

  public String contractVersion() {
    return contractVersion;
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * The scheme check ignores case; host, path and port are not inspected.
   */
  private static URI requireHttps(URI value, String name) {
    Objects.requireNonNull(value, name);
    if (!"https".equalsIgnoreCase(value.getScheme())) {
      throw new IllegalArgumentException(name + " must use https");
    }
    return value;
  }

  private static URI optionalHttps(URI value, String name) {
    return value == null ? null : requireHttps(value, name);
  }

  private static URI requireWebSocket(URI value, String name) {
    Objects.requireNonNull(value, name);
    if (!"wss".equalsIgnoreCase(value.getScheme())) {
      throw new IllegalArgumentException(name + " must use wss");
    }
    return value;
  }

  /**
   * Whitespace-only strings fail, but accepted values are stored untrimmed.
   */
  private static String requireNonBlank(String value, String name) {
    if (value == null || value.trim().isEmpty()) {
      throw new IllegalArgumentException(name + " is required");
    }
    return value;
  }

  /**
   * Setters only store values and check nothing until build(). The same builder can build more
   * than once, and each call validates its values at that moment.
   */
  public static final class Builder {
    private String environment;
    private URI bffBaseUrl;
    private URI accountBaseUrl;
    private URI issuerUrl;
    private URI realtimeBaseUrl;
    private String contractVersion;

    public Builder environment(String value) {
      this.environment = value;
      return this;
    }

    public Builder bffBaseUrl(URI value) {
      this.bffBaseUrl = value;
      return this;
    }

    public Builder accountBaseUrl(URI value) {
      this.accountBaseUrl = value;
      return this;
    }

    public Builder issuerUrl(URI value) {
      this.issuerUrl = value;
      return this;
    }

    public Builder realtimeBaseUrl(URI value) {
      this.realtimeBaseUrl = value;
      return this;
    }

    public Builder contractVersion(String value) {
      this.contractVersion = value;
      return this;
    }

    public PlatformEnvironmentManifest build() {
      return new PlatformEnvironmentManifest(this);
    }
  }
}
