/*
 * Ignores the avatar URL, whether or not it is null, and never yields a profile.
 */
package com.pelvania.mobile.profile

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

private suspend fun updateAvatarUnsupported(snapshot: NativeAuthSessionSnapshot, avatarUrl: String?): PelvaniaIdentityMe {
  unsupported("updateAvatar")
}
