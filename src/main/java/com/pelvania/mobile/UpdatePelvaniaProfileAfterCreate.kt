/*
 * Updates the product profile right after account creation and passes the profile fields through
 * unchanged. The idempotency key is not given by the caller. It comes from the registration key
 * helper applied to the snapshot.
 */
package com.pelvania.mobile

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.profile.PelvaniaProductProfileRepository
import com.pelvania.mobile.profile.pelvaniaRegistrationProfileIdempotencyKey

internal suspend fun PelvaniaProductProfileRepository.updatePelvaniaProfileAfterCreate(
  snapshot: NativeAuthSessionSnapshot,
  nickname: String,
  avatarObjectId: String?,
  spaceName: String?,
  bio: String?,
): NativeAuthSessionSnapshot =
  update(
    snapshot,
    nickname,
    avatarObjectId,
    spaceName,
    bio,
    idempotencyKey = pelvaniaRegistrationProfileIdempotencyKey(snapshot),
  )
