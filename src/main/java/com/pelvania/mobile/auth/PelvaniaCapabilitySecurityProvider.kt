/*
 * Pluggable provider of an app attestation provider and a consent policy body provider, found at
 * runtime through java.util.ServiceLoader.
 */
package com.pelvania.mobile.auth

import com.platform.sdk.core.PlatformAppAttestationProvider
import java.util.ServiceLoader

/**
 * Without an override, consentPolicyBodyProvider is PelvaniaConsentPolicyBodyProvider.missing.
 */
interface PelvaniaCapabilitySecurityProvider {
  val appAttestationProvider: PlatformAppAttestationProvider

  val consentPolicyBodyProvider: PelvaniaConsentPolicyBodyProvider
    get() = PelvaniaConsentPolicyBodyProvider.missing

  companion object {
    /**
     * Instantiates every implementation registered for this interface and applies select's rule.
     * Because error throws IllegalStateException, two registrations make load() fail rather than
     * pick one.
     */
    fun load(): PelvaniaCapabilitySecurityProvider? {
      return select(ServiceLoader.load(PelvaniaCapabilitySecurityProvider::class.java).toList())
    }

    // No provider yields null; more than one is an error.
    fun select(providers: List<PelvaniaCapabilitySecurityProvider>): PelvaniaCapabilitySecurityProvider? {
      return when (providers.size) {
        0 -> null
        1 -> providers.single()
        else -> error("Exactly one Pelvania capability security provider is allowed")
      }
    }
  }
}
