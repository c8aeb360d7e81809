/*
 * Derives the standard OpenID Connect endpoint URIs from an https issuer by appending fixed
 * relative paths. fromIssuer checks the scheme, and the private constructor computes all six
 * endpoints once, so each accessor just returns a stored value.
 */
package com.platform.sdk.core;

import java.net.URI;

public final class OidcProviderMetadata {
  private final URI issuer;
  private final URI authorizationEndpoint;
  private final URI tokenEndpoint;
  private final URI revocationEndpoint;
  private final URI endSessionEndpoint;
  private final URI jwksEndpoint;
  private final URI discoveryEndpoint;

  private OidcProviderMetadata(URI issuer) {
    this.issuer = issuer;
    this.authorizationEndpoint = resolve(issuer, "protocol/openid-connect/auth");
    this.tokenEndpoint = resolve(issuer, "protocol/openid-connect/token");
    this.revocationEndpoint = resolve(issuer, "protocol/openid-connect/revoke");
    this.endSessionEndpoint = resolve(issuer, "protocol/openid-connect/logout");
    this.jwksEndpoint = resolve(issuer, "protocol/openid-connect/certs");
    this.discoveryEndpoint = resolve(issuer, ".well-known/openid-configuration");
  }

  public static OidcProviderMetadata fromIssuer(URI issuer) {
    // The scheme comparison ignores case, so "HTTPS" passes, and null is rejected with the same
    // message. Host and path are not checked.
    if (issuer == null || !"https".equalsIgnoreCase(issuer.getScheme())) {
      throw new IllegalArgumentException("OIDC issuer must use https");
    }
    return new OidcProviderMetadata(issuer);
  }

  public URI issuer() {
    return issuer;
  }

  public URI authorizationEndpoint() {
    return authorizationEndpoint;
  }

  public URI tokenEndpoint() {
    return tokenEndpoint;
  }

  public URI revocationEndpoint() {
    return revocationEndpoint;
  }

  public URI endSessionEndpoint() {
    return endSessionEndpoint;
  }

  public URI jwksEndpoint() {
    return jwksEndpoint;
  }

  public URI discoveryEndpoint() {
    return discoveryEndpoint;
  }

  private static URI resolve(URI issuer, String relativePath) {
    String raw = issuer.toString();
    // A slash is added only when missing, so issuer paths /base and /base/ both give
    // /base/protocol/openid-connect/token rather than /baseprotocol/openid-connect/token.
    // URI.create throws IllegalArgumentException if the joined string is not a valid URI.
    String base = raw.endsWith("/") ? raw : raw + "/";
    return URI.create(base + relativePath);
  }
}
