/*
 * Suspending function that passes a session snapshot to the profile repository's get and returns
 * the snapshot it gives back.
 */
package com.pelvania.mobile

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.profile.PelvaniaProductProfileRepository

internal class PelvaniaProductProfileGetter(private val receiver: PelvaniaProductProfileRepository) : suspend (NativeAuthSessionSnapshot) -> NativeAuthSessionSnapshot {
  override suspend fun invoke(p1: NativeAuthSessionSnapshot): NativeAuthSessionSnapshot = receiver.get(p1)
}
