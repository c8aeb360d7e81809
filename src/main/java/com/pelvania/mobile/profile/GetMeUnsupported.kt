/*
 * Never returns normally, because the unsupported call returns Nothing and ends getMe.
 */
package com.pelvania.mobile.profile

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

private suspend fun getMeUnsupported(snapshot: NativeAuthSessionSnapshot): PelvaniaIdentityMe {
  unsupported("getMe")
}
