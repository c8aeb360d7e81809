/*
 * Immutable result of caller resolution, holding the Binder UID, the current package and
 * certificate identity, and the set of certificate digests in its signing lineage. The constructor
 * keeps these consistent: the UID is non-negative, the lineage is non-empty, and the lineage
 * contains the current certificate's digest.
 */
package com.platform.sdk.accountbroker.ipc;

import com.platform.sdk.auth.AccountBrokerCallerIdentity;
import com.platform.sdk.auth.PhoneAccountBrokerTrustedCaller;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/** Caller identity resolved from the transport/OS, never supplied by application code. */
public final class AndroidResolvedAccountBrokerCallerIdentity {
  private final int uid;
  private final AccountBrokerCallerIdentity current;
  private final Set<String> signingCertificateLineageSha256;

  public AndroidResolvedAccountBrokerCallerIdentity(
      int uid,
      AccountBrokerCallerIdentity current,
      Set<String> signingCertificateLineageSha256) {
    if (uid < 0) {
      throw new IllegalArgumentException("uid is invalid");
    }
    this.uid = uid;
    this.current = Objects.requireNonNull(current, "current");
    // The lineage is copied into an unmodifiable LinkedHashSet, so later changes to the caller's
    // set do not show here and the signer order is kept.
    if (signingCertificateLineageSha256 == null || signingCertificateLineageSha256.isEmpty()) {
      throw new IllegalArgumentException("signingCertificateLineageSha256 is required");
    }
    this.signingCertificateLineageSha256 =
        Collections.unmodifiableSet(new LinkedHashSet<>(signingCertificateLineageSha256));
    // Membership is an exact string match, so the lineage and the current digest must use the same
    // hex casing; the PackageManager resolver produces lowercase for both.
    if (!this.signingCertificateLineageSha256.contains(current.certificateSha256())) {
      throw new IllegalArgumentException("current signer must be included in signing lineage");
    }
  }

  public int uid() { return uid; }
  public AccountBrokerCallerIdentity current() { return current; }
  public String packageName() { return current.packageName(); }
  public String currentCertificateSha256() { return current.certificateSha256(); }
  /**
   * Only the UID, the package and the current certificate are passed on; the lineage does not go
   * into the trusted caller.
   */
  public PhoneAccountBrokerTrustedCaller trustedBrokerCaller() {
    return new PhoneAccountBrokerTrustedCaller(uid, packageName(), currentCertificateSha256());
  }
  public Set<String> signingCertificateLineageSha256() { return signingCertificateLineageSha256; }
}
