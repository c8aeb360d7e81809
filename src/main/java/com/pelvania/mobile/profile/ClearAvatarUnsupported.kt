package com.pelvania.mobile.profile

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

/**
 * Never yields a PelvaniaIdentityMe, because the only call returns Nothing.
 */
private suspend fun clearAvatarUnsupported(snapshot: NativeAuthSessionSnapshot): PelvaniaIdentityMe {
  unsupported("clearAvatar")
}
