/*
 * Ignores the display name, whether or not it is null, and never returns a profile.
 */
package com.pelvania.mobile.profile

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

private suspend fun updateDisplayNameUnsupported(snapshot: NativeAuthSessionSnapshot, displayName: String?): PelvaniaIdentityMe {
  unsupported("updateDisplayName")
}
