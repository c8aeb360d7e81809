/*
 * Extends a nullable security provider so callers always get an attestation provider, using NONE
 * when the receiver is null.
 */
@file:JvmName("PelvaniaCapabilitySecurityProviderKt")

package com.pelvania.mobile.auth

import com.platform.sdk.core.PlatformAppAttestationProvider

fun PelvaniaCapabilitySecurityProvider?.attestationOrNone(): PlatformAppAttestationProvider {
  return this?.appAttestationProvider ?: PlatformAppAttestationProvider.NONE
}
