/*
 * Lets a client check the system Account Broker service component before binding to it. The
 * component must be exported and protected by the broker bind permission. Its package must have
 * exactly one signing certificate, and that certificate's SHA-256 digest must be in the allowed
 * set. Failures raise AccountBrokerException with ACCOUNT_BROKER_SERVICE_UNTRUSTED or
 * ACCOUNT_BROKER_SERVICE_NOT_FOUND, while a malformed allowed set raises IllegalArgumentException.
 */
package com.platform.sdk.accountbroker.ipc;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.os.Build;

import com.platform.sdk.auth.AccountBrokerException;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

/** Verifies the installed system Account Broker service component and its signing certificate. */
public final class AndroidAccountBrokerServiceIdentity {
  private AndroidAccountBrokerServiceIdentity() {}

  public static ComponentName requireTrusted(
      Context context, ComponentName component, Set<String> allowedCertificateSha256) {
    Objects.requireNonNull(context, "context");
    Objects.requireNonNull(component, "component");
    // The allowed set is checked and normalized before any PackageManager lookup, so a bad
    // configuration fails the same way whether or not the service is installed.
    Set<String> allowed = normalizeDigests(allowedCertificateSha256);
    try {
      PackageManager packageManager = context.getApplicationContext().getPackageManager();
      ServiceInfo service = packageManager.getServiceInfo(component, 0);
      // An unexported service, or one whose bind permission is missing or different, is refused
      // even when its signature would match.
      if (!service.exported
          || !"com.platform.permission.BIND_ACCOUNT_BROKER".equals(service.permission)) {
        throw untrusted();
      }
      Signature[] signers;
      if (Build.VERSION.SDK_INT >= 28) {
        PackageInfo info = packageManager.getPackageInfo(
            component.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
        // On API 28 and above, a package with several signers is refused because no single
        // certificate identifies it.
        if (info.signingInfo == null || info.signingInfo.hasMultipleSigners()) {
          throw untrusted();
        }
        signers = info.signingInfo.getApkContentsSigners();
      } else {
        signers = packageManager.getPackageInfo(component.getPackageName(),
            PackageManager.GET_SIGNATURES).signatures;
      }
      // Only the current signer counts; a certificate that appears only in the rotation history
      // does not match an allowed digest here.
      if (signers == null || signers.length != 1
          || !allowed.contains(sha256(signers[0].toByteArray()))) {
        throw untrusted();
      }
      // The component passed in is returned unchanged, so the call can wrap the value used for
      // binding.
      return component;
    } catch (PackageManager.NameNotFoundException exception) {
      throw new AccountBrokerException(
          "ACCOUNT_BROKER_SERVICE_NOT_FOUND", "system Account Broker service is not installed", exception);
    }
  }

  /**
   * A null or empty set is rejected. Each entry is trimmed and lowercased, so " AB…" with 64 hex
   * characters becomes "ab…", and anything that is not exactly 64 hex characters is rejected.
   */
  private static Set<String> normalizeDigests(Set<String> values) {
    if (values == null || values.isEmpty()) {
      throw new IllegalArgumentException("allowedCertificateSha256 is required");
    }
    Set<String> result = new LinkedHashSet<>();
    for (String value : values) {
      String normalized = Objects.requireNonNull(value, "certificate digest")
          .trim().toLowerCase(Locale.ROOT);
      if (!normalized.matches("^[0-9a-f]{64}$")) {
        throw new IllegalArgumentException("allowedCertificateSha256 must contain SHA-256 digests");
      }
      result.add(normalized);
    }
    return result;
  }

  private static String sha256(byte[] value) {
    try {
      byte[] digest = MessageDigest.getInstance("SHA-256").digest(value);
      StringBuilder output = new StringBuilder(64);
      for (byte item : digest) {
        // Produces lowercase hex, the same form normalizeDigests produces, so that contains
        // compares like with like.
        output.append(String.format(Locale.ROOT, "%02x", item & 0xff));
      }
      return output.toString();
    } catch (NoSuchAlgorithmException exception) {
      throw new IllegalStateException("SHA-256 is unavailable", exception);
    }
  }

  private static AccountBrokerException untrusted() {
    return new AccountBrokerException(
        "ACCOUNT_BROKER_SERVICE_UNTRUSTED", "system Account Broker signing certificate is not trusted");
  }
}
