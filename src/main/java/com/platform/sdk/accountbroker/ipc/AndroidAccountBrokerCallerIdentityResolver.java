/*
 * Confirms that the package named in an incoming broker request really belongs to the Binder
 * caller's UID, then reads that package's signing certificates through PackageManager and turns
 * them into lowercase hex SHA-256 digests. resolve runs on the service side: resolvePackageName
 * checks that the UID owns the package, the signer lookup picks the current certificate and its
 * lineage, and the result becomes an AndroidResolvedAccountBrokerCallerIdentity. Any mismatch,
 * missing data or ambiguous signing raises ACCOUNT_BROKER_CALLER_UNTRUSTED. An uninstalled package
 * raises ACCOUNT_BROKER_CALLER_NOT_FOUND instead.
 */
package com.platform.sdk.accountbroker.ipc;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Binder;
import android.os.Build;

import com.platform.sdk.auth.AccountBrokerCallerIdentity;
import com.platform.sdk.auth.AccountBrokerException;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

/** Resolves Binder-bound caller identity and signing lineage. */
public interface AndroidAccountBrokerCallerIdentityResolver {
  AndroidResolvedAccountBrokerCallerIdentity resolve(AccountBrokerRequestParcel request);

  /**
   * Factory for the only implementation shown here, backed by the given context's PackageManager.
   */
  static AndroidAccountBrokerCallerIdentityResolver packageManager(Context context) {
    return new PackageManagerResolver(context);
  }

  /** Resolves identity from {@link Binder#getCallingUid()} and {@link PackageManager} signing lineage. */
  final class PackageManagerResolver implements AndroidAccountBrokerCallerIdentityResolver {
    private final Context context;

    public PackageManagerResolver(Context context) {
      // Keeps the application context rather than the context passed in; a null context fails here
      // and not on the first resolve.
      this.context = Objects.requireNonNull(context, "context").getApplicationContext();
    }

    @Override
    public AndroidResolvedAccountBrokerCallerIdentity resolve(AccountBrokerRequestParcel request) {
      Objects.requireNonNull(request, "request");
      // Binder.getCallingUid reports the sending process only while an incoming transaction is
      // being handled, so resolve must be called on the Binder thread that is serving the request.
      int uid = Binder.getCallingUid();
      // The package name in the request is only a claim from the caller; it is used further on
      // only after resolvePackageName has matched it against the UID's own packages.
      String packageName = resolvePackageName(uid, request.packageName);
      try {
        PackageManager packageManager = context.getPackageManager();
        Signature[] currentSigners;
        Signature[] lineageSigners;
        // From API 28, SigningInfo separates the current APK signers from the rotation history,
        // and a package signed by several signers is rejected outright.
        if (Build.VERSION.SDK_INT >= 28) {
          PackageInfo packageInfo = packageManager.getPackageInfo(
              packageName, PackageManager.GET_SIGNING_CERTIFICATES);
          if (packageInfo.signingInfo == null || packageInfo.signingInfo.hasMultipleSigners()) {
            throw untrusted();
          }
          currentSigners = packageInfo.signingInfo.getApkContentsSigners();
          lineageSigners = packageInfo.signingInfo.getSigningCertificateHistory();
        } else {
          PackageInfo packageInfo = packageManager.getPackageInfo(
              packageName, PackageManager.GET_SIGNATURES);
          // Before API 28 there is no rotation history, so the current signers also serve as the
          // whole lineage.
          currentSigners = packageInfo.signatures;
          lineageSigners = packageInfo.signatures;
        }
        // Exactly one current signer is required, so that currentSigners[0] is the only
        // certificate that can identify the caller.
        if (currentSigners == null || currentSigners.length != 1) {
          throw untrusted();
        }
        // digests rejects an empty lineage, and adding the current digest ensures it is in the
        // set, which the AndroidResolvedAccountBrokerCallerIdentity constructor requires.
        Set<String> lineage = digests(lineageSigners);
        String currentCertificate = sha256(currentSigners[0].toByteArray());
        lineage.add(currentCertificate);
        return new AndroidResolvedAccountBrokerCallerIdentity(
            uid,
            new AccountBrokerCallerIdentity(packageName, currentCertificate),
            lineage);
      } catch (PackageManager.NameNotFoundException exception) {
        throw new AccountBrokerException(
            "ACCOUNT_BROKER_CALLER_NOT_FOUND",
            "calling package is not installed for the Binder UID",
            exception);
      }
    }

    private String resolvePackageName(int uid, String requestedPackageName) {
      // A null or blank claim is rejected before any lookup; surrounding whitespace is trimmed, so
      // " com.example " matches the installed "com.example".
      String requested = requestedPackageName == null ? "" : requestedPackageName.trim();
      if (requested.isEmpty()) {
        throw untrusted();
      }
      // A shared UID can own several packages, so the claim only has to equal one of them; no
      // match, or a UID with no packages, is untrusted.
      String[] packages = context.getPackageManager().getPackagesForUid(uid);
      if (packages == null || packages.length == 0) {
        throw untrusted();
      }
      for (String packageName : packages) {
        if (requested.equals(packageName)) {
          return requested;
        }
      }
      throw untrusted();
    }

    private static Set<String> digests(Signature[] signatures) {
      if (signatures == null || signatures.length == 0) {
        throw untrusted();
      }
      // The LinkedHashSet keeps the signer order and drops duplicate certificates.
      Set<String> digests = new LinkedHashSet<>();
      for (Signature signature : signatures) {
        digests.add(sha256(signature.toByteArray()));
      }
      return digests;
    }

    private static String sha256(byte[] value) {
      try {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(value);
        StringBuilder output = new StringBuilder(64);
        for (byte item : digest) {
          // Masking with 0xff treats each byte as unsigned, so the byte -1 becomes "ff" and not a
          // negative number; 32 digest bytes give 64 hex characters.
          output.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        }
        return output.toString();
      } catch (NoSuchAlgorithmException exception) {
        throw new IllegalStateException("SHA-256 is unavailable", exception);
      }
    }

    private static AccountBrokerException untrusted() {
      return new AccountBrokerException(
          "ACCOUNT_BROKER_CALLER_UNTRUSTED",
          "Binder caller UID, package, or signing lineage is not trusted");
    }
  }
}
