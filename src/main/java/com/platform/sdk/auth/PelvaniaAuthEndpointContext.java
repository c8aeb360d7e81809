/*
 * Builds an immutable endpoint binding for authentication requests through one of two factories,
 * each of which fixes the app, platform, endpoint type and session class and takes only the
 * endpoint identifier. The private constructor refuses the configuration unless its product is
 * pelvania and its client and app identifiers both equal the chosen app. toJson renders the stored
 * values as a flat JSON object.
 */
package com.platform.sdk.auth;

import com.platform.sdk.core.PelvaniaAndroidAppIdentity;
import com.platform.sdk.core.PlatformJson;
import com.platform.sdk.core.PlatformSdkConfig;

import java.util.Objects;

/** Exact Pelvania app and endpoint binding for authentication requests. */
public final class PelvaniaAuthEndpointContext {
  private final String endpointId;
  private final String installationId;
  private final String appId;
  private final String platform;
  private final String endpointType;
  private final String sessionClass;

  private PelvaniaAuthEndpointContext(
      PlatformSdkConfig config,
      String endpointId,
      String appId,
      String platform,
      String endpointType,
      String sessionClass) {
    // A null config fails here with NullPointerException before any comparison; appId is always a
    // factory literal, so its equals calls never see null.
    var sdkConfig = Objects.requireNonNull(config, "config");
    // Both clientId and appId must equal the chosen app, so a configuration set up for the Android
    // app cannot yield a hardware binding, and the reverse.
    if (!"pelvania".equals(sdkConfig.productId())
        || !appId.equals(sdkConfig.clientId())
        || !appId.equals(sdkConfig.appId())) {
      throw new IllegalStateException("Exact Pelvania endpoint binding is required");
    }
    this.endpointId = required(endpointId, "endpointId", 160);
    this.installationId = required(sdkConfig.installationId(), "installationId", 160);
    this.appId = appId;
    this.platform = platform;
    this.endpointType = endpointType;
    this.sessionClass = sessionClass;
  }

  /** Uses the exact Pelvania Android binding required of this SDK configuration. */
  public static PelvaniaAuthEndpointContext mobile(PlatformSdkConfig config, String endpointId) {
    // Only the mobile factory runs this extra configuration check, and it runs before the
    // constructor's own comparisons.
    PelvaniaAndroidAppIdentity.requireMobileBinding(Objects.requireNonNull(config, "config"));
    return new PelvaniaAuthEndpointContext(
        config, endpointId, "pelvania-android", "android", "mobile_app", "mobile");
  }

  /** Binds the Pelvania hardware app and session class. */
  public static PelvaniaAuthEndpointContext hardware(PlatformSdkConfig config, String endpointId) {
    return new PelvaniaAuthEndpointContext(
        config, endpointId, "pelvania-hardware", "embedded_android", "endpoint_device", "hardware");
  }

  /** Returns the trimmed endpoint identifier. */
  public String endpointId() {
    return endpointId;
  }

  /** Returns the trimmed installation identifier from the SDK configuration. */
  public String installationId() {
    return installationId;
  }

  /** Returns the identity object as JSON. */
  String toJson() {
    return "{\"identity_domain\":\"lingban\",\"product_id\":\"lingban\",\"app_id\":\""
        + appId
        + "\",\"platform\":\""
        + platform
        + "\",\"endpoint_type\":\""
        + endpointType
        + "\",\"session_class\":\""
        + sessionClass
        + "\",\"endpoint_id\":\""
        + PlatformJson.escape(endpointId)
        + "\",\"installation_id\":\""
        + PlatformJson.escape(installationId)
        + "\"}";
  }

  /**
   * Checks are made on the trimmed text, so 160 characters plus surrounding spaces passes and the
   * trimmed value is stored.
   */
  private static String required(String value, String name, int max) {
    if (value == null || value.trim().isEmpty() || value.trim().length() > max) {
      throw new IllegalArgumentException(name + " is required and must not exceed " + max);
    }
    return value.trim();
  }
}
