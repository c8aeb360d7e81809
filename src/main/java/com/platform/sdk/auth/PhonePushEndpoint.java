/*
 * Holds the six identity strings that describe where a push token is bound, and cannot be built
 * with any of them malformed. Each constructor argument passes through bounded, which rejects
 * null, surrounding whitespace, a code-point length outside that field's range and any ISO control
 * character. The constructor is package-private, and PhonePushTokenClient builds instances from
 * response JSON before comparing them with the expected binding.
 */
package com.platform.sdk.auth;

public final class PhonePushEndpoint {
  private final String identityDomain;
  private final String productId;
  private final String appId;
  private final String endpointId;
  private final String installationId;
  private final String platform;

  PhonePushEndpoint(
      String identityDomain,
      String productId,
      String appId,
      String endpointId,
      String installationId,
      String platform
  ) {
    this.identityDomain = bounded(identityDomain, "identityDomain", 1, 64);
    this.productId = bounded(productId, "productId", 1, 64);
    this.appId = bounded(appId, "appId", 1, 256);
    this.endpointId = bounded(endpointId, "endpointId", 1, 256);
    this.installationId = bounded(installationId, "installationId", 1, 256);
    this.platform = bounded(platform, "platform", 1, 32);
  }

  public String identityDomain() {
    return identityDomain;
  }

  public String productId() {
    return productId;
  }

  public String appId() {
    return appId;
  }

  public String endpointId() {
    return endpointId;
  }

  public String installationId() {
    return installationId;
  }

  public String platform() {
    return platform;
  }

  /**
   * Length is counted in code points, not chars, so a character outside the Basic Multilingual
   * Plane counts once. For platform, "android" is 7 and passes 1..32, while " android" fails the
   * trim test first.
   */
  private static String bounded(String value, String name, int minimum, int maximum) {
    if (value == null || !value.equals(value.trim())) {
      throw new IllegalArgumentException(name + " must be normalized");
    }
    int length = value.codePointCount(0, value.length());
    if (length < minimum || length > maximum) {
      throw new IllegalArgumentException(name + " length is invalid");
    }
    // The index advances by Character.charCount, so a surrogate pair is read as one code point
    // rather than as two halves.
    for (int index = 0; index < value.length(); ) {
      int codePoint = value.codePointAt(index);
      if (Character.isISOControl(codePoint)) {
        throw new IllegalArgumentException(name + " contains control characters");
      }
      index += Character.charCount(codePoint);
    }
    return value;
  }
}
