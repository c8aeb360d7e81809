/*
 * Static checks that hold lifecycle responses to a closed shape, throwing IllegalArgumentException
 * on the first key or value that breaks it. The shown parsers call
 * rejectUnknownSensitiveOrStructured on a response object with the keys they read. They call
 * requireExactFields on a nested object whose keys are fully known, and requireExact on each fixed
 * string.
 */
package com.platform.sdk.auth;

import com.platform.sdk.core.PlatformJson;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Closed-shape checks for Pelvania lifecycle responses; each failure is an IllegalArgumentException
 * naming the key.
 */
final class PelvaniaLifecycleResponseValidation {
  /**
   * These are matched as lowercase substrings anywhere in an unknown key, not as whole words:
   * display_shade is rejected because it contains sha.
   */
  private static final Set<String> SENSITIVE_PARTS =
      new HashSet<>(
          Arrays.asList(
              new String[] {
                "account",
                "identity",
                "product",
                "scope",
                "credential",
                "token",
                "secret",
                "password",
                "phone",
                "session",
                "access_mode",
                "assurance",
                "permission",
                "role",
                "avatar",
                "object_key",
                "amount",
                "currency",
                "credit",
                "cost",
                "price",
                "quota",
                "membership",
                "entitlement",
                "tier",
                "engine",
                "provider",
                "supplier",
                "commit",
                "branch",
                "worktree",
                "digest",
                "sha"
              }));
  /**
   * An unknown scalar key is tolerated only with one of these prefixes, and only after the
   * sensitive check, so display_name passes while display_price fails.
   */
  private static final Set<String> ORDINARY_EXTENSION_PREFIXES =
      new HashSet<>(Arrays.asList(new String[] {"presentation_", "display_"}));

  private PelvaniaLifecycleResponseValidation() {}

  static void rejectUnknownSensitiveOrStructured(String json, String... keys) {
    Set<String> allowed = new HashSet<>(Arrays.asList(keys));
    fieldLoop:
    for (var key : PlatformJson.objectKeys(json)) {
      if (allowed.contains(key)) {
        continue;
      }
      // Listed keys skip this test, so an allowed key such as session may hold an object; any
      // unlisted object or array value fails whatever its name.
      if (PlatformJson.objectField(json, key) != null || PlatformJson.isArrayField(json, key)) {
        throw new IllegalArgumentException("unknown structured Pelvania lifecycle field: " + key);
      }
      var lowerKey = key.toLowerCase();
      for (var part : SENSITIVE_PARTS) {
        if (lowerKey.contains(part)) {
          throw new IllegalArgumentException("unknown sensitive Pelvania lifecycle field: " + key);
        }
      }
      for (var prefix : ORDINARY_EXTENSION_PREFIXES) {
        if (lowerKey.startsWith(prefix)) {
          continue fieldLoop;
        }
      }
      throw new IllegalArgumentException("unknown unclassified Pelvania lifecycle field: " + key);
    }
  }

  static void requireExactFields(String json, String... keys) {
    Set<String> allowed = new HashSet<>(Arrays.asList(keys));
    for (var key : PlatformJson.objectKeys(json)) {
      // This checks membership only, not presence; a listed key that is missing is left to the
      // later required reads.
      if (!allowed.contains(key)) {
        throw new IllegalArgumentException("unexpected Pelvania lifecycle field: " + key);
      }
    }
  }

  static void requireExact(String value, String expected, String name) {
    // Calling equals on expected makes a null value fail with this message instead of a
    // NullPointerException.
    if (!expected.equals(value)) {
      throw new IllegalArgumentException(name + " is invalid");
    }
  }
}
