package com.platform.sdk.core;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Formal Account Platform client identifiers. */
public final class PlatformClientId {
  public static final String PHONE_ANDROID = "phone-android";
  public static final String PELVANIA_IOS = "pelvania-ios";
  public static final String PELVANIA_ANDROID = "pelvania-android";
  public static final String PELVANIA_HARDWARE = "pelvania-hardware";

  /**
   * Unmodifiable; all() returns this list itself, in this order.
   */
  private static final List<String> ALL =
      Collections.unmodifiableList(
          Arrays.asList(PHONE_ANDROID, PELVANIA_ANDROID, PELVANIA_IOS, PELVANIA_HARDWARE));

  private PlatformClientId() {}

  /** Returns all valid client ids. */
  public static List<String> all() {
    return ALL;
  }

  /** Checks whether the client id is one of the known identifiers. */
  public static boolean isValid(String clientId) {
    return ALL.contains(clientId);
  }

  /** Checks product and client compatibility. */
  public static boolean isAllowedForProduct(String productId, String clientId) {
    // Phone allows only phone-android, and Pelvania allows its Android, iOS and hardware clients.
    // Any other product, including null, yields false.
    if ("phone".equals(productId)) {
      return PHONE_ANDROID.equals(clientId);
    }
    if ("pelvania".equals(productId)) {
      return PELVANIA_ANDROID.equals(clientId)
          || PELVANIA_IOS.equals(clientId)
          || PELVANIA_HARDWARE.equals(clientId);
    }
    return false;
  }

  /** Requires a compatible product/client pair. */
  public static void requireAllowedForProduct(String productId, String clientId) {
    // Unknown products fail here first. An unknown client then fails the pair check, so no
    // separate isValid call is needed.
    PlatformProductId.requireValid(productId);
    if (!isAllowedForProduct(productId, clientId)) {
      throw new IllegalArgumentException("clientId is not allowed for productId");
    }
  }
}
