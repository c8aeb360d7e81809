/*
 * Immutable holder of three consent flags and the policy version they were given under, all set
 * once by the constructor.
 */
package com.platform.sdk.consent;

/** The consent choices held on the device, under the policy version they were given for. */
public final class ConsentSnapshot {
  private final boolean analyticsGranted;
  private final boolean personalizationGranted;
  private final boolean crashGranted;
  private final String policyVersion;

  public ConsentSnapshot(boolean analyticsGranted, boolean personalizationGranted, boolean crashGranted, String policyVersion) {
    // A null version becomes "", so policyVersion() never returns null; the three flags are
    // primitives with no unknown state.
    this.analyticsGranted = analyticsGranted; this.personalizationGranted = personalizationGranted; this.crashGranted = crashGranted; this.policyVersion = policyVersion == null ? "" : policyVersion;
  }
  public boolean analyticsGranted() { return analyticsGranted; }
  public boolean personalizationGranted() { return personalizationGranted; }
  public boolean crashGranted() { return crashGranted; }
  public String policyVersion() { return policyVersion; }
}
