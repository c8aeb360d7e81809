/*
 * Maps the two supported push providers to the lowercase strings used on the wire, and back.
 */
package com.platform.sdk.auth;

public enum PhonePushProvider {
  FCM("fcm"),
  HMS("hms");

  private final String wireValue;

  PhonePushProvider(String wireValue) {
    this.wireValue = wireValue;
  }

  String wireValue() {
    return wireValue;
  }

  /**
   * The match is exact and case-sensitive, so "FCM" or null finds no constant and throws.
   */
  static PhonePushProvider fromWire(String wireValue) {
    for (PhonePushProvider candidate : values()) {
      if (candidate.wireValue.equals(wireValue)) {
        return candidate;
      }
    }
    throw new IllegalArgumentException("unsupported Phone push provider");
  }
}
