package com.pelvania.mobile.profile

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

/**
 * Reports the operation as uploadPelvaniaProfileAvatar, not uploadAvatar, and ignores the image
 * URI.
 */
private suspend fun uploadAvatarUnsupported(snapshot: NativeAuthSessionSnapshot, imageUri: String): PelvaniaIdentityMe {
  unsupported("uploadPelvaniaProfileAvatar")
}
